package net.aldeto.qrcodecam

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.Calendar

class MainActivity : ComponentActivity() {

    companion object {
        const val DEMO_EXPIRATION_YEAR = 2026
        /**
         * Calendar months count from 0, so 6 is July; with year 2026 and day 1 the limit is 1 July
         * 2026 at the current time of day.
         */
        const val DEMO_EXPIRATION_MONTH = 6  // Juillet (0-indexé)
        const val DEMO_EXPIRATION_DAY = 1
    }

    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                // If the permission is refused, no content is set and the screen stays empty.
                setContent {
                    QrCodeCamScreen()
                }
            }
        }

    private fun isDemoExpired(): Boolean {

        val calendar = Calendar.getInstance().apply {
            set(DEMO_EXPIRATION_YEAR, DEMO_EXPIRATION_MONTH, DEMO_EXPIRATION_DAY)
        }
        // The limit keeps today's hour, minute and second, so expiry starts on that day rather
        // than at midnight.
        return Calendar.getInstance().after(calendar)
    }

    private fun showDemoExpiredDialog() {
        AlertDialog.Builder(this)
            .setTitle("Période démo expirée")
            .setMessage("La période de démonstration de cette application a expiré.")
            .setPositiveButton("OK") { _, _ ->
                finishAffinity()
            }
            .setCancelable(false)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check runs before any content is set, so an expired demo shows only the dialog and
        // never asks for the camera.
        if (isDemoExpired()) {
            showDemoExpiredDialog()
            // Returning here leaves the activity without content until the dialog's button closes
            // every activity in the task.
            return
        }

        // The screen stays on while this activity is shown, so scanning is not cut off by sleep.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            setContent {
                QrCodeCamScreen()
            }
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
