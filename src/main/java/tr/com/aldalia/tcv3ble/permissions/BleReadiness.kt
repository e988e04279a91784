package tr.com.aldalia.tcv3ble.permissions

import android.Manifest
import android.os.Build

/**
 * Pure decision logic for why BLE scanning can't start. It uses no Android types beyond
 * the SDK level.
 *
 * It does not request permissions or open Settings. It only reacts to the state the
 * caller hands over ([permissionsGranted], [permissionsDeniedForever], adapter and
 * location-services flags).
 */
object BleReadiness {

    /** Reason scanning can't start; [firstBlocker] decides which one is reported first. */
    enum class Blocker { PERMISSION, PERMISSION_DENIED_FOREVER, BLUETOOTH_OFF, NO_ADAPTER, LOCATION_SERVICES_OFF }

    /**
     * The runtime permissions needed for BLE on this Android version: the Bluetooth
     * scan/connect permissions from Android 12, fine location before it.
     */
    fun permissions(sdkInt: Int = Build.VERSION.SDK_INT): List<String> =
        if (sdkInt >= Build.VERSION_CODES.S) {
            // From Android 12 these replace location for BLE, so fine location is not requested
            // there.
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            // Before Android 12, BLE scan results need fine location permission.
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** Whether the location *services* switch must be on (separate from the permission). */
    fun needsLocationServices(sdkInt: Int = Build.VERSION.SDK_INT): Boolean =
        sdkInt < Build.VERSION_CODES.S

    /**
     * The first blocker for these inputs, or `null` when it's safe to scan. A missing
     * adapter is checked first, so a phone with no Bluetooth at all is never reported
     * as a permission or radio problem.
     */
    fun firstBlocker(
        permissionsGranted: Boolean,
        permissionsDeniedForever: Boolean,
        hasAdapter: Boolean,
        bluetoothOn: Boolean,
        locationServicesOn: Boolean,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): Blocker? = when {
        !hasAdapter -> Blocker.NO_ADAPTER
        // A permanent denial only matters while permissions are missing; checked before the plain
        // case so the caller is sent to Settings instead of re-prompting.
        !permissionsGranted && permissionsDeniedForever -> Blocker.PERMISSION_DENIED_FOREVER
        !permissionsGranted -> Blocker.PERMISSION
        // Radio state is only checked once permissions are granted, so a missing permission is
        // always reported ahead of Bluetooth being off.
        !bluetoothOn -> Blocker.BLUETOOTH_OFF
        // Only before Android 12 does scanning depend on the location switch, so the flag is
        // ignored on newer versions.
        needsLocationServices(sdkInt) && !locationServicesOn -> Blocker.LOCATION_SERVICES_OFF
        else -> null
    }
}
