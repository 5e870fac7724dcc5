package net.aldeto.qrcodecam;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int purple_200 = 2131034884;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034905;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_QrCodeCam = 2131755641;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;
    }
}
