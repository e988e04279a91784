/*
 * Drives the scan screen through MainActivity on Robolectric, starting from app launch. It covers
 * the camera status, the demo button, the device-list picker, and the manual-entry dialog with its
 * live hint and connect button. BleReady is the outer rule, so it is applied before the activity
 * starts.
 */
package tr.com.aldalia.tcv3ble.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.aldalia.tcv3ble.BleReady
import tr.com.aldalia.tcv3ble.MainActivity
import tr.com.aldalia.tcv3ble.R

/** Tarama ekranı, uygulamanın başından: Robolectric'te kamera yoktur. */
@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @get:Rule(order = 0) val ble = BleReady()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the tree for up to 10 s for any node containing the text, since the next screen
     * appears asynchronously after a click.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun noCameraThenDemoOpensSimulatedCard() {
        compose.onNodeWithTag(TAG_SCAN_CAMERA_STATUS).assertTextContains("Kamera bulunamadı", substring = true)
        compose.onNodeWithTag(TAG_SCAN_DEMO).performClick()
        waitForText("DEMO — simüle kart (gerçek TCV3 değil)")
    }

    @Test fun deviceListButtonOpensPicker() {
        compose.onNodeWithTag(TAG_SCAN_BROWSE).performClick()
        waitForText("Cihaz seç")
    }

    @Test fun manualEntryHintsDismissAndConnect() {
        val activity = compose.activity
        compose.onNodeWithTag(TAG_SCAN_MANUAL).performClick()
        val field = compose.onNodeWithTag(TAG_MANUAL_FIELD)
        val hint = compose.onNodeWithTag(TAG_MANUAL_HINT)
        field.performTextInput("TCV3-01")
        hint.assertTextEquals(activity.getString(R.string.manual_as_name))
        // Replacement rather than input, so the field holds only "A". The hint rejects that, and
        // connect stays disabled.
        field.performTextReplacement("A")
        hint.assertTextEquals(activity.getString(R.string.manual_invalid))
        compose.onNodeWithTag(TAG_MANUAL_CONNECT).assertIsNotEnabled()
        compose.onNodeWithText(activity.getString(R.string.dialog_close)).performClick()
        // The interaction looks up its tag again, so it can assert that the field is gone after
        // closing.
        field.assertDoesNotExist()

        compose.onNodeWithTag(TAG_SCAN_MANUAL).performClick()
        // Input appends, so the MAC hint relies on the reopened dialog starting with an empty
        // field. The dashed lowercase MAC later shows in the connecting text as uppercase with
        // colons.
        field.performTextInput("aa-bb-cc-dd-ee-ff")
        hint.assertTextEquals(activity.getString(R.string.manual_as_mac))
        compose.onNodeWithTag(TAG_MANUAL_CONNECT).performClick()
        waitForText("Bağlanılıyor: AA:BB:CC:DD:EE:FF")
    }
}
