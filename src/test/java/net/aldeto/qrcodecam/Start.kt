package net.aldeto.qrcodecam

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start, with Robolectric as the Android host: `mvn -q test -Dtest=Start`. Not a test:
 * surefire's default run leaves it out. It starts MainActivity as Android does and prints what the
 * screen shows: a dialog's title, message and buttons, else the content's texts and descriptions.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Android creates the manifest's ML Kit provider at process start; Robolectric does not.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "net.aldeto.qrcodecam.mlkitinitprovider")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work posted during startup, such as a dialog shown through the looper, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Nullable cast, since no dialog may have been shown; a dismissed one fails isShowing.
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog?
        if (dialog != null && dialog.isShowing) {
            println("Dialog: ${shadowOf(dialog).title}\n${shadowOf(dialog).message}")
            for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                // Buttons the dialog never set exist but are not VISIBLE, so they are skipped.
                dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { println("[${it.text}]") }
            }
            // A showing dialog ends the dump; content behind it is not printed.
            return
        }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Compose content is a ComposeView whose first child is the view implementing
        // ViewRootForTest; any other layout prints "(empty screen)".
        val root = (content.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? ViewRootForTest ?: return println("(empty screen)")
        // Unmerged nodes, so each text and description prints once, on its own node.
        for (node in root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
            // Brackets tell descriptions apart from texts.
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        }
    }
}
