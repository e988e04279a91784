/*
 * Robolectric UI tests of the BLE features from the app's start. They cover picking the card from
 * the device list, connecting by typed MAC or from an identity, reading the program and signal
 * strength in the settings, and recovering when the card leaves range. BleReady prepares the phone
 * before the activity starts, and a SimulatedBleCard is put in range before each test. waitFor is
 * the wait every test uses, since it also runs the main looper. Timeouts and the signal poll are
 * driven by advancing the compose main clock.
 */
package tr.com.aldalia.tcv3ble.ble

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3.ttoop.IdentityVerdict
import tr.com.aldalia.tcv3ble.BleReady
import tr.com.aldalia.tcv3ble.MainActivity
import tr.com.aldalia.tcv3ble.stubs.SimulatedBleCard
import tr.com.aldalia.tcv3ble.ui.TAG_MANUAL_CONNECT
import tr.com.aldalia.tcv3ble.ui.TAG_MANUAL_FIELD
import tr.com.aldalia.tcv3ble.ui.TAG_PICKER_CANCEL
import tr.com.aldalia.tcv3ble.ui.TAG_PICKER_FILTER
import tr.com.aldalia.tcv3ble.ui.TAG_PICKER_ROW
import tr.com.aldalia.tcv3ble.ui.TAG_SCAN_BROWSE
import tr.com.aldalia.tcv3ble.ui.TAG_SCAN_MANUAL
import tr.com.aldalia.tcv3ble.ui.settings.TAG_RSSI
import tr.com.aldalia.tcv3ble.ui.settings.TAG_RSSI_BARS
import tr.com.aldalia.tcv3ble.ui.settings.TAG_SETTINGS_CLOSE
import tr.com.aldalia.tcv3ble.ui.settings.TAG_SETTINGS_HEADER
import tr.com.aldalia.tcv3ble.ui.settings.TAG_SETTINGS_ON_SECONDS
import tr.com.aldalia.tcv3ble.ui.settings.rssiLevel
import tr.com.aldalia.tcv3ble.ui.settings.rssiWord

/** BLE işleri, uygulamanın başından, Robolectric'in Bluetooth'unda menzildeki simüle kartla. */
@RunWith(RobolectricTestRunner::class)
class BleJobsTest {
    /**
     * Order 0 makes BleReady grant permissions and turn Bluetooth on before the order-1 rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val ble = BleReady()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var card: SimulatedBleCard

    // Nothing scans on the start screen, so the card only has to be in range before the first tap.
    @Before fun cardInRange() {
        card = SimulatedBleCard().apply { putInRange() }
    }

    // The settings' view model works on the main looper, which Robolectric runs only when idled.
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // Each check runs the queued main-looper work so the awaited node can appear; waitUntil
        // fails after 10 s.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * The settings header counts as ready only once it shows the connection text "bağlantı: ", not
     * as soon as it exists.
     */
    private fun waitForSettings() = waitFor(hasTestTag(TAG_SETTINGS_HEADER) and hasText("bağlantı: ", substring = true))

    /**
     * Opens manual entry from the scan screen, types a MAC or a name and starts the connection.
     */
    private fun enterManually(macOrName: String) {
        compose.onNodeWithTag(TAG_SCAN_MANUAL).performClick()
        compose.onNodeWithTag(TAG_MANUAL_FIELD).performTextInput(macOrName)
        compose.onNodeWithTag(TAG_MANUAL_CONNECT).performClick()
    }

    @Test fun deviceListShowsTheCardFiltersOthersCancelsAndConnects() {
        // A second advertiser that the list must hide while its filter is on.
        SimulatedBleCard.advertiseOtherDevice("AA:BB:CC:DD:EE:77", "JBL Flip 5")
        compose.onNodeWithTag(TAG_SCAN_BROWSE).performClick()
        // Each row's tag is TAG_PICKER_ROW with the device's MAC appended.
        waitFor(hasTestTag(TAG_PICKER_ROW + card.mac))
        compose.onNodeWithText("Cihaz seç").assertExists()
        compose.onNodeWithText("TCV3-01").assertExists()
        compose.onNodeWithText("TCV3 servisi", substring = true).assertExists()
        compose.onNodeWithText("JBL Flip 5").assertDoesNotExist()
        // Turning the filter off lists every device, so the other advertiser appears.
        compose.onNodeWithTag(TAG_PICKER_FILTER).performClick() // süzgeç kapalı: her cihaz
        waitForText("JBL Flip 5")
        // Cancelling returns to the scan screen; browsing again must find the card anew before its
        // row is tapped to connect.
        compose.onNodeWithTag(TAG_PICKER_CANCEL).performClick()
        waitFor(hasTestTag(TAG_SCAN_BROWSE))
        compose.onNodeWithTag(TAG_SCAN_BROWSE).performClick()
        waitFor(hasTestTag(TAG_PICKER_ROW + card.mac))
        compose.onNodeWithTag(TAG_PICKER_ROW + card.mac).performClick()
        waitForSettings()
    }

