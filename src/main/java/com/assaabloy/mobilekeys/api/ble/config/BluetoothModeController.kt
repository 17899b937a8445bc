/*
 * Coordinates the Bluetooth central (scanning) and peripheral (advertising/GATT) roles for the
 * configured mode, creating one controller per role and starting, pausing or stopping them as
 * scans, screen state and mode changes are reported. Callers run initialize first and then
 * applyBluetoothMode, because the controllers must exist before anything starts them. In DUAL mode
 * the peripheral role is held back while scanning can serve the tap. It only takes over when a
 * scan stops or the screen turns off and NFC cannot take the tap. Both controllers share one
 * ObjectHolder as their lock, and stopControllers shuts them down, counting the active roles with
 * a semaphore.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.gatt.ConnectionFactory
import com.assaabloy.mobilekeys.api.ble.config.gatt.server.GattServer
import com.assaabloy.mobilekeys.api.ble.connection2.ScanDefaults
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import com.assaabloy.mobilekeys.api.ble.transport.BleSessionFactory
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import com.assaabloy.mobilekeys.api.internal.StatisticsReporter
import com.assaabloy.mobilekeys.api.internal.apdu.SessionApduProcessor
import com.assaabloy.mobilekeys.api.internal.dispatch.LooperExecutor
import com.assaabloy.mobilekeys.common.codec.ActionTask
import com.assaabloy.mobilekeys.common.codec.ScreenHelper
import events.AnalyticsEvent
import java.util.concurrent.Semaphore

class BluetoothModeController(
    private val context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val executor: LooperExecutor,
    private val mobileKeys: MobileKeys
) : ScanStateCallbacks, BluetoothModeNotifier.ModeListener, ScreenOnOffReceiver.ScreenOnOffListener {

    /**
     * Null until a mode with the peripheral flag is created; every use goes through a safe call,
     * so an absent role is skipped.
     */
    private var peripheralController: BleConnectionManager? = null
    private var centralController: BleScanController? = null
    /**
     * Registered only when the configuration reports DUAL, and unregistered by stopControllers.
     */
    private var screenReceiver: ScreenOnOffReceiver? = null
    /**
     * The same instance is handed to both controllers, so they share one ReaderFactory slot.
     */
    private val lock = ObjectHolder()

    /**
     * Each controller gets its own session factory and APDU processor, with the shared statistics
     * reporter.
     */
    private fun createPeripheralController(
        executor: LooperExecutor,
        mobileKeys: MobileKeys
    ): BleConnectionManager {
        return BleConnectionManager(
            executor, GattServer(), BleSessionFactory(),
            SessionApduProcessor(mobileKeys, StatisticsReporter.INSTANCE),
            lock
        )
    }

    private fun createCentralController(
        executor: LooperExecutor,
        mobileKeys: MobileKeys
    ): BleScanController {
        // Passes this controller as the scan-state callback target, so scan events come back to
        // onScanStarted, onScanStopped and the other callbacks here.
        return BleScanController(
            executor, this, ScanDefaults(), ConnectionFactory(), BleSessionFactory(),
            SessionApduProcessor(mobileKeys, StatisticsReporter.INSTANCE),
            lock
        )
    }

    fun initialize() {
        val mode = scanConfiguration.bluetoothMode()
        createControllers(mode)
        startMode(scanConfiguration.bluetoothMode())
    }

    /**
     * Creates controllers without starting them, so creating a mode twice replaces the stored
     * controllers.
     */
    private fun createControllers(bluetoothMode: BluetoothMode) {
        if (bluetoothMode.central) {
            centralController = createCentralController(executor, mobileKeys)
        }
        if (bluetoothMode.peripheral) {
            peripheralController = createPeripheralController(executor, mobileKeys)
            // The screen receiver depends on the configuration's current mode, not on the
            // argument, so calling this with PERIPHERAL after a switch to DUAL still registers it.
            if (scanConfiguration.bluetoothMode() == BluetoothMode.DUAL) {
                screenReceiver = ScreenOnOffReceiver(this, context).apply { register() }
            }
        }
    }

    private fun startMode(bluetoothMode: BluetoothMode) {
        if (bluetoothMode.central) {
            centralController?.setUp(context, scanConfiguration)
        }
        // The peripheral is started here only for PERIPHERAL; in DUAL it waits for onScanStopped
        // or onScreenOff to start it.
        if (bluetoothMode.peripheral && bluetoothMode == BluetoothMode.PERIPHERAL) {
            peripheralController?.start(context, scanConfiguration)
        }
    }

    /**
     * A mode with the central flag only starts scanning; otherwise the peripheral begins its async
     * attempt. Passing false keeps the current listener, as startPeripheralIfNeeded does.
     */
    fun applyBluetoothMode(bluetoothMode: BluetoothMode, registerListener: Boolean) {
        if (scanConfiguration is ScanConfigurationImpl && registerListener) {
            (scanConfiguration as ScanConfigurationImpl).listener = this
        }
        if (bluetoothMode.central) {
            centralController?.startScanning()
        } else {
            peripheralController?.startAsync()
        }
    }

    override fun onStopped() {
        // the scan configuration changed: scanning restarts with it
        if (scanConfiguration.bluetoothMode().central) {
            centralController?.stop()
            centralController?.setUp(context, scanConfiguration)
            centralController?.startScanning()
        }
        // In DUAL the peripheral is only paused, so it can resume later without being rebuilt; in
        // other peripheral modes it is stopped.
        if (scanConfiguration.bluetoothMode().peripheral && peripheralController != null) {
            if (scanConfiguration.bluetoothMode() == BluetoothMode.DUAL) {
                peripheralController?.pause()
                return
            }
            peripheralController?.stop()
        }
    }

    /**
     * CENTRAL to DUAL adds the peripheral role and DUAL to CENTRAL drops it, leaving the central
     * controller running. Any other change tears down the old mode and rebuilds from the
     * configuration.
     */
    override fun onModeChanged(old: BluetoothMode, new: BluetoothMode) {
        if (old == new) return

        if (old == BluetoothMode.CENTRAL && new == BluetoothMode.DUAL) {
            createControllers(BluetoothMode.PERIPHERAL)
            // Posted to the executor so the peripheral starts after this callback returns, and
            // only if startPeripheralIfNeeded's conditions hold.
            executor.post { startPeripheralIfNeeded(this) }
            return
        }
        if (old == BluetoothMode.DUAL && new == BluetoothMode.CENTRAL) {
            // Passing false keeps this object as the configuration listener, so later mode changes
            // still arrive.
            stopControllers(this, BluetoothMode.PERIPHERAL, false)
            return
        }

        // This stop also clears the listener, and applyBluetoothMode(…, true) sets it again after
        // initialize has recreated the controllers.
        stopControllers(this, old)
        initialize()
        applyBluetoothMode(scanConfiguration.bluetoothMode(), true)
    }

    override fun onScanStarted() {
        // No action required
    }

    override fun onScanStopped() {
        // Acts only in DUAL when the peripheral reports no tap available. A null peripheral gives
        // null, which is not false, so nothing happens.
        if (scanConfiguration.bluetoothMode() == BluetoothMode.DUAL && peripheralController?.isTapAvailable() == false) {
            if (NfcSupportHelper.isNfcHceEnabled(context)) {
                val shouldAttemptNfc = MobileKeysApi.getInstance().readerConnectionController.nfcParameters.attemptNfcPredicate().attemptNfc()
                if (shouldAttemptNfc) {
                    // If NFC is to be attempted and can run now, either because screen-off NFC is
                    // allowed or the screen is interactive, the peripheral is left alone so NFC
                    // serves the tap.
                    val isScreenBased = MobileKeysApi.getInstance().readerConnectionController.nfcParameters.attemptNfcWithScreenOff() || ScreenHelper.isScreenInteractive(context)
                    if (isScreenBased) {
                        return
                    }
                }
            }
            // start runs once; startAsync is skipped while an attempt is already in progress.
            if (peripheralController?.isStarted() != true) {
                peripheralController?.start(context, scanConfiguration)
            }
            if (peripheralController?.isAttempting() == false) {
                peripheralController?.startAsync()
            }
        }
    }

    override fun onScanPaused() {
        // No action required
    }

    override fun onScanResumed() {
        // Scanning resumed and a tap is available, so the DUAL peripheral is paused to leave the
        // tap to the central role.
        if (scanConfiguration.bluetoothMode() == BluetoothMode.DUAL && peripheralController?.isTapAvailable() == true) {
            peripheralController?.pause()
        }
    }

    /**
     * Needs DUAL, both controllers, no tap available on the peripheral and NFC HCE enabled before
     * anything changes.
     */
    override fun onScreenOff() {
        if (scanConfiguration.bluetoothMode() == BluetoothMode.DUAL && peripheralController != null && centralController != null
                && peripheralController?.isTapAvailable() == false && NfcSupportHelper.isNfcHceEnabled(context)) {
            val shouldAttemptNfc = MobileKeysApi.getInstance().readerConnectionController.nfcParameters.attemptNfcPredicate().attemptNfc()
            // NFC is not attempted while the screen is off, so the peripheral role takes over
            if (shouldAttemptNfc && !MobileKeysApi.getInstance().readerConnectionController.nfcParameters.attemptNfcWithScreenOff()) {
                // Without a central controller that can scan, the peripheral is not started.
                if (centralController?.canScan() != true) return
                if (peripheralController?.isStarted() != true) {
                    peripheralController?.start(context, scanConfiguration)
                }
                if (peripheralController?.isAttempting() == false) {
                    peripheralController?.startAsync()
                }
            }
        }
    }

    override fun onScreenOn() {
        if (scanConfiguration.bluetoothMode() == BluetoothMode.DUAL && peripheralController != null && NfcSupportHelper.isNfcHceEnabled(context)) {
            val shouldAttemptNfc = MobileKeysApi.getInstance().readerConnectionController.nfcParameters.attemptNfcPredicate().attemptNfc()
            // With the screen on and NFC to be attempted, the peripheral is paused so NFC handles
            // the tap.
            if (shouldAttemptNfc) {
                peripheralController?.pause()
            }
        }
    }

    companion object {
        /**
         * Runs only when NFC HCE is disabled, Bluetooth LE is enabled and the central controller
         * can scan. It starts and applies the PERIPHERAL mode without re-registering the listener.
         */
        private fun startPeripheralIfNeeded(bluetoothModeController: BluetoothModeController) {
            if (!NfcSupportHelper.isNfcHceEnabled(bluetoothModeController.context)
                    && BleSupportHelper.isBleEnabled(bluetoothModeController.context)
                    && bluetoothModeController.centralController?.canScan() == true) {
                val mode = BluetoothMode.PERIPHERAL
                bluetoothModeController.startMode(mode)
                bluetoothModeController.applyBluetoothMode(mode, false)
            }
        }

        /**
         * The default mode is read from the configuration at call time. The screen receiver is
         * unregistered even when only one role is being stopped.
         */
        @JvmStatic
        @JvmOverloads
        fun stopControllers(
            bluetoothModeController: BluetoothModeController,
            bluetoothMode: BluetoothMode = bluetoothModeController.scanConfiguration.bluetoothMode(),
            unregisterListener: Boolean = true,
            analyticsEvent: AnalyticsEvent? = null
        ) {
            bluetoothModeController.screenReceiver?.unRegister()
            if (unregisterListener && bluetoothModeController.scanConfiguration is ScanConfigurationImpl) {
                (bluetoothModeController.scanConfiguration as ScanConfigurationImpl).listener = null
            }
            // One permit per active role; each stopping controller releases its permit when done
            val booleans = listOf(bluetoothMode.peripheral, bluetoothMode.central)
            // For example, a mode with both flags gives 2 permits, and each existing controller's
            // acquire takes one, down to 0. A role whose controller is null never acquires, so its
            // permit stays available.
            val integer = booleans.count { it }
            val semaphore = Semaphore(integer)
            val central = bluetoothModeController.centralController
            if (bluetoothMode.central && central != null) {
                semaphore.acquire()
                central.stop(ReleaseSemaphoreTask(semaphore))
            }
            val peripheral = bluetoothModeController.peripheralController
            // The peripheral is not stopped here; its permit comes back through the callback set
            // on it.
            if (bluetoothMode.peripheral && peripheral != null) {
                semaphore.acquire()
                peripheral.setCallback(ReleaseSemaphoreCallback(semaphore))
            }
            // Only with an analytics event is the semaphore and its permit count handed to
            // AcquireThenRunTask through ActionTask.
            if (analyticsEvent != null) {
                ActionTask(AcquireThenRunTask(semaphore, integer, bluetoothModeController, analyticsEvent)).execute(*arrayOf<Unit>())
            }
        }
    }

    /**
     * A mutable holder, so a ReaderFactory set through one controller is seen by the other.
     */
    data class ObjectHolder(var value: ReaderFactory? = null)
}
