package tr.com.aldalia.tcv3ble.ble

import java.util.UUID

/**
 * TCV3 kartının BLE-UART modülünün UUID'leri (yaygın FFE0/FFE1 modül değerleri):
 * tek servis, içinde hem bildirim yapan hem yazılan tek karakteristik.
 * [BleTcv3Link] ve [BleScanner] bu değerleri kullanır.
 */
object Tcv3BleUuids {
    /** Kartın UART servisi; yayında da ilan edilir. */
    val SERVICE: UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB")

    /** UART karakteristiği: karta yazılır, kartın yanıtları bildirim olarak gelir. */
    val CHARACTERISTIC: UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB")

    /** Bildirimleri açan istemci yapılandırma tanımlayıcısı (CCCD). */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
}
