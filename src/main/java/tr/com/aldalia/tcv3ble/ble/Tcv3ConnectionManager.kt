package tr.com.aldalia.tcv3ble.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import tr.com.aldalia.tcv3.ttoop.ConnectionRace
import tr.com.aldalia.tcv3.ttoop.DeviceIdentity
import tr.com.aldalia.tcv3.ttoop.DeviceReportedIdentity
import tr.com.aldalia.tcv3.ttoop.IdentityVerdict
import tr.com.aldalia.tcv3.ttoop.Tcv3Client

/**
 * Bilinen bir cihaz tanımıyla (QR'dan gelen MAC / ad / seri) otomatik bağlantı
 * kurar — doğrudan MAC, MAC'e göre tarama ve ada göre tarama adayları paralel
 * denenir.
 *
 * Bağlanan cihazın kimliği [Tcv3Client.verifyIdentity] ile doğrulanır —
 * uyumsuzlukta bağlantı kapatılır ve client döndürülmez.
 */
class Tcv3ConnectionManager(private val context: Context) {

    companion object {
        private const val TAG = "Tcv3Connect"
        const val SCAN_TIMEOUT_MS = 10_000L
    }

    sealed interface Result {
        data class Connected(
            val client: Tcv3Client,
            val link: BleTcv3Link,
            /** "MAC", "MAC taraması" veya "ad taraması". */
            val via: String,
            /** Kimlik doğrulamasının sonucu; varsayılan [IdentityVerdict.NoExpectation]. */
            val identity: IdentityVerdict = IdentityVerdict.NoExpectation,
        ) : Result

        data class Failed(val reason: String) : Result
    }

