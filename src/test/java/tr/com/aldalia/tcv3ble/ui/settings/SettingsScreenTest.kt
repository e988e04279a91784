/*
 * Exercises the settings page against SimulatedTcv3Device, checking both the UI text and what the
 * simulator committed. SettingsScreenTest hosts SettingsScreen alone, with a SettingsViewModel
 * built from a Tcv3Client over the simulator. It covers reading, saving, discarding, unlocking
 * with a PIN, the clock-drift warning and a read timeout. SettingsScreenDemoTest instead starts
 * MainActivity and reaches the page through the scan screen's demo button.
 */
package tr.com.aldalia.tcv3ble.ui.settings

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.aldalia.tcv3.ttoop.DeviceClock
import tr.com.aldalia.tcv3.ttoop.SimulatedTcv3Device
import tr.com.aldalia.tcv3.ttoop.Tcv3Client
import tr.com.aldalia.tcv3.ttoop.TtoopEncoder
import tr.com.aldalia.tcv3.ttoop.TtoopRequests
import tr.com.aldalia.tcv3ble.BleReady
import tr.com.aldalia.tcv3ble.MainActivity
import tr.com.aldalia.tcv3ble.ui.TAG_SCAN_DEMO
import tr.com.aldalia.tcv3ble.ui.theme.Tcv3Theme

/**
 * Waits up to 5 s for a node with the tag to appear, because reads and saves finish
 * asynchronously.
 */
private fun ComposeTestRule.waitFor(tag: String) =
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/**
 * Scrolls first because the target may sit below the visible part of the page.
 */
private fun ComposeTestRule.click(tag: String) = onNodeWithTag(tag).performScrollTo().performClick()

