/*
 * Runs a timed Bluetooth LE scan that picks one device by path loss, leaving the radio start and
 * stop to subclasses through onStartScan and onStopScan. The constructor throws an
 * ErrorCodeException if the adapter, location or permission checks fail. Subclasses pass each
 * advertisement to onDeviceFound, which computes path loss as tx power minus RSSI and adds
 * accepted devices to the shared list. A ticker on the main looper, started by startScan, picks
 * the best device or gives up, then reports to the ScanCallback3.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import errors.ErrorCodeException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory as LoggerFactory2
import params.ProtocolVersion

abstract class BleScanner2(
    context: Context,
    technologyVersion: ProtocolVersion,
    manager: BluetoothManager?,
    blePermissionUtils: PermissionChecker
) {
    var bluetoothAdapter: BluetoothAdapter?
    private var foundDevices: DeviceList? = null
    internal var scanCallback: ScanCallback3? = null
    /**
     * Tx power in dBm used when the advertisement has no field 10; a device heard at -60 dBm then
     * gets a path loss of -8 - (-60) = 52.
     */
    private val defaultTxPower = -8
    /**
     * The best device is accepted at once when its path loss is below this; near-only devices
     * above it are dropped.
     */
    private val pathLossThreshold = if (technologyVersion == ProtocolVersion.V1) 50f else 60f
    /**
     * An accepted device below this triggers a tick immediately instead of waiting for the next
     * 500 ms.
     */
    private val strongPathLoss = 45f
    private val scanPeriodMs: Float = 500f
    private val log = LoggerFactory2.getLogger(BleScanner2::class.java)

    /**
     * Ticks allowed for the whole scan: 3000 ms gives 3000 / 500 = 6, and 1200 ms gives 2.4, so
     * the scan ends on tick 3.
     */
    internal var maxTicks: Float = 0F
    internal var tickCount: Int = 0
    internal var handler: Handler? = null

    // Number of ticks after which the best device found so far is accepted
    private val pathLossLimit = 5f * 2f

    /**
     * Set by startScan and cleared by stopScan; device reports and ticks that arrive after a stop
     * return early.
     */
    private val scanning = AtomicBoolean()

    abstract fun onStartScan()

    abstract fun onStopScan()

    /**
     * A scanner never exists without an enabled adapter; when location is required but off, API 29
     * (Q) and later throw 505 and older versions throw 502.
     */
    init {
        bluetoothAdapter = manager?.adapter
        if (bluetoothAdapter == null) {
            throw ErrorCodeException(403)
        }
        if (!bluetoothAdapter!!.isEnabled) {
            throw ErrorCodeException(405)
        }
        if (blePermissionUtils.isLocationRequired() && !LocationUtils.isLocationEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw ErrorCodeException(505)
            }
            throw ErrorCodeException(502)
        }
        if (blePermissionUtils.isLocationAvailable()) {
            val errorCodeException = blePermissionUtils.checkAvailability()
            if (errorCodeException != null) {
                throw errorCodeException
            }
        }
        if (foundDevices == null) {
            foundDevices = DeviceList()
        } else {
            foundDevices!!.clear()
        }
    }

    /**
     * Drops any reading with RSSI of 0 or more. A device counts as found if field 7 matches
     * LegacyIdentifier.key, or if field 255 yields a valid ConnectionState, which also supplies
     * isNearOnly.
     */
    fun onDeviceFound(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
        if (!scanning.get() || rssi >= 0) return

        log.debug(
            String.format(
                Locale.US,
                "New Device: %s @ %d %s",
                device.name,
                rssi,
                device.address
            )
        )

        var deviceFound = false
        var isLegacy = false
        val advertisingFields = AdvertisingField.parser.parse(scanRecord)
        val txPower =
            if (advertisingFields[10] != null) advertisingFields[10]?.let {
                AdvertisingField.parser.getTxPower(
                    it
                )
            } else defaultTxPower

        // Example: a tx power of -8 and an RSSI of -70 give 62, which is above both thresholds, so
        // that device is picked only once tickCount reaches pathLossLimit.
        val pathLoss = txPower!! - rssi
        var isNearOnly = false
        if (advertisingFields.isNullOrEmpty()) {
            log.debug("Scan Record Empty")
        } else {
            log.debug("Scan Record: MAC=" + device.address + " PathLoss=" + pathLoss + "dBm TxPower=" + (if (advertisingFields[10] != null) advertisingFields[10]?.let {
                AdvertisingField.parser.getTxPower(
                    it
                )
            } else "null") + "dBm Rssi=" + rssi + "dBm " + advertisingFields)
        }

        // Legacy devices are recognised by a fixed identifier in the advertising data
        if (advertisingFields.containsKey(7)) {
            val idLegacy = advertisingFields[7]
                ?.let { AdvertisingField.parser.getLegacyId(it) }
            if (LegacyIdentifier.key.contentEquals(idLegacy)) {
                deviceFound = true
                isLegacy = true
                log.debug("Found legacy device")
            }
        }

        var connectionState: ConnectionState? = null
        if (advertisingFields.containsKey(255)) {
            connectionState =
                advertisingFields[255]
                    ?.let { AdvertisingField.parser.getConnectionState(it) }
            if (connectionState != null && connectionState.isValid) {
                val justinBluetoothDevice = BluetoothDeviceInfo(
                    device,
                    pathLoss,
                    connectionState
                )
                deviceFound = true
                isNearOnly = connectionState.isNearOnly
                log.debug(
                    "New device found: mac=${device.address}, name=${device.name}, rssi=${rssi}, " +
                            "path_loss=${pathLoss}, tx_power=${txPower}, isDigitalKeyReady: ${justinBluetoothDevice.isValid()}, " +
                            "isNearOnly: ${connectionState.isNearOnly}"
                )
            }
        }

        // Near only devices that are not legacy devices are ignored when their path loss is above the threshold
        if (!isLegacy && isNearOnly && pathLoss > pathLossThreshold) {
            log.debug("Near only device detected, ignoring device with path loss $pathLoss dBm")
            return
        }
        if (!deviceFound) return
        if (!scanning.get()) return
        val justinBluetoothDevice = BluetoothDeviceInfo(device, pathLoss, connectionState)
        if (scanning.get() && justinBluetoothDevice.isValid()) {
            foundDevices!!.add(justinBluetoothDevice)
            foundDevices!!.notifyDataSetChanged()
            // Runs the ticker directly on the calling thread, so a strong device can end the scan
            // before the next scheduled tick.
            if (pathLoss < strongPathLoss) {
                log.debug("\u04ff Found a device with a strong path loss ($pathLoss dBm), connect directly")
                tickRunnable.run()
            }
        }
    }

    /**
     * The list and counter are reset and the first tick is posted before scanning is set, and
     * onStartScan comes last, so devices are only delivered once this state is ready.
     */
    fun startScan(ms: Int, callback: ScanCallback3) {
        log.debug("Starting a $ms ms scanning with a threshold of $pathLossThreshold dBm")
        this.scanCallback = callback
        foundDevices?.clear()
        tickCount = 0
        maxTicks = ms / scanPeriodMs
        val handlerTmp = Handler(Looper.getMainLooper())
        handlerTmp.postDelayed(tickRunnable, scanPeriodMs.toLong())
        handler = handlerTmp
        scanning.set(true)
        onStartScan()
    }

    fun abortScan() {
        stopScan()
    }

    /**
     * Clears scanning first, so later reports and ticks do nothing, then stops the subclass,
     * empties the list and cancels any pending tick.
     */
    fun stopScan() {
        scanning.set(false)
        onStopScan()
        foundDevices?.clear()
        handler?.removeCallbacks(tickRunnable)
    }

    open fun failScan() {
        stopScan()
        log.debug("Finished Scanning and calling failure")
        scanCallback?.onError(ErrorCodeException(416))
    }

    /**
     * Each tick ends the scan when the best device is below pathLossThreshold, or when tickCount
     * has reached 10. Otherwise, reaching maxTicks clears the list, so null is reported; failing
     * both, the tick reposts itself. With V2 and 6 ticks, a device at 55 ends tick 1, while one at
     * 62 lasts until tick 6 reports null.
     */
    private val tickRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!scanning.get()) return
            log.debug("Ticker: $tickCount")
            tickCount++
            val bestDevice = foundDevices?.bestDevice

            val tooLongWithoutBestDevice =
                tickCount >= pathLossLimit
            if (bestDevice != null && (bestDevice.pathLoss < (pathLossThreshold) || tooLongWithoutBestDevice)) {
                log.debug("We found some devices so we\u2019re connecting to the one which has better path loss: ${bestDevice.pathLoss}")
            } else if (tickCount >= maxTicks) {
                log.debug("Global timeout reached, no devices found below any path loss")
                foundDevices!!.clear()
            } else {
                handler?.postDelayed(this, scanPeriodMs.toLong())
                return
            }
            onFinished(bestDevice)
        }

        // Reads the count before stopScan empties the list: a non-empty list reports bestDevice
        // and an empty one reports null.
        private fun onFinished(bestDevice: BluetoothDeviceInfo?) {
            log.debug("Finished Scanning and calling success")
            if (scanCallback != null) {
                if (foundDevices != null && foundDevices!!.count > 0) {
                    stopScan()
                    scanCallback!!.onDeviceSelected(bestDevice)
                    return
                }
                stopScan()
                scanCallback!!.onDeviceSelected(null)
            } else {
                stopScan()
            }
        }
    }
}
