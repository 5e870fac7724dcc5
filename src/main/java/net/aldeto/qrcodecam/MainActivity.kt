/*
 * Gates the app on a demo cutoff date and on camera permission, then shows a Compose screen with a
 * live back-camera preview and a bottom bar. onCreate checks the date first; once it has passed, a
 * blocking dialog closes the app and nothing else runs. Otherwise the screen is kept awake, and
 * content is set either at once or from the permission callback after a grant. CameraPreview binds
 * a preview and an ML Kit QR analyzer to the lifecycle owner. It also polls
 * SecretActivity.GetMessage once a second into state and overlays that text only while the round
 * button is held.
 */
package net.aldeto.qrcodecam

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.Calendar
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import net.aldeto.qrcodecam.ui.theme.QrCodeCamTheme

class MainActivity : ComponentActivity() {

    companion object {
        const val DEMO_EXPIRATION_YEAR = 2026
        const val DEMO_EXPIRATION_MONTH = 6  // Juillet (0-indexé)
        const val DEMO_EXPIRATION_DAY = 1
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, which
     * the activity result API requires. The screen is set only when the user grants CAMERA; on
     * refusal no content is set.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                setContent {
                    QrCodeCamScreen()
                }
            }
        }

    /**
     * Only year, month and day are set on a copy of now, so the time of day carries over. On the
     * cutoff day the second reading, taken a moment later, normally already compares as after, so
     * expiry takes effect from that day onward.
     */
    private fun isDemoExpired(): Boolean {

        val calendar = Calendar.getInstance().apply {
            set(DEMO_EXPIRATION_YEAR, DEMO_EXPIRATION_MONTH, DEMO_EXPIRATION_DAY)
        }
        return Calendar.getInstance().after(calendar)
    }

    /**
     * Not cancelable, so back or an outside tap cannot dismiss it. OK calls finishAffinity, which
     * closes this activity and those below it in the task.
     */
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

        // Returning here skips keep-screen-on and setContent, so an expired build never opens the
        // camera.
        if (isDemoExpired()) {
            showDemoExpiredDialog()
            return
        }

        // Keeps the display from timing out while the preview is showing.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // If CAMERA is already granted, the screen is shown at once; otherwise the launcher asks,
        // and its callback sets the same content.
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

/**
 * The app's screen: the camera preview in the app's theme.
 */
@Composable
fun QrCodeCamScreen() {
    QrCodeCamTheme {
        CameraPreview()
    }
}

/**
 * Composes the whole screen: the camera preview filling the scaffold, an optional text bubble, a
 * press-and-hold circle and a bottom bar of three buttons.
 */
@Composable
fun CameraPreview(modifier: Modifier = Modifier) {
    val context = LocalContext.current;
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current;
    // remember keeps one future, one PreviewView and one SecretActivity across recompositions. A
    // new future would change the camera effect's key and rebind the camera on every
    // recomposition, such as the once-a-second message update.
    val cameraProviderFuture = remember {
        ProcessCameraProvider.getInstance(context)
    };
    val previewView = remember {
        PreviewView(context)
    }
    val secretActivityManager = remember {
        SecretActivity(context)
    }
    var secretMessage by remember { mutableStateOf("") }
    var showSecretMessage by remember { mutableStateOf(false) }

    // Refresh the secret message once per second
    LaunchedEffect(Unit) {
        // Runs while the composable is in composition and is cancelled with it. Each pass writes
        // the new text into state, which triggers recomposition only when the string differs; the
        // same call also vibrates on second 0.
        while(true){
            secretMessage = secretActivityManager.GetMessage()
            delay(1000)
        }
    }

    // Keyed on the remembered future, so the camera setup runs once each time this composable
    // enters composition.
    LaunchedEffect(cameraProviderFuture) {
        // get waits for the provider future to complete before any use case is built.
        val cameraProvider = cameraProviderFuture.get();
        val preview = Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        };
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        val options = BarcodeScannerOptions.Builder().setBarcodeFormats(
            Barcode.FORMAT_QR_CODE
        ).build();
        val barcodeScanner = BarcodeScanning.getClient(options);
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each scan works
        // on the newest frame instead of a queued backlog.
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()

        // A dedicated single-thread executor runs the analyzer, so frames are handled one at a
        // time off the main thread.
        imageAnalysis.setAnalyzer(Executors.newSingleThreadExecutor()) { imageProxy ->
            val mediaImage = imageProxy.image
            if(mediaImage != null){
                // The frame's rotation is passed along so ML Kit reads the image upright.
                val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                barcodeScanner.process(inputImage)
                    .addOnSuccessListener { barcodes ->
                    }
                    .addOnFailureListener { e ->
                        Log.e("CameraPreview", "Barcode scanning failed", e);
                    }
                    .addOnCompleteListener {
                        // Closing the proxy after the scan ends, on success or failure, returns
                        // the frame to CameraX. Under KEEP_ONLY_LATEST no further frame reaches
                        // the analyzer until this happens.
                        imageProxy.close()
                    }
            }
        }
        try {
            // unbindAll clears earlier use cases, so this bind starts from an empty set. Binding
            // to lifecycleOwner opens and closes the camera with that owner's lifecycle.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis)
        } catch (e: Exception) {
            Log.e("CameraPreview", "Use case binding failed", e)
        }
    };

    Scaffold (
        bottomBar = {
            BottomAppBar {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { }) {
                        Icon(Icons.Default.Star, contentDescription = "Scan");
                    }
                    IconButton(onClick = { }) {
                        Icon(Icons.Default.PlayArrow, contentDescription = "Colors");
                    }
                    // Finishes the activity only when the context is an Activity; otherwise the ?.
                    // call does nothing.
                    IconButton(onClick = { activity?.finish(); }) {
                        Icon(Icons.Default.Close, contentDescription = "Quitter");
                    }
                }
            }
        }
    ) {
        innerPadding -> Box(
        modifier = modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
        ) {
            // This is the camera view
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize(),
            );
            // Drawn after the preview inside the Box, so the bubble sits above it. The outer
            // padding acts as a margin, and the inner padding spaces the text from the gray
            // rounded background.
            if(showSecretMessage){
                Text(
                    text = secretMessage,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp)
                        .background(Color.Gray, RoundedCornerShape(12.dp))
                        .padding(8.dp),
                    color = Color.White
                )
            }
            // Holding this button shows the secret message until release
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp)
                    .size(82.dp)
                    .background(Color.White, CircleShape)
                    .border(5.dp, Color.Black, CircleShape)
                    .pointerInput(Unit){
                        // onPress shows the text, suspends in tryAwaitRelease until the finger
                        // lifts or the gesture is cancelled, then hides the text in both cases.
                        detectTapGestures(
                            onPress = {
                                showSecretMessage = true;
                                tryAwaitRelease()
                                showSecretMessage = false
                            },
                        )
                    }
            )
        }
    }

}

