package standin.reader

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.connection2.ScanConfig
import com.assaabloy.mobilekeys.api.ble.core.transport.session.params.BleConnectionParams
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for an ASSA ABLOY BLE door reader (none can be had here): it advertises the lock service UUID of its
 * lock service code, its name and the project's vendor data (BleConnectionParams), as scan results handed to the
 * scan callbacks that the phone registered with its BluetoothLeScanner (under Robolectric, the ones that
 * ShadowBluetoothLeScanner recorded).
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
}
