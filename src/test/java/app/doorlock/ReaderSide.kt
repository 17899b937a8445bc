package app.doorlock

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleScanService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.reader.BleReaderStandIn
import java.time.Duration

/**
 * Android's and the door's part around the app: Bluetooth on and allowed, the scan service that the SDK asks for
 * started and stopped as Android does, and the phone held at a reader stand-in until the app hears how it went.
 */
class ReaderSide(private val app: Application) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private var service: ServiceController<BleScanService>? = null
    private var starts = 0

    init {
        adapter.enable()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /** Starts and stops the scan service as the app asked; tells [log] what Android did. */
    fun runServices(log: (String) -> Unit = {}) {
        shadowOf(app).nextStartedService?.let { intent ->
            // a running service gets the new start command, as on Android
            val running = service
            if (running != null) {
                running.withIntent(intent).startCommand(0, ++starts)
            } else {
                service = Robolectric.buildService(BleScanService::class.java, intent).create().startCommand(0, ++starts)
                log("BleScanService started")
            }
        }
        shadowOf(app).nextStoppedService?.let {
            service?.destroy()
            service = null
            log("BleScanService stopped")
        }
    }

    fun isScanning(): Boolean = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()

    fun isServiceRunning(): Boolean = service != null

    /** Holds the phone at [door] (advertising strongly enough for a tap) until the app invokes a method on [dart]. */
    fun holdAt(door: BleReaderStandIn, dart: DartSide, timeoutMs: Long = 10000) {
        val config = MobileKeysApi.getInstance().readerConnectionController.scanConfiguration
        door.acceptConnections(config)
        val before = dart.invoked.size
        val end = System.currentTimeMillis() + timeoutMs
        while (dart.invoked.size == before && System.currentTimeMillis() < end) {
            val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            if (callbacks.isNotEmpty()) door.advertise(config, callbacks, -40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
