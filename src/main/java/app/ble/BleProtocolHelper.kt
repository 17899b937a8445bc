/*
 * Maps a device's Bluetooth protocol version string to the process object that drives it, and
 * builds the intent filter for the GATT broadcasts those processes exchange. isSupportedVersion
 * and createProtocol accept the same two versions, so a caller can check support before creating a
 * process.
 */
package app.ble

import android.content.Context
import android.content.IntentFilter
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import org.slf4j.LoggerFactory as LoggerFactory2

object BleProtocolHelper {
    private val log = LoggerFactory2.getLogger(BleProtocolHelper::class.java)

    /**
     * Bluetooth protocol versions for which a process can be created.
     */
    private val SUPPORTED_VERSIONS = arrayOf("0100", "0200")
    /**
     * Returns a new filter on each call holding all six GATT actions (connected, disconnected,
     * services discovered, descriptor written, data available, write finished), so one receiver
     * registered with it hears all of them.
     */
    fun getGattIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR")
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED")
        return intentFilter
    }

    /**
     * Matches exactly: "0100" gives a DigitalKeyWriter and "0200" gives a StackCoordinator, both
     * built from the same four arguments; any other string returns null, so callers must handle
     * having no process.
     */
    fun createProtocol(
        version: String,
        context: Context,
        justinBleService: JustinBleService,
        processCallback: ProcessCallback,
        justinProcessStatus: JustinProcessStatus
    ): BaseBleProcess? {
        var bleProcess: BaseBleProcess? = null
        if (version == "0100") {
            log.debug("Acme Bluetooth version " + "0100")
            bleProcess = DigitalKeyWriter(
                context,
                justinBleService,
                processCallback,
                justinProcessStatus
            )
        } else if (version == "0200") {
            log.debug("Acme Bluetooth version " + "0200")
            bleProcess = StackCoordinator(
                context,
                justinBleService,
                processCallback,
                justinProcessStatus
            )
        } else {
            // Unsupported version of Bluetooth, no process defined
        }
        return bleProcess
    }


    /**
     * Returns true on the first case-insensitive match in SUPPORTED_VERSIONS; an empty string or
     * any other value gives false.
     */
    fun isSupportedVersion(deviceVersion: String): Boolean {
        for (e: String in SUPPORTED_VERSIONS) {
            if(e.equals(deviceVersion, true)){
                return true
            }
        }
        return false
    }
}
