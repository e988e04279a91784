/*
 * Stand-in for a TCV3 card's BLE-UART module (there is no Bluetooth radio here), used by the
 * tests: a card for Robolectric's Bluetooth shadows. It advertises through the LE scanner (its MAC,
 * name and the card's service UUID), answers GATT connections to its MAC with the UART service and
 * characteristic of Tcv3BleUuids, hands every characteristic write to the project's own
 * SimulatedTcv3Device and sends that simulator's answer bytes back as characteristic notifications.
 * It can go out of range, which drops its open connections.
 */
package tr.com.aldalia.tcv3ble.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers
import tr.com.aldalia.tcv3.ttoop.SimulatedTcv3Device
import tr.com.aldalia.tcv3ble.ble.Tcv3BleUuids

/**
 * A simulated card with [mac] and [name] whose protocol is answered by [device]. Needs the
 * Bluetooth adapter on (BleReady) before [putInRange], and the card in range before the app scans.
 */
class SimulatedBleCard(
    val mac: String = "AA:BB:CC:DD:EE:01",
    val name: String = "TCV3-01",
    val device: SimulatedTcv3Device = SimulatedTcv3Device(),
) {
    /** Signal strength (dBm) the app's readRemoteRssi gets, on open and later connections. */
    var rssi: Int = -60
        set(value) {
            field = value
            connections.forEach { Shadow.extract<ShadowBluetoothGatt>(it.gatt).setRssi(value) }
        }

    private val adapter = adapter()

    // The adapter caches remote devices by address, so the app's getRemoteDevice(mac) and the scan
    // result's device are this same object, and the interceptor below sees both connect paths.
    private val bluetoothDevice: BluetoothDevice = adapter.getRemoteDevice(mac)
    private val advertisement = scanResult(bluetoothDevice, name, withService = true, rssi)

    @Volatile private var inRange = false
    private val connections = CopyOnWriteArrayList<Connection>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Written bytes in arrival order; one consumer, so the simulator sees one write at a time. */
    private val writes = Channel<ByteArray>(Channel.UNLIMITED)

    init {
        Shadow.extract<ShadowBluetoothDevice>(bluetoothDevice).setName(name)
        Shadow.extract<ShadowBluetoothDevice>(bluetoothDevice).setGattConnectionInterceptor(
            ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { gatt -> if (inRange) answer(gatt) },
        )
        scope.launch { for (bytes in writes) device.write(bytes) }
        // Undispatched, so the collector is subscribed before the first answer can be emitted.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            device.incoming.collect { chunk -> connections.filter { it.subscribed }.forEach { it.deliver(chunk) } }
        }
    }

    /** Starts advertising (scans started from now on see it) and answering connections. */
    fun putInRange() {
        inRange = true
        scanner().addScanResult(advertisement)
    }

    /** Stops advertising and answering, and drops every open connection. */
    fun goOutOfRange() {
        inRange = false
        scanResults().remove(advertisement)
        connections.forEach { Shadow.extract<ShadowBluetoothGatt>(it.gatt).notifyDisconnection(mac) }
        connections.clear()
    }

    /** A new GATT client: offer the UART service, take over its callback, report connected. */
    private fun answer(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val uart = BluetoothGattCharacteristic(
            Tcv3BleUuids.CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        uart.addDescriptor(
            BluetoothGattDescriptor(
                Tcv3BleUuids.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(Tcv3BleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(uart)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(uart)
        shadow.setRssi(rssi)
        val connection = Connection(gatt, shadow.gattCallback, uart)
        shadow.setGattCallback(connection)
        connections += connection
        shadow.notifyConnection(mac)
    }

    /** Sits between the shadow GATT and the app's callback: sees writes and CCCD, passes all on. */
    private inner class Connection(
        val gatt: BluetoothGatt,
        private val app: BluetoothGattCallback,
        private val uart: BluetoothGattCharacteristic,
    ) : BluetoothGattCallback() {
        /** The app enabled notifications (wrote ENABLE_NOTIFICATION_VALUE to the CCCD). */
        @Volatile var subscribed = false

        fun deliver(chunk: ByteArray) = app.onCharacteristicChanged(gatt, uart, chunk)

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) connections.remove(this)
            app.onConnectionStateChange(g, status, newState)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == Tcv3BleUuids.CCCD) {
                subscribed = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            app.onDescriptorWrite(g, descriptor, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            characteristic.value?.let { writes.trySend(it.copyOf()) }
            app.onCharacteristicWrite(g, characteristic, status)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
    }

    private fun scanner(): ShadowBluetoothLeScanner = Shadow.extract(adapter.bluetoothLeScanner)

    // The shadow scanner has no way to take a result back; its result set is reached directly.
    private fun scanResults(): MutableSet<ScanResult> = ReflectionHelpers.getField(scanner(), "scanResults")

    companion object {
        /** Puts a plain BLE device (not a TCV3: no card service, a name without "TCV3") in range. */
        fun advertiseOtherDevice(mac: String, name: String, rssi: Int = -70) {
            val adapter = adapter()
            val result = scanResult(adapter.getRemoteDevice(mac), name, withService = false, rssi)
            Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(result)
        }

        private fun adapter(): BluetoothAdapter =
            RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

        @Suppress("DEPRECATION") // the constructor tests use; the newer one adds PHY and SID fields
        private fun scanResult(device: BluetoothDevice, name: String, withService: Boolean, rssi: Int) =
            ScanResult(device, scanRecord(name, withService), rssi, SystemClock.elapsedRealtimeNanos())

        /** Advertising data: flags, the card's 16-bit service UUID (0xFFE0) if asked, complete local name. */
        private fun scanRecord(name: String, withService: Boolean): ScanRecord {
            val uuid16 = (Tcv3BleUuids.SERVICE.mostSignificantBits ushr 32).toInt() and 0xFFFF
            val flags = byteArrayOf(2, 0x01, 0x06)
            val service = byteArrayOf(3, 0x03, uuid16.toByte(), (uuid16 shr 8).toByte())
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            val localName = byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
            return ScanRecord.parseFromBytes(flags + (if (withService) service else byteArrayOf()) + localName)
        }
    }
}
