// Stand-in: a Salto JustIN Mobile door lock, for runs under Robolectric. It advertises the JustIN Mobile service
// to the app's BLE scans, accepts the GATT connection, and answers over its characteristics in the project's own
// framing (app.ble.TlvCodec2, JustinBleService's UUIDs): the activation TLV, the version read (header 01, version
// little-endian, installation and unit id TLVs), then protocol 0100: identity data "02", nonce "03", the nonce
// signed with the key's AES key "04", result and audit "05"; or protocol 0200, where the lock sends the commands
// (OPEN, READ TAG of the identity data, WRITE TAG of its audit, CLOSE with the result) and disconnects at the end.
package app.ble.lock

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ble.LegacyIdentifier
import app.ble.StackVersion
import app.ble.Tlv
import app.ble.TlvCodec2
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import standin.GattRelay
import status.ResultCode

class SaltoLock(
    private val adapter: BluetoothAdapter,
    val address: String,
    private val installationId: ByteArray,
    private val unitId: ByteArray,
    /** The AES key this lock shares with the keys issued for it. */
    private val keySecret: ByteArray,
    private val version: Int = 0x0100,
    private val rssi: Int = -50,
    /** A command this lock sends after its audit (0200), as a newer lock may; none by default. */
    private val extraCommand: ByteArray? = null,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val service = BluetoothGattService(JustinBleService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val indicate = BluetoothGattCharacteristic(
        JustinBleService.INDICATE_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PERMISSION_READ,
    )
    private val write = BluetoothGattCharacteristic(
        JustinBleService.WRITE_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private var advertising = false
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var indicating = false
    private var identity: ByteArray? = null
    private var nonce: ByteArray? = null
    private var activated = false
    private var step = 0
    private var result = ResultCode.Result.REJECTED

    /** Audit entries this lock sent, newest last. */
    val audits = mutableListOf<ByteArray>()

    /** The nonces this lock sent, newest last. */
    val nonces = mutableListOf<ByteArray>()

    init {
        indicate.addDescriptor(
            BluetoothGattDescriptor(
                JustinBleService.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        service.addCharacteristic(indicate)
        service.addCharacteristic(write)
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { connected -> handler.post { accept(connected) } }
    }

    /** Starts advertising every [ADVERTISING_MILLIS] to the scans that are running. */
    fun powerOn() {
        advertising = true
        handler.post(advertise)
    }

    fun powerOff() {
        advertising = false
        handler.removeCallbacks(advertise)
    }

    private val advertise: Runnable = object : Runnable {
        override fun run() {
            if (!advertising) return
            val scanner = adapter.bluetoothLeScanner
            if (scanner != null) {
                val record = ScanRecord.parseFromBytes(advertisingData())
                val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
                Shadow.extract<ShadowBluetoothLeScanner>(scanner).scanCallbacks.toList()
                    .forEach { it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
            handler.postDelayed(this, ADVERTISING_MILLIS)
        }
    }

    private fun advertisingData(): ByteArray =
        byteArrayOf(2, 0x01, 0x06) + byteArrayOf(2, 0x0A, TX_POWER.toByte()) +
            byteArrayOf(17, 0x07) + LegacyIdentifier.key

    private fun accept(connected: BluetoothGatt) {
        gatt = connected
        indicating = false
        identity = null
        nonce = null
        activated = false
        step = 0
        indicate.value = null
        app = GattRelay.accept(connected, address, service, indicate) { Relay(it) } ?: return
    }

    /** Sees the indications turned on and what the app wrote. */
    private inner class Relay(appCallback: BluetoothGattCallback) : GattRelay(appCallback) {
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            indicating = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            appCallback.onDescriptorWrite(g, descriptor, status)
            if (indicating && activated && version == 0x0200) next(null)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            c.value?.let { received(it) }
            appCallback.onCharacteristicWrite(g, c, status)
        }
    }

    private fun received(data: ByteArray) {
        if (data.isEmpty()) return
        if (!activated) {
            val tlvs = runCatching { TlvCodec2().decodeTlvs(data) }.getOrNull()
            if (tlvs?.singleOrNull()?.let { it.getTag() == 0L && it.getValue().contentEquals(byteArrayOf(1)) } == true) {
                activated = true
                indicate.value = versionInfo()
            }
            return
        }
        if (version == 0x0200) return next(data)
        when (data[0].toInt()) {
            0x02 -> {
                identity = data.copyOfRange(1, data.size)
                nonce = ByteArray(16).also { random.nextBytes(it); nonces += it }
                send(byteArrayOf(0x03) + nonce!!)
            }
            0x04 -> {
                val expectedNonce = nonce ?: return
                val signed = data.copyOfRange(1, data.size)
                val accepted = identity?.let { known(it) } == true &&
                    signed.contentEquals(aes(Cipher.ENCRYPT_MODE, keySecret, ByteArray(16), expectedNonce))
                val result = if (accepted) ResultCode.Result.ACCEPTED else ResultCode.Result.REJECTED
                val audit = auditEntry(result.code, identity ?: byteArrayOf(), expectedNonce)
                audits += audit
                nonce = null
                send(byteArrayOf(0x05, result.code) + TlvCodec2().encodeTlv(Tlv(1, audit)))
            }
        }
    }

    /** Protocol 0200: the next command after the app's [response] to the last one. */
    private fun next(response: ByteArray?) {
        val ok = response?.firstOrNull() == 0.toByte()
        when (step++) {
            0 -> send(byteArrayOf(0x00) + installationId)
            1 -> send(byteArrayOf(0x02) + StackVersion.latest())
            2 -> {
                identity = if (ok) response!!.copyOfRange(1, response.size) else null
                result = if (identity?.let { known(it) } == true) ResultCode.Result.ACCEPTED else ResultCode.Result.REJECTED
                val iv = ByteArray(16).also { random.nextBytes(it); nonces += it }
                val audit = auditEntry(result.code, identity ?: byteArrayOf(), iv).also { audits += it }
                val tlvs = TlvCodec2().encodeTlvs(listOf(Tlv(1, audit), Tlv(2, iv.copyOf(13))))
                send(byteArrayOf(0x03) + StackVersion.auditTagId + result.code + tlvs)
            }
            3 -> send(extraCommand ?: byteArrayOf(0x01, result.code))
            else -> gatt?.let { handler.post { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) } }
        }
    }

    /** Identity data of a key issued for this lock begins with its installation and unit ids. */
    private fun known(identity: ByteArray) =
        identity.size >= 12 && identity.copyOfRange(0, 8).contentEquals(installationId) &&
            identity.copyOfRange(8, 12).contentEquals(unitId)

    /** Result, unit id and a digest of the key's identity data, encrypted with the lock's key under the nonce. */
    private fun auditEntry(result: Byte, identity: ByteArray, iv: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256").digest(identity)
        val entry = byteArrayOf(result) + unitId + digest.copyOfRange(0, 11)
        return aes(Cipher.ENCRYPT_MODE, keySecret, iv, entry)
    }

    private fun versionInfo(): ByteArray {
        val payload = TlvCodec2().encodeTlvs(listOf(Tlv(0, installationId), Tlv(1, unitId)))
        return byteArrayOf(0x01, (version and 0xFF).toByte(), (version shr 8).toByte()) + payload
    }

    private fun send(value: ByteArray) {
        val g = gatt ?: return
        if (!indicating) return
        handler.post {
            indicate.value = value
            app?.onCharacteristicChanged(g, indicate, value)
        }
    }

    companion object {
        const val ADVERTISING_MILLIS = 200L
        const val TX_POWER = -8

        fun aes(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/CBC/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                doFinal(data)
            }
    }
}
