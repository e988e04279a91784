/*
 * Robolectric test of MainActivity's start gate. Without permissions or Bluetooth, the gate shows
 * one blocker at a time, each with an action button and a demo way out. Only when the BLE
 * permissions are granted and the adapter is on does the scan screen appear. No BleReady rule is
 * used, so the test starts with nothing granted. comeBack makes the activity check the phone's
 * state again, and nextStartedAction reads the intents the gate's buttons start.
 */
package tr.com.aldalia.tcv3ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import tr.com.aldalia.tcv3ble.ui.TAG_GATE
import tr.com.aldalia.tcv3ble.ui.TAG_GATE_ACTION
import tr.com.aldalia.tcv3ble.ui.TAG_GATE_DEMO
import tr.com.aldalia.tcv3ble.ui.TAG_SCAN_BROWSE
import tr.com.aldalia.tcv3ble.ui.theme.AtolyePalette

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** Leaves and re-enters the activity, as the user coming back from the system's settings. */
    private fun comeBack() {
        // Dropping to CREATED and resuming again takes the activity through its resume once more,
        // so the gate reflects permissions or adapter state changed since.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun assertBlocker(title: String, action: String?) {
        compose.onNodeWithTag(TAG_GATE).assertExists()
        compose.onNodeWithText(title).assertExists()
        // The action button is clicked here, so the caller's next nextStartedAction sees the
        // intent it started.
        if (action != null) compose.onNodeWithTag(TAG_GATE_ACTION).assertExists().performClick()
        compose.onNodeWithTag(TAG_GATE_DEMO).assertExists()
    }

    private fun nextStartedAction() = shadowOf(app).nextStartedActivity?.action

    @Test
    fun startsThemedAndTheGateShowsEachBlockerThenTheScanScreen() {
        assertEquals(AtolyePalette.LightBackground.toArgb(), compose.activity.window.statusBarColor)
        // The first look asks for the permissions: the plain permission blocker.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertBlocker("Bluetooth izni gerekiyor", "İzin ver")
        // Denied with no rationale left: denied for good, and its button opens the app's settings.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        // Drains the activities started so far, so the next read sees only what the button click
        // starts.
        while (nextStartedAction() != null) Unit
        assertBlocker("Bluetooth izni gerekiyor", "İzin ver")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedAction())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The permissions are now granted but the adapter is off, so the next blocker asks for
        // Bluetooth to be turned on.
        shadowOf(adapter).setEnabled(false)
        comeBack()
        assertBlocker("Bluetooth kapalı", "Bluetooth'u aç")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedAction())

        shadowOf(adapter).setEnabled(true)
        comeBack()
        compose.onNodeWithTag(TAG_GATE).assertDoesNotExist()
        compose.onNodeWithTag(TAG_SCAN_BROWSE).assertExists()
    }

    @Test
    fun aPhoneWithoutBluetoothOnlyOffersTheDemo() {
        // With no Bluetooth adapter there is no action button, and the demo is the only way on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        comeBack()
        assertBlocker("Bu cihazda Bluetooth yok", null)
        compose.onNodeWithTag(TAG_GATE_ACTION).assertDoesNotExist()
    }
}
