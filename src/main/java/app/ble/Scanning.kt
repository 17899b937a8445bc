package app.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import errors.ErrorCodeException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import params.ProtocolVersion

interface ScanCallback3 {
    fun onDeviceFound(device: BluetoothDeviceInfo?)

    fun onError(justinException: ErrorCodeException)

    fun onDeviceSelected(device: BluetoothDeviceInfo?) = onDeviceFound(device)
}

/** [BleScanner2] on Android's [android.bluetooth.le.BluetoothLeScanner]. */
class LeScanner(context: Context) : BleScanner2(
    context,
    ProtocolVersion.V1,
    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?,
    PermissionChecker(context),
) {
    private var filters: List<ScanFilter>? = null

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onDeviceFound(result.rssi, result.device, result.scanRecord?.bytes ?: byteArrayOf())
        }

        override fun onScanFailed(errorCode: Int) {
            failScan()
        }
    }

    fun startScan(filter: ScanFilter?, ms: Int, callback: ScanCallback3) {
        filters = filter?.let { listOf(it) }
        startScan(ms, callback)
    }

    override fun onStartScan() {
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        bluetoothAdapter?.bluetoothLeScanner?.startScan(filters, settings, callback) ?: failScan()
    }

    override fun onStopScan() {
        runCatching { bluetoothAdapter?.bluetoothLeScanner?.stopScan(callback) }
    }
}

/** The devices found by a scan; the best is the one with the lowest path loss. */
class DeviceList {
    private val devices = mutableListOf<BluetoothDeviceInfo>()

    val count: Int get() = devices.size

    val bestDevice: BluetoothDeviceInfo? get() = devices.firstOrNull()

    fun add(device: BluetoothDeviceInfo) {
        devices.removeAll { it.address == device.address }
        devices += device
    }

    fun notifyDataSetChanged() {
        devices.sortBy { it.pathLoss }
    }

    fun clear() = devices.clear()
}

/**
 * The advertising data of a JustIN Mobile lock: AD structures (length, type, data). Type 0x0A is the TX power,
 * 0x07 the complete list of 128-bit service UUIDs (little-endian), 0xFF manufacturer data that holds a
 * [ConnectionState].
 */
object AdvertisingField {
    val parser = Parser()

    class Parser {
        fun parse(record: ByteArray): Map<Int, ByteArray> {
            val fields = LinkedHashMap<Int, ByteArray>()
            var i = 0
            while (i < record.size) {
                val length = record[i].toInt() and 0xFF
                if (length == 0 || i + length >= record.size) break
                fields[record[i + 1].toInt() and 0xFF] = record.copyOfRange(i + 2, i + 1 + length)
                i += length + 1
            }
            return fields
        }

        fun getTxPower(data: ByteArray): Int = data[0].toInt()

        fun getLegacyId(data: ByteArray): ByteArray? = if (data.size >= 16) data.copyOfRange(0, 16) else null

        fun getConnectionState(data: ByteArray): ConnectionState? = ConnectionState(data).takeIf { it.isValid }
    }
}

/** The service UUID that legacy locks advertise, as it stands in the advertising data. */
object LegacyIdentifier {
    val key: ByteArray = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(JustinBleService.SERVICE_UUID.leastSignificantBits)
        .putLong(JustinBleService.SERVICE_UUID.mostSignificantBits)
        .array()
}

/**
 * Manufacturer data of a lock that keeps a connection: company id 0xFFFF (little-endian), flags (bit 0 connected,
 * bit 1 near only), state, session valid (non-zero).
 */
class ConnectionState(private val data: ByteArray) {
    val isValid: Boolean = data.size >= 5 && data[0] == 0xFF.toByte() && data[1] == 0xFF.toByte()
    val isConnected: Boolean get() = isValid && data[2].toInt() and 1 != 0
    val isNearOnly: Boolean get() = isValid && data[2].toInt() and 2 != 0
    val session = Session()

    fun getState(): Int = if (isValid) data[3].toInt() else 0

    inner class Session {
        val isValid: Boolean get() = this@ConnectionState.isValid && data[4].toInt() != 0
    }
}

object LocationUtils {
    fun isLocationEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.isLocationEnabled == true

    fun isLocationSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
