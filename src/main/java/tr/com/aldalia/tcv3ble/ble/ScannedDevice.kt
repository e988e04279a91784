package tr.com.aldalia.tcv3ble.ble

/** [BleScanner]'ın bulduğu bir cihaz: MAC başına tek kayıt, en son ad ve sinyal gücüyle. */
data class ScannedDevice(
    val mac: String,
    val name: String?,
    /** dBm. */
    val rssi: Int,
    /** Yayında kartın UART servisi ([Tcv3BleUuids.SERVICE]) ilan ediliyor mu. */
    val advertisesTcv3Service: Boolean,
) {
    /** Olası bir TCV3: servisi ilan ediyor ya da adında "TCV3" geçiyor (büyük/küçük harf fark etmez). */
    val looksLikeTcv3: Boolean
        get() = advertisesTcv3Service || name?.contains("TCV3", ignoreCase = true) == true
}
