/*
 * Checks SecretActivity's Vibrate against Robolectric's shadow vibrator, toggling whether the
 * device reports one, after confirming that the manifest declares the VIBRATE permission.
 */
package net.aldeto.qrcodecam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecretActivityTest {

    @Test
    fun vibrateGivesOneHalfSecondShotOnlyWhereThereIsAVibrator() {
        val context = RuntimeEnvironment.getApplication()
        val vibrator = shadowOf(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // The plain application context is enough, so no activity is built.
        val secret = SecretActivity(context)
        val declared = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(Manifest.permission.VIBRATE in declared.requestedPermissions!!)

        vibrator.setHasVibrator(false)
        // Vibrate reports true even when no vibrator is present, yet nothing vibrates.
        assertTrue(secret.Vibrate())
        assertFalse(vibrator.isVibrating)

        vibrator.setHasVibrator(true)
        // With a vibrator present, the same call starts a single 500 ms vibration, as the shadow's
        // recorded duration shows.
        assertTrue(secret.Vibrate())
        assertTrue(vibrator.isVibrating)
        assertEquals(500L, vibrator.milliseconds)
    }
}