/** Ayar sayfası kendi simüle kartıyla: AppRoot'taki gibi SettingsViewModel + SettingsScreen. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()

    // A caller can pass its own client, as the timeout test does with a short timeoutMs.
    private fun open(sim: SimulatedTcv3Device, client: Tcv3Client = Tcv3Client(sim)) = compose.setContent {
        Tcv3Theme { SettingsScreen(viewModel(factory = SettingsViewModel.factory(client)), "Test kartı", null) {} }
    }

    @Test fun programIsReadSavedAndDiscarded() {
        val sim = SimulatedTcv3Device()
        open(sim)
        compose.waitFor(TAG_SETTINGS_ON_SECONDS)
        // The field shows 45 once the program has been read from the simulator.
        compose.onNodeWithTag(TAG_SETTINGS_ON_SECONDS).assertTextContains("45").performTextReplacement("60")
        // Day toggles are tagged with TAG_SETTINGS_DAY plus the day index. Index 6 is expected to
        // be enabled after saving.
        compose.click(TAG_SETTINGS_DAY + 6)
        compose.click(TAG_SETTINGS_SAVE)
        compose.waitFor(TAG_SETTINGS_MESSAGE)
        compose.onNodeWithTag(TAG_SETTINGS_MESSAGE).assertTextEquals("Kaydedildi — 11 ayar cihaz hafızasına yazıldı.")
        // The save is verified on the simulator's committed program, not only on the message.
        assertEquals(60, sim.committedProgram?.onSeconds)
        assertEquals(true, sim.committedProgram?.dayEnabled?.get(6))

        compose.onNodeWithTag(TAG_SETTINGS_ON_SECONDS).performScrollTo().performTextReplacement("99")
        // Discard drops the unsaved 99 and restores 60, the last saved value.
        compose.click(TAG_SETTINGS_DISCARD)
        compose.onNodeWithTag(TAG_SETTINGS_ON_SECONDS).assertTextContains("60")
    }

    @Test fun lockedCardAsksForPinThenSaves() {
        // With writePin set, the first save is refused and the page asks for a PIN. A wrong PIN
        // keeps the dialog open with an error, while the right one completes the save with a
        // shorter message.
        val sim = SimulatedTcv3Device().apply { writePin = "1234" }
        open(sim)
        compose.waitFor(TAG_SETTINGS_ON_SECONDS)
        compose.onNodeWithTag(TAG_SETTINGS_ON_SECONDS).performTextReplacement("30")
        compose.click(TAG_SETTINGS_SAVE)
        compose.waitFor(TAG_SETTINGS_PIN_FIELD)
        compose.onNodeWithTag(TAG_SETTINGS_PIN_FIELD).performTextReplacement("0000")
        compose.onNodeWithTag(TAG_SETTINGS_PIN_SUBMIT).performClick()
        compose.waitFor(TAG_SETTINGS_PIN_ERROR)
        compose.onNodeWithTag(TAG_SETTINGS_PIN_ERROR).assertTextEquals("PIN kabul edilmedi — cihazın PIN'i bu olmayabilir.")
        compose.onNodeWithTag(TAG_SETTINGS_PIN_FIELD).performTextReplacement("1234")
        compose.onNodeWithTag(TAG_SETTINGS_PIN_SUBMIT).performClick()
        compose.waitFor(TAG_SETTINGS_MESSAGE)
        compose.onNodeWithTag(TAG_SETTINGS_MESSAGE).assertTextEquals("✓ Kaydedildi")
        assertEquals(30, sim.committedProgram?.onSeconds)
    }

    @Test fun cardClockFiveMinutesBehindShowsDriftWarning() {
        val sim = SimulatedTcv3Device()
        // This clock runs 5 minutes behind system time, so the time the card reports lags the
        // phone's.
        val behind = DeviceClock.now(object : Clock { override fun now() = Clock.System.now() - 5.minutes })
        // The clock frame goes straight to the simulator (no client pump yet to lose its reply to).
        runBlocking { sim.write(TtoopEncoder.encode(TtoopRequests.setClock(behind))) }
        open(sim)
        compose.waitFor(TAG_DRIFT)
        compose.onNodeWithTag(TAG_DRIFT).assertTextContains("geride", substring = true)
    }

    @Test fun failedReadShowsError() {
        // The simulator drops its next 1,000 requests, so every read goes unanswered. The 200 ms
        // client timeout lets the error appear within waitFor's 5 s.
        val sim = SimulatedTcv3Device().apply { dropNextRequests = 1_000 }
        open(sim, Tcv3Client(sim, timeoutMs = 200))
        compose.waitFor(TAG_SETTINGS_ERROR)
        compose.onNodeWithTag(TAG_SETTINGS_ERROR).assertTextContains("yanıt vermedi", substring = true)
    }
}

/** Ayar sayfası uygulamanın başından, tarama ekranındaki demo kartıyla. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenDemoTest {
    /**
     * BleReady is outer to the activity rule, so it is applied before MainActivity starts.
     */
    @get:Rule(order = 0) val ble = BleReady()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun demoCardShowsLiveStatusAndSyncsClock() {
        compose.onNodeWithTag(TAG_SCAN_DEMO).performClick()
        compose.waitFor(TAG_LIVE)
        // Phase and remaining time are the values the demo card reports. The versions are checked
        // once the clock sync has completed.
        compose.onNodeWithTag(TAG_PHASE).assertTextEquals("Kokulandırıyor")
        compose.onNodeWithTag(TAG_REMAINING).assertTextEquals("12 dk 34 sn")
        compose.click(TAG_SYNC_CLOCK)
        compose.waitFor(TAG_CLOCK_SYNCED)
        compose.onNodeWithTag(TAG_SW_VERSION).assertTextEquals("3.1.0-dev0")
        compose.onNodeWithTag(TAG_HW_VERSION).assertTextEquals("V3R0.0-dev")
    }

    @Test fun closeReturnsToScanScreen() {
        compose.onNodeWithTag(TAG_SCAN_DEMO).performClick()
        compose.waitFor(TAG_SETTINGS_CLOSE)
        // Closing must bring back the scan screen and remove the settings page.
        compose.click(TAG_SETTINGS_CLOSE)
        compose.waitFor(TAG_SCAN_DEMO)
        compose.onNodeWithTag(TAG_SETTINGS_CLOSE).assertDoesNotExist()
    }
}