    @Test fun connectsFromAnIdentityAndFailsOnAWrongSerialOrAnAbsentCard() {
        // A QR identity whose serial is not the card's: the manager connects, reads the serial, refuses.
        val qr = DeviceIdentity(mac = card.mac, serial = "TCV3-2026-999", raw = "qr")
        // Calls the connection manager directly, outside the UI, and expects its failure to carry
        // the same warning text the mismatch verdict gives.
        val refused = runBlocking { Tcv3ConnectionManager(compose.activity).connect(qr) }
        val mismatch = IdentityVerdict.Mismatch("TCV3-2026-999", "TCV3-2026-001").warning!!
        assertEquals(Tcv3ConnectionManager.Result.Failed(mismatch), refused)

        enterManually(card.mac)
        waitForSettings()
        // Closing the settings returns to the scan screen for the next manual entry.
        compose.onNodeWithTag(TAG_SETTINGS_CLOSE).performClick()

        // Nobody answers this MAC: both candidates give up after the 10 s scan / connect timeouts.
        enterManually("AA:BB:CC:DD:EE:99")
        waitForText("Bağlanılıyor: AA:BB:CC:DD:EE:99")
        // 11 s of the compose clock runs past both timeouts, so the failure screen can appear.
        compose.mainClock.advanceTimeBy(11_000)
        waitForText("'AA:BB:CC:DD:EE:99' bulunamadı (kart açık ve menzilde mi?)")
        compose.onNodeWithText("Bağlanılamadı").assertExists()
        // Retrying starts the same connection to the same MAC again.
        compose.onNodeWithText("Tekrar dene").performClick()
        waitForText("Bağlanılıyor: AA:BB:CC:DD:EE:99")
    }

    @Test fun overBleTheSettingsReadTheCardsProgramAndPollItsSignal() {
        enterManually(card.mac)
        waitForSettings()
        // 45 is the card's on-seconds value, read over BLE into the settings field.
        waitFor(hasTestTag(TAG_SETTINGS_ON_SECONDS) and hasText("45"))
        // The first signal poll reads -60 dBm, and the label must be the word rssiWord gives for
        // that level.
        waitFor(hasTestTag(TAG_RSSI) and hasText(rssiWord(rssiLevel(-60))))
        compose.onNodeWithText("(-60 dBm)").assertExists()
        compose.onNodeWithTag(TAG_RSSI_BARS).assertExists()
        // The next poll, 2.5 s later, reads -80; the shown value is the average of the two readings.
        card.rssi = -80
        compose.mainClock.advanceTimeBy(2_500)
        // -60 and -80 average to -70, so both the number and the word must move to the new level.
        waitForText("(-70 dBm)")
        compose.onNodeWithTag(TAG_RSSI).assertExists().assert(hasText(rssiWord(rssiLevel(-70))))
    }

    @Test fun whenTheCardGoesOutOfRangeTheAppReconnectsOrGoesBackToScanning() {
        enterManually(card.mac)
        waitForSettings()
        // Leaving range must show the dropped-connection panel; with the card back in range,
        // "Tekrar bağlan" reconnects to the same card.
        card.goOutOfRange()
        waitFor(hasTestTag("connection_dropped"))
        card.putInRange()
        compose.onNodeWithText("Tekrar bağlan").performClick()
        waitForSettings()
        card.goOutOfRange()
        waitFor(hasTestTag("connection_dropped"))
        // The second drop takes the other way out: "Başka kart" leaves this card and returns to
        // scanning.
        compose.onNodeWithText("Başka kart").performClick()
        waitFor(hasTestTag(TAG_SCAN_BROWSE))
    }
}
