package tr.com.aldalia.tcv3ble.ui.settings

import tr.com.aldalia.tcv3.ttoop.DeviceClock
import tr.com.aldalia.tcv3.ttoop.DeviceStatus
import tr.com.aldalia.tcv3.ttoop.DeviceTelemetry
import tr.com.aldalia.tcv3.ttoop.DeviceVersions
import tr.com.aldalia.tcv3.ttoop.ScentProgram

/** The editable, user-visible state of the Ayar screen. */
data class SettingsUiState(
    val loading: Boolean = true,
    val saved: ScentProgram? = null,
    val draft: ScentProgram? = null,
    val savedWords: List<Long>? = null,
    val windowsDiverged: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val versions: DeviceVersions? = null,
    val syncingClock: Boolean = false,
    val lastSyncedClock: DeviceClock? = null,
    val telemetry: DeviceTelemetry? = null,
    val liveStatus: DeviceStatus? = null,
    val rssi: Int? = null,
    val clockDriftSeconds: Long? = null,
    val reportedClock: DeviceClock? = null,
    val needsPin: Boolean = false,
    val unlocking: Boolean = false,
    val pinError: String? = null,
) {
    /** True when both programs are loaded and the draft differs from the saved one. */
    val dirty get() = saved != null && draft != null && saved != draft
}
