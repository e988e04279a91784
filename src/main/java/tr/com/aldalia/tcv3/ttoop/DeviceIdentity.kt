package tr.com.aldalia.tcv3.ttoop

/**
 * Taranan QR'dan çıkarılan cihaz tanıtıcısı. Olası alanların hangisi gelirse taşınır;
 * ham içerik [raw] içinde saklanır.
 *
 * Bağlanma önceliği ([isUsable]):
 * 1. [mac] varsa → doğrudan MAC ile.
 * 2. yoksa [name] ile eşleşen cihaz aranır.
 * 3. İkisi de yoksa kullanılabilir bir cihaz tanıtıcısı yok demektir.
 *
 * [serial]/[pin]/[schemaVersion] yalnızca taşınır.
 */
data class DeviceIdentity(
    val mac: String? = null,
    val name: String? = null,
    val serial: String? = null,
    val pin: String? = null,
    val schemaVersion: Int? = null,
    val raw: String,
) {
    /** MAC ile doğrudan cihaza bağlanılabilir (BT adına gerek yok). */
    val canAutoConnectByMac: Boolean get() = mac != null

    /** Adla taranıp seçim sunulabilir. */
    val canAutoConnectByName: Boolean get() = !name.isNullOrBlank()

    /** Başlatılabilir bir cihaz tanıtıcısı var mı. */
    val isUsable: Boolean get() = canAutoConnectByMac || canAutoConnectByName

    // PIN/raw log/toString'e sızmasın (hassas materyal).
    val hasPin: Boolean get() = !pin.isNullOrBlank()

    override fun toString(): String =
        "DeviceIdentity(mac=$mac, name=$name, serial=$serial, pin=${if (hasPin) "***" else "null"}, " +
            "schemaVersion=$schemaVersion, raw=***)"
}
