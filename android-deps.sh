#!/usr/bin/env bash
# Fetches the Android libraries of android-deps.txt (group:artifact:version[:type[:scope]], type aar
# and scope compile unless given) with transitive resolution off, since Maven can't resolve their
# Gradle-made POMs, and unpacks their classes where kotlinc and surefire see them: compile scope
# into target/classes, test scope into target/test-classes. Each AAR's R.txt becomes its R class,
# with distinct ids, as a Gradle build would generate it.
set -e
cd "$(dirname "$0")"
t=target/android-deps
[ "$t/done" -nt android-deps.txt ] && exit 0
rm -rf "$t" && mkdir -p "$t/r"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
  while IFS=: read -r g a v type scope; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-deps.txt
  echo '</dependencies></project>'
} > "$t/pom.xml"
mvn -q -f "$t/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -Dmdep.useSubDirectoryPerScope
n=0
for f in "$t"/target/dependency/*/*; do
  out=target/classes; [[ $f == */test/* ]] && out=target/test-classes
  jar=$f
  if [[ $f == *.aar ]]; then
    x="$t/x/$(basename "$f")" && mkdir -p "$x"
    unzip -q -o "$f" classes.jar R.txt AndroidManifest.xml -d "$x" 2>/dev/null || true
    jar=$x/classes.jar
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")
    if [ -s "$x/R.txt" ]; then
      mkdir -p "$t/r/$out/$pkg"
      awk -v p="$pkg" -v n=$((2113929216 + ++n * 65536)) '
        BEGIN { print "package " p "; public final class R {" }
        $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
        { v = $4; if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v) } else if (t != "styleable") v = ++n
          print "public static " $1 " " $3 " = " v ";" }
        END { print "}}" }' "$x/R.txt" > "$t/r/$out/$pkg/R.java"
    fi
  fi
  [ -f "$jar" ] && unzip -qq -o "$jar" -x META-INF/MANIFEST.MF module-info.class -d "$out"
done
for out in target/classes target/test-classes; do
  [ -d "$t/r/$out" ] && javac -nowarn -d "$out" $(find "$t/r/$out" -name R.java)
done
touch "$t/done"
