package tr.com.aldalia.tcv3ble.qr

import tr.com.aldalia.tcv3.ttoop.DeviceIdentity

/**
 * What a single camera frame resolved to. [QrImageAnalyzer] reports one of these and
 * then stops scanning until resumed.
 */
sealed interface ScanOutcome {
    /** A decoded QR that parses to a usable identity. */
    data class Identified(val identity: DeviceIdentity) : ScanOutcome

    /**
     * A QR was decoded but carried no usable device identity. [rawText] is the
     * decoded text.
     */
    data class Unrecognized(val rawText: String) : ScanOutcome
}
