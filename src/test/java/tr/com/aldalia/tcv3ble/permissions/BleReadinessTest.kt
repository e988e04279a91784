/*
 * Pins down the precedence BleReadiness.firstBlocker uses to return a blocker, or null when
 * nothing blocks. It also checks which runtime permissions BleReadiness.permissions lists for each
 * SDK level.
 */
package tr.com.aldalia.tcv3ble.permissions

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Test
import tr.com.aldalia.tcv3ble.permissions.BleReadiness.Blocker

class BleReadinessTest {
    /**
     * The defaults describe a fully ready phone on SDK S, so each call changes only the inputs it
     * names.
     */
    private fun blocker(
        granted: Boolean = true,
        forever: Boolean = false,
        adapter: Boolean = true,
        on: Boolean = true,
        location: Boolean = true,
        sdk: Int = Build.VERSION_CODES.S,
    ) = BleReadiness.firstBlocker(granted, forever, adapter, on, location, sdk)

    @Test
    fun blockersComeInTheirOrder() {
        // A missing adapter wins even though the permission and Bluetooth are missing too.
        assertEquals(Blocker.NO_ADAPTER, blocker(granted = false, adapter = false, on = false))
        assertEquals(Blocker.PERMISSION_DENIED_FOREVER, blocker(granted = false, forever = true, on = false))
        assertEquals(Blocker.PERMISSION, blocker(granted = false, on = false))
        // The forever flag only counts while the permission is not granted.
        assertEquals(null, blocker(forever = true))
        assertEquals(Blocker.BLUETOOTH_OFF, blocker(on = false, location = false, sdk = Build.VERSION_CODES.R))
        // Location services being off blocks on R, but the next assertion shows it is ignored on
        // the default S.
        assertEquals(Blocker.LOCATION_SERVICES_OFF, blocker(location = false, sdk = Build.VERSION_CODES.R))
        assertEquals(null, blocker(location = false))
        assertEquals(listOf("android.permission.ACCESS_FINE_LOCATION"), BleReadiness.permissions(Build.VERSION_CODES.R))
        assertEquals(2, BleReadiness.permissions(Build.VERSION_CODES.S).size)
    }
}
