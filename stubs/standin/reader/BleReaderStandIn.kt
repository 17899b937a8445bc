package standin.reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.connection2.ScanConfig
import com.assaabloy.mobilekeys.api.ble.core.transport.session.params.BleConnectionParams
import com.assaabloy.mobilekeys.api.ble.gatt.BaseGattConnection
import com.assaabloy.mobilekeys.api.ble.transport.framing.CommandDecoder
import com.assaabloy.mobilekeys.api.ble.transport.framing.CommandEncoder
import com.assaabloy.mobilekeys.api.ble.transport.framing.FrameCodec
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.GattRelay
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for an ASSA ABLOY BLE door reader (none can be had here): it advertises the lock service UUID of its
 * lock service code, its name and the project's vendor data (BleConnectionParams), as scan results handed to the
 * scan callbacks that the phone registered with its BluetoothLeScanner (under Robolectric, the ones that
 * ShadowBluetoothLeScanner recorded).
 *
 * Once it accepts connections, it takes the phone's GATT connection through Robolectric's Bluetooth shadows: it offers
 * the reader service of its lock service code with the data characteristic (write, notify), and speaks the
 * project's own framing (FrameCodec, CommandEncoder, CommandDecoder) over it. When the phone turns notifications on,
 * the reader sends the command APDUs that its [ApduResponder] gives, one for each answer of the phone, and ends the
 * session with EOT carrying the responder's status. A reader without a responder stays silent.
 */
class BleReaderStandIn(
    val address: String,
    private val name: String,
    private val lockServiceCode: Int,
    private val vendor: BleConnectionParams = BleConnectionParams(0, BleConnectionParams.DEFAULT_TAP_RSSI, null)
) {

    /** The scan record: flags, the 128-bit lock service UUID (little endian), the name, the vendor data. */
    fun scanRecord(config: ScanConfig): ByteArray {
        val uuid = config.lockServiceCodeUuids().getValue(lockServiceCode).lockServiceUuid
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val company = byteArrayOf(BleConnectionParams.COMPANY_ID.toByte(), (BleConnectionParams.COMPANY_ID shr 8).toByte())
        val out = ByteArrayOutputStream()
        field(out, 0x01, byteArrayOf(0x06))
        field(out, 0x07, uuidBytes)
        field(out, 0x09, name.toByteArray())
        field(out, 0xff, company + vendor.toBytes())
        return out.toByteArray()
    }

    /** One advertisement received at [rssi], delivered to each callback as the scanner does. */
    fun advertise(config: ScanConfig, callbacks: Collection<ScanCallback>, rssi: Int) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val result = ScanResult(device, ScanRecord.parseFromBytes(scanRecord(config)), rssi,
            SystemClock.elapsedRealtimeNanos())
        callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun field(out: ByteArrayOutputStream, type: Int, data: ByteArray) {
        out.write(data.size + 1)
        out.write(type)
        out.write(data)
    }

    /** The reader's APDU side. */
    interface ApduResponder {
        /** The next command after the phone's [answer] (null when the link opens), or null to end the session. */
        fun next(answer: ByteArray?): ByteArray?

        /** The status byte of the EOT that ends the session. */
        fun status(): Int
    }

    var responder: ApduResponder? = null

    private val handler = Handler(Looper.getMainLooper())
    private val codec = FrameCodec()
    private val encoder = CommandEncoder()
    private val decoder = CommandDecoder()
    private val data = BluetoothGattCharacteristic(
        BaseGattConnection.DATA_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(BaseGattConnection.CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var frameSize = FrameCodec.DEFAULT_FRAME_SIZE

    /** From now on the reader takes the phone's GATT connections, offering the reader service of [config]. */
    fun acceptConnections(config: ScanConfig) {
        val service = BluetoothGattService(config.lockServiceCodeUuids().getValue(lockServiceCode).readerServiceUuid,
            BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(data)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        Shadow.extract<ShadowBluetoothDevice>(device)
            .setGattConnectionInterceptor { connected -> handler.post { accept(connected, service) } }
    }

    private fun accept(connected: BluetoothGatt, service: BluetoothGattService) {
        frameSize = FrameCodec.DEFAULT_FRAME_SIZE
        codec.reset()
        gatt = connected
        app = GattRelay.accept(connected, address, service, data) { Relay(it) } ?: return
    }

    /** Sees the MTU, the notifications turned on, and what the phone wrote. */
    private inner class Relay(appCallback: BluetoothGattCallback) : GattRelay(appCallback) {
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            frameSize = mtu - 3
            super.onMtuChanged(g, mtu, status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            val notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            super.onDescriptorWrite(g, descriptor, status)
            if (notifying) handler.post { step(null) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val frame = c.value.copyOf()
            super.onCharacteristicWrite(g, c, status)
            handler.post { received(frame) }
        }
    }

    private fun received(frame: ByteArray) {
        val message = codec.append(frame) ?: return
        val command = decoder.decode(message)
        if (command.type() == CommandEncoder.TYPE_APDU) step(command.payload())
    }

    /** Sends the responder's next command, or EOT with its status. */
    private fun step(answer: ByteArray?) {
        val reader = responder ?: return
        val command = reader.next(answer)
        if (command != null) {
            send(encoder.encode(CommandEncoder.TYPE_APDU, command))
        } else {
            send(encoder.encode(CommandEncoder.TYPE_EOT, byteArrayOf(reader.status().toByte())))
        }
    }

    /** Notifies the message in frames, one post each, as the radio would deliver them. */
    private fun send(message: ByteArray) {
        val g = gatt ?: return
        val callback = app ?: return
        codec.fragment(message, frameSize).forEach { frame ->
            handler.post { callback.onCharacteristicChanged(g, data, frame) }
        }
    }
}
