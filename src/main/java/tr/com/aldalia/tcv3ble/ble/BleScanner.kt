package tr.com.aldalia.tcv3ble.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Yakındaki BLE cihazlarını tarar (ön filtresiz LE taraması). İzinleri çağıran sağlar.
 */
@SuppressLint("MissingPermission")
class BleScanner(private val context: Context) {

    private companion object {
        const val TAG = "BleScanner"
    }

    /**
     * Her yeni yayında güncel listeyi yayar: MAC başına tek kayıt (en son ad ve RSSI), en güçlü
     * sinyal önce. Tarama, akış toplanmaya başlayınca başlar ve toplama bitince durur. Adaptör ya
     * da tarayıcı yoksa (ör. Bluetooth kapalı) akış boş listeyle biter.
     */
    fun scan(): Flow<List<ScannedDevice>> = callbackFlow {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val scanner = manager?.adapter?.bluetoothLeScanner
        if (scanner == null) {
            send(emptyList())
            close()
            return@callbackFlow
        }
        val service = ParcelUuid(Tcv3BleUuids.SERVICE)
        // Keyed by MAC, so a repeated advertisement replaces that device's entry instead of adding
        // one. Every access holds the map's own lock.
        val devices = LinkedHashMap<String, ScannedDevice>()

        fun onResult(r: ScanResult) {
            val mac = r.device?.address ?: return
            val list = synchronized(devices) {
                val previous = devices[mac]
                // The advertised name wins; the system's cached name (which needs the connect
                // permission) and then the previous entry's name fill in when a packet has none.
                val name = r.scanRecord?.deviceName
                    ?: runCatching { r.device.name }.getOrNull()
                    ?: previous?.name
                // Once a device has advertised the service UUID, the flag stays true. A later
                // packet that omits the UUID does not clear it.
                val advertises = r.scanRecord?.serviceUuids?.contains(service) == true ||
                    previous?.advertisesTcv3Service == true
                devices[mac] = ScannedDevice(mac, name, r.rssi, advertises)
                // The sorted copy is built inside the lock, so the list sent is a snapshot and not
                // a live view of the map.
                devices.values.sortedByDescending { it.rssi }
            }
            // trySend never blocks the scan callback. If the channel is full this list is dropped,
            // but the next result sends the whole state again.
            trySend(list)
        }

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = onResult(result)

            override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::onResult)

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "tarama başarısız kod=$errorCode")
                // Closing without a cause ends the flow normally, so a failed scan reaches
                // collectors as the end of the stream, not as an exception.
                close()
            }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // With no filters, every LE advertiser is reported. Devices are picked out by the service
        // flag or the name, not by the scan.
        scanner.startScan(null, settings, callback)
        // Bluetooth turned off meanwhile makes stopScan throw; the scan is gone then anyway.
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }
}
