package tr.com.aldalia.tcv3ble

import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3.ttoop.Tcv3Client
import tr.com.aldalia.tcv3ble.ble.BleTcv3Link

/**
 * Üst düzey akışın durumu.
 */
sealed interface AppStep {
    /** Cihaz taranıyor. */
    data object Scanning : AppStep

    /** Seçilen cihaza bağlanılıyor. */
    data class Connecting(val identity: DeviceIdentity) : AppStep

    /** Bağlantı koptu; [identity] null olabilir. */
    data class Dropped(val identity: DeviceIdentity?) : AppStep

    /** Bağlantı başarısız oldu; [reason] nedenini taşır. */
    data class Failed(val identity: DeviceIdentity, val reason: String) : AppStep

    /** Cihaz bağlı ve kullanıma hazır. [warning], [link] ve [identity] isteğe bağlıdır. */
    data class Ready(
        val client: Tcv3Client,
        val label: String,
        val warning: String? = null,
        val link: BleTcv3Link? = null,
        val identity: DeviceIdentity? = null,
    ) : AppStep

    /** Cihaz listesi gösteriliyor. */
    data object Browsing : AppStep
}
