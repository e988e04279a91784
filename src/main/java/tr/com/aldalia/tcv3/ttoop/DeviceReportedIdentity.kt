package tr.com.aldalia.tcv3.ttoop

/**
 * Cihazın kendi bildirdiği asgari kimlik. [serial] birincil eşleştirme anahtarıdır.
 */
data class DeviceReportedIdentity(
    val serial: String?,
    val softwareVersion: String? = null,
    val hardwareVersion: String? = null,
)
