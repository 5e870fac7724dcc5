/*
 * Drives QrCodeCamScreen through the Compose test rule. Before each test, ML Kit's provider is set
 * up once and a fresh ComponentActivity is built, then showScreen installs the screen and waits
 * for composition to settle. Tests find nodes by content description or text, press and hold with
 * raw touch input timed by the rule's main clock, and read the activity's finishing state. The
 * theme test skips showScreen and composes three themes itself, collecting their colour schemes in
 * composition order.
 */
package net.aldeto.qrcodecam

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.geometry.Offset
import com.google.mlkit.common.internal.MlKitInitProvider
import java.util.Calendar
import net.aldeto.qrcodecam.ui.theme.Purple40
import net.aldeto.qrcodecam.ui.theme.Purple80
import net.aldeto.qrcodecam.ui.theme.QrCodeCamTheme
import net.aldeto.qrcodecam.ui.theme.Typography
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The demo check keeps MainActivity from showing the screen, so the screen is tried behind it, in a
 * ComponentActivity whose content is QrCodeCamScreen, as MainActivity sets it.
 */
@RunWith(RobolectricTestRunner::class)
class QrCodeCamScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    companion object {
        // Android creates the manifest's ML Kit provider once, at process start; Robolectric does
        // not, and ML Kit keeps its state from one test to the next.
        private val processStart by lazy {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "net.aldeto.qrcodecam.mlkitinitprovider")
        }
    }

    @Before
    fun startHost() {
        // Reading the lazy value runs the provider setup on first access only, and later tests
        // reuse it.
        processStart
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    private fun showScreen() {
        activity.setContent { QrCodeCamScreen() }
        compose.waitForIdle()
    }

    @Test
    fun screenShowsTheBottomBarButtons() {
        showScreen()
        for (label in listOf("Scan", "Colors", "Quitter")) {
            compose.onNodeWithContentDescription(label).assertIsDisplayed()
        }
    }

    @Test
    fun withoutACameraBindingFailureIsLoggedAndTheScreenStays() {
        val declared = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        // The manifest must declare CAMERA. The binding failure checked below is matched by its
        // exact message under the CameraPreview tag.
        assertTrue(Manifest.permission.CAMERA in declared.requestedPermissions!!)
        showScreen()
        assertTrue(ShadowLog.getLogsForTag("CameraPreview").any { it.msg == "Use case binding failed" })
        compose.onNodeWithContentDescription("Quitter").assertIsDisplayed()
    }

    @Test
    fun holdingTheRoundButtonShowsTheCardsOfThisMinuteAndTheNextTwo() {
        showScreen()
        // A SecretActivity built on the host supplies the table, and !! fails the test if it is
        // null. The table is indexed by minute, 0 to 59.
        val cards = SecretActivity(activity).tableauCartes!!
        val message = hasText("ACTUELLEMENT", substring = true)
        val start = Calendar.getInstance().timeInMillis
        compose.onRoot().performTouchInput {
            // The press lands at the horizontal centre, 80 + 32 + 41 = 153 dp above the bottom
            // edge, and the finger stays down.
            down(Offset(width / 2f, height - (80 + 32 + 41).dp.toPx()))
        }
        // Holding for 1000 ms of the rule's clock lets the long press register before the message
        // is read.
        compose.mainClock.advanceTimeBy(1000)
        val text = compose.onNode(message).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The wall clock may cross a second boundary during the hold, so one candidate text is
        // built for each second from start to now. For example, at 10:59:58 minute 59 gives
        // cards[59], then "DANS 2 SECONDES", then cards[0] and cards[1] via modulo 60.
        val expected = (start / 1000..Calendar.getInstance().timeInMillis / 1000).map { second ->
            val time = Calendar.getInstance().apply { timeInMillis = second * 1000 }
            val minute = time.get(Calendar.MINUTE)
            "ACTUELLEMENT : ${cards[minute]}\n" +
                "DANS ${60 - time.get(Calendar.SECOND)} SECONDES : ${cards[(minute + 1) % 60]}\n" +
                "ENSUITE : ${cards[(minute + 2) % 60]}"
        }
        assertTrue(text, text in expected)

        compose.onRoot().performTouchInput { up() }
        // Lifting the finger removes the message.
        compose.onNode(message).assertDoesNotExist()
    }

    @Test
    fun quitterFinishesTheActivity() {
        showScreen()
        compose.onNodeWithContentDescription("Quitter").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun themeTakesDynamicColoursElseFollowsTheSystemSetting() {
        val schemes = mutableListOf<ColorScheme>()
        activity.setContent {
            // The default call takes dynamic colours, which the final assertion matches against
            // dynamicLightColorScheme on this host. This call also checks the typography.
            QrCodeCamTheme { schemes += MaterialTheme.colorScheme; assertEquals(Typography, MaterialTheme.typography) }
            QrCodeCamTheme(darkTheme = true, dynamicColor = false) { schemes += MaterialTheme.colorScheme }
            QrCodeCamTheme(darkTheme = false, dynamicColor = false) { schemes += MaterialTheme.colorScheme }
        }
        compose.waitForIdle()
        assertEquals(
            listOf(dynamicLightColorScheme(activity).primary, Purple80, Purple40),
            schemes.map { it.primary })
    }
}
