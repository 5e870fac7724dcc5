/*
 * Launches MainActivity under Robolectric and checks that an expired demo period leaves only a
 * fixed dialog on screen. No content view is set, no permission is requested, and pressing OK
 * finishes the activity.
 */
package net.aldeto.qrcodecam

import android.app.AlertDialog
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun expiredDemoShowsOnlyTheDialogAndOkClosesTheTask() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        val shadow = shadowOf(dialog)

        assertTrue(dialog.isShowing)
        assertEquals("Période démo expirée", shadow.title)
        assertEquals("La période de démonstration de cette application a expiré.", shadow.message)
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The dialog is not cancelable, so back and outside touches leave it open and OK is the
        // only way out.
        assertFalse(shadow.isCancelable)
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        assertNull(shadowOf(activity).lastRequestedPermission)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets any work the click posted run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
