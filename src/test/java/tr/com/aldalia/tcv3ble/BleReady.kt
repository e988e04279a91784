package tr.com.aldalia.tcv3ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Before the activity starts: a phone whose Bluetooth is on and whose user allowed BLE and the camera. */
class BleReady : ExternalResource() {
    /**
     * Runs before the activity exists, so the first gate check already finds Bluetooth on and
     * nothing to ask for.
     */
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Location and camera are granted along with both Bluetooth permissions, so no blocker or
        // prompt appears.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
        )
    }
}
