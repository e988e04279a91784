package tr.com.aldalia.tcv3ble.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import tr.com.aldalia.tcv3.ttoop.Tcv3Link

/**
 * Kartla GATT üzerinden bayt hattı: kartın UART karakteristiğine ([Tcv3BleUuids]) yazılır,
 * kartın yanıtları aynı karakteristiğin bildirimleriyle [incoming]'e gelir.
 *
 * Sıra: [connect] → [write]/[incoming] → [close]. Hat düşerse [disconnected] true olur;
 * [pollRssi] ile okunan sinyal gücü [rssi]'de.
 */
@SuppressLint("MissingPermission")
class BleTcv3Link(
    private val context: Context,
    private val device: BluetoothDevice,
) : Tcv3Link {

    companion object {
        /** Bağlanma + servis keşfi + bildirim açma için toplam süre tavanı. */
        const val CONNECT_TIMEOUT_MS = 10_000L
    }

    /**
     * There is no replay, so chunks that arrive while nobody collects are lost. A collector must
     * subscribe before any write whose answer it needs. tryEmit never suspends the GATT callback,
     * and once 256 chunks are waiting it drops new ones.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 256)

    /** Kartın bildirdiği ham baytlar (parçalar halinde; birleştirme okuyanın işi). */
    override val incoming: Flow<ByteArray> = _incoming.asSharedFlow()

    private val _disconnected = MutableStateFlow(false)

    /** Açık hat düştüğünde true olur; [close] ile kendimiz kapatınca değişmez. */
    val disconnected: StateFlow<Boolean> = _disconnected.asStateFlow()

    private val _rssi = MutableStateFlow<Int?>(null)

    /** Son okunan sinyal gücü (dBm); henüz okunmadıysa null. */
    val rssi: StateFlow<Int?> = _rssi.asStateFlow()

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var uart: BluetoothGattCharacteristic? = null
    @Volatile private var wasConnected = false
    @Volatile private var closed = false

    /**
     * These are one-shot. Each completes once, so an instance can run setUp only once and a new
     * connection needs a new link object.
     */
    private val connected = CompletableDeferred<Unit>()
    private val servicesDiscovered = CompletableDeferred<Int>()
    private val notificationsEnabled = CompletableDeferred<Int>()
    @Volatile private var pendingWrite: CompletableDeferred<Int>? = null

    /** Aynı anda tek GATT yazımı. */
    private val writeMutex = Mutex()

    // Callbacks may come on any thread (a binder thread on a phone, the caller's thread under
    // Robolectric, even before connectGatt returns), so they only complete deferreds and flows.
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A CONNECTED state with a failure status completes nothing here. The caller keeps
            // waiting until a disconnect or the timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                wasConnected = true
                connected.complete(Unit)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                val cause = IOException("GATT bağlantısı kesildi (durum $status)")
                // Every waiter is failed with the same cause. Completing an already-completed
                // deferred does nothing, so steps that already succeeded keep their result.
                connected.completeExceptionally(cause)
                servicesDiscovered.completeExceptionally(cause)
                notificationsEnabled.completeExceptionally(cause)
                pendingWrite?.completeExceptionally(cause)
                // Only a link that was actually up and not closed by us counts as dropped. A
                // failed first connection leaves disconnected false.
                if (wasConnected && !closed) _disconnected.value = true
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            servicesDiscovered.complete(status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Writes to other descriptors are ignored. Only the CCCD write ends the notification
            // setup.
            if (descriptor.uuid == Tcv3BleUuids.CCCD) notificationsEnabled.complete(status)
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // Any characteristic write acknowledgement completes the current write. This relies on
            // writeMutex allowing only one write in flight.
            pendingWrite?.complete(status)
        }

        // Android 13+ hands the value over; this overload replaces the one below there.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            // Copied, so a collector holds its own array rather than the one the stack handed
            // over.
            if (characteristic.uuid == Tcv3BleUuids.CHARACTERISTIC) _incoming.tryEmit(value.copyOf())
        }

        // Before Android 13 only this overload is called, with the value on the characteristic.
        @Deprecated("Android 13 öncesi için")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            onCharacteristicChanged(g, characteristic, value)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) _rssi.value = rssi
        }
    }

    /**
     * LE üzerinden bağlanır, servisleri keşfeder, UART karakteristiğini bulur ve bildirimlerini
     * açar (CCCD yazımı). Kart [CONNECT_TIMEOUT_MS] içinde bunları tamamlamazsa ya da servis
     * yoksa [IOException] atar; hattı kapatmak çağıranın işidir ([close]).
     */
    suspend fun connect() {
        // withTimeoutOrNull, not withTimeout: a TimeoutCancellationException would pass for a
        // cancellation in the connection race and the candidate would never count as failed.
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) { setUp() }
            ?: throw IOException("Kart ${CONNECT_TIMEOUT_MS} ms içinde bağlanmadı: ${device.address}")
    }

    // The pre-Android 13 branch uses the deprecated value-on-the-object calls.
    @Suppress("DEPRECATION")
    private suspend fun setUp() {
        // autoConnect false makes one direct attempt. TRANSPORT_LE keeps dual-mode devices from
        // being reached over classic Bluetooth.
        val g = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw IOException("GATT bağlantısı başlatılamadı")
        // Stored before waiting, so close() during a slow connect can still disconnect and release
        // this client.
        gatt = g
        connected.await()
        if (!g.discoverServices()) throw IOException("Servis keşfi başlatılamadı")
        val discovered = servicesDiscovered.await()
        if (discovered != BluetoothGatt.GATT_SUCCESS) throw IOException("Servis keşfi başarısız (durum $discovered)")
        val characteristic = g.getService(Tcv3BleUuids.SERVICE)?.getCharacteristic(Tcv3BleUuids.CHARACTERISTIC)
            ?: throw IOException("Kartın UART servisi bulunamadı")
        // This only turns on local delivery of notifications. The board sends them only after the
        // CCCD write below.
        if (!g.setCharacteristicNotification(characteristic, true)) {
            throw IOException("Bildirimler açılamadı")
        }
        val cccd = characteristic.getDescriptor(Tcv3BleUuids.CCCD)
            ?: throw IOException("Karakteristiğin CCCD tanımlayıcısı yok")
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // From Android 13 the write returns a status code. Before that it returns a boolean and
        // takes the value from the descriptor object.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, enable) == BluetoothStatusCodes.SUCCESS
        } else {
            cccd.value = enable
            g.writeDescriptor(cccd)
        }
        if (!started) throw IOException("CCCD yazımı başlatılamadı")
        val written = notificationsEnabled.await()
        if (written != BluetoothGatt.GATT_SUCCESS) throw IOException("CCCD yazımı başarısız (durum $written)")
        // Set last, so write() refuses with "Hat açık değil" until notifications are fully
        // enabled.
        uart = characteristic
    }

    /** Tek bir GATT yazımı (yanıtlı); kart onCharacteristicWrite ile onaylayınca döner. */
    @Suppress("DEPRECATION")
    override suspend fun write(bytes: ByteArray) {
        writeMutex.withLock {
            val g = gatt
            val characteristic = uart
            // Checked inside the lock, so a close() that lands while another write is waiting
            // fails this write instead of sending it.
            if (g == null || characteristic == null || closed) throw IOException("Hat açık değil")
            val ack = CompletableDeferred<Int>()
            // Set before the write: the acknowledgement may arrive before writeCharacteristic returns.
            pendingWrite = ack
            try {
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(
                        characteristic,
                        bytes,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    ) == BluetoothStatusCodes.SUCCESS
                } else {
                    characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    characteristic.value = bytes
                    g.writeCharacteristic(characteristic)
                }
                if (!started) throw IOException("GATT yazımı başlatılamadı")
                val status = ack.await()
                if (status != BluetoothGatt.GATT_SUCCESS) throw IOException("GATT yazımı başarısız (durum $status)")
            } finally {
                // Cleared in every case, so a late acknowledgement or a disconnect cannot complete
                // a deferred from a finished write.
                pendingWrite = null
            }
        }
    }

    /** Sinyal gücü okumasını başlatır; sonuç [rssi]'ye gelir. */
    fun pollRssi() {
        // Does nothing before connectGatt has returned or after close().
        if (!closed) gatt?.readRemoteRssi()
    }

    /** Hattı keser ve GATT istemcisini bırakır. Kendi kapatmamız kopma sayılmaz. */
    fun close() {
        // Repeated calls do nothing. If gatt is still null, connectGatt never returned a client
        // and there is nothing to release.
        if (closed) return
        // Set before disconnect(), so any disconnect callback this triggers leaves disconnected
        // false.
        closed = true
        val g = gatt ?: return
        g.disconnect()
        g.close()
    }
}