    private fun getAdapter(): BluetoothAdapter? {
        val manager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * 1. MAC doğrudan → 2. MAC'li taramada ara → 3. ada göre taramada ara.
     * [verify] açıkken her adayda el sıkışma ping'i yapılır.
     *
     * Adaylar PARALEL denenir ([ConnectionRace] — ilk başarılı kazanır, diğerinin
     * bağlantısı kapatılır).
     */
    suspend fun connect(identity: DeviceIdentity, verify: Boolean = true): Result {
        val adapter = getAdapter() ?: return Result.Failed("Cihazda Bluetooth yok")
        if (!adapter.isEnabled) return Result.Failed("Bluetooth kapalı")

        val attempts = buildList {
            // One MAC yields two candidates: a direct one only if getRemoteDevice accepts the
            // string, and a scan candidate always, so an invalid MAC still falls back to scanning.
            identity.mac?.let { mac ->
                runCatching { adapter.getRemoteDevice(mac) }.getOrNull()
                    ?.let { add(Attempt("MAC") { tryConnect(it, identity, verify) }) }
                add(Attempt("MAC taraması") {
                    val device =
                        scanFor("MAC=$mac") { it.device?.address?.equals(mac, true) == true }
                    device?.let { tryConnect(it, identity, verify) }
                })
            }
            // A blank name adds no candidate, so a whitespace-only name counts as absent for the
            // empty check below.
            val name = identity.name?.takeIf { it.isNotBlank() }
            if (name != null) add(Attempt("ad taraması") {
                val device = scanFor("ad=$name") {
                    val advertised =
                        it.scanRecord?.deviceName ?: runCatching { it.device?.name }.getOrNull()
                    advertised?.equals(name, ignoreCase = true) == true
                }
                device?.let { tryConnect(it, identity, verify) }
            })
        }
        // Reached only when there is neither a MAC nor a non-blank name; a serial alone cannot
        // start a connection.
        if (attempts.isEmpty()) {
            return Result.Failed("QR'da ne geçerli bir MAC ne de cihaz adı var — otomatik bağlantı mümkün değil")
        }

        // İlk başarılı aday kazanır; kazanmayan başarılı adayların bağlantısı kapatılır.
        val winner = ConnectionRace.firstSuccess(
            attempts.map { it.run },
        ) { (loser, link) -> loser.close(); link.close() }
            ?: return Result.Failed(describeFailure(identity))
        val (client, link) = winner.value
        // Bağlanan cihazın beklenen cihaz olduğunu seriyle doğrula.
        val verdict = client.verifyIdentity(identity.serial)
        // The serial check runs after the race, on the winner only; a rejected winner closes its
        // client and link, and no other candidate is tried.
        if (!verdict.allowsUse) {
            client.close()
            link.close()
            return Result.Failed(
                verdict.warning ?: "Bağlanılan cihaz beklenenden farklı",
            )
        }
        // winner.index is the position in attempts, so the label matches the order in which
        // attempts were built.
        return Result.Connected(client, link, attempts[winner.index].label, verdict)
    }

    /** Etiketli bir bağlantı adayı; kazananın etiketi [Result.Connected.via] olur. */
    private class Attempt(
        val label: String,
        val run: suspend () -> Pair<Tcv3Client, BleTcv3Link>?,
    )

    private fun describeFailure(identity: DeviceIdentity): String {
        /**
         * The first non-null of name, serial and MAC is used; an empty name is kept as it is
         * rather than skipped.
         */
        val label = identity.name ?: identity.serial ?: identity.mac ?: "cihaz"
        return "'$label' bulunamadı (kart açık ve menzilde mi?)"
    }

    /** Bağlan + (verify açıksa) el sıkışma ping'i; başarısızsa bağlantıyı kapatıp null döndür. */
    private suspend fun tryConnect(
        device: BluetoothDevice,
        identity: DeviceIdentity,
        verify: Boolean,
    ): Pair<Tcv3Client, BleTcv3Link>? {
        val link = BleTcv3Link(context, device)
        // İptal ya da hata durumunda kapatılabilsin diye dışarıda tutulur.
        var client: Tcv3Client? = null
        return try {
            link.connect()
            // Cihazın bildirdiği kimlik, seri okunarak sağlanır.
            val pairedClient = Tcv3Client(
                link,
                identityReader = { DeviceReportedIdentity(serial = it.readSerial()) },
                writePin = identity.pin,
            )
            client = pairedClient
            pairedClient.startPumping()
            // verify=false ise ping atlanır.
            if (verify && !pairedClient.ping()) {
                Log.w(TAG, "TTOOP el sıkışması başarısız: ${device.address}")
                pairedClient.close()
                link.close()
                null
            } else {
                Log.i(TAG, "bağlantı kuruldu: ${device.address}")
                pairedClient to link
            }
        } catch (t: CancellationException) {
            // İptalde parçaları kapatıp iptali yeniden fırlat.
            client?.close()
            link.close()
            throw t
        } catch (e: Exception) {
            // Başarısız aday: parçaları kapat, null döndür.
            Log.w(TAG, "bağlanma denemesi başarısız (${device.address}): ${e.message}")
            client?.close()
            link.close()
            null
        }
    }

    /**
     * Yayın taramasıyla eşleşen ilk cihazı bulur (ön filtresiz tarama).
     * Zaman aşımında/hatada null döner (akış o adayı geçer).
     */
    private suspend fun scanFor(
        label: String,
        timeoutMs: Long = SCAN_TIMEOUT_MS,
        matches: (ScanResult) -> Boolean,
    ): BluetoothDevice? {
        val adapter = getAdapter()
        val scanner = adapter?.bluetoothLeScanner ?: return null
        val found = CompletableDeferred<BluetoothDevice?>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, r: ScanResult) {
                // Eşleştirici istisna atarsa o yayın eşleşmemiş sayılır.
                if (runCatching { matches(r) }.getOrDefault(false)) {
                    Log.i(TAG, "tarama eşleşti ($label): ${r.device?.address} rssi=${r.rssi}")
                    found.complete(r.device)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "tarama başarısız ($label) kod=$errorCode")
                found.complete(null)
            }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        return try {
            // A null filter list scans every advertisement, and matching happens entirely in the
            // callback.
            scanner.startScan(null, settings, callback)
            // found completes only once; later matching results or a scan failure after the first
            // match are ignored, so the first match wins. withTimeoutOrNull returns null after
            // timeoutMs (10 000 ms by default) and the finally block still stops the scan.
            withTimeoutOrNull(timeoutMs) { found.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success, timeout, failure and cancellation alike, so the callback never
            // keeps receiving results after this function returns; a throw from stopScan is
            // swallowed so it cannot mask the result.
            runCatching { scanner.stopScan(callback) }
        }
    }
}
