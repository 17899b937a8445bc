/*
 * Runs one unlock attempt against a nearby lock over Bluetooth Low Energy: bind the BLE service,
 * scan for a matching device, connect, hand over a digital key, and report the outcome on the main
 * thread. startUnlocking sets the shared running flag and arms a timeout, the scan callback leads
 * to connectToDevice, and the connector's callbacks end in handleUnlockSuccess or reportFailure.
 * Both of those end paths call cleanup, which clears the running flag, unbinds the service, stops
 * the scan and removes pending handler work, so anything arriving late is dropped. The running
 * flag lives in FeatureToggles under StateKey.BLE, so it is shared beyond this instance.
 */
package app.ble

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import callback.KeyCallback
import callback.ProgressCallbacks
import callback.ResultCallbacks
import callback.UnlockCallbacks
import params.DigitalKeyRetrieveParams
import params.OperatingMode
import params.ProtocolVersion
import params.UnlockingParams
import errors.ErrorCodeException
import key.DigitalKey
import org.slf4j.LoggerFactory as LoggerFactory2

/**
 * Constructing an instance clears the shared running flag and starts binding the service. It then
 * throws whatever exception the permission check returns.
 */
abstract class BleUnlocker(private val context: Context) {

    private var connection: BleConnection? = null
    private var handler: Handler? = null
    private var bleService: JustinBleService? = null
    private var callbacks: UnlockCallbacks? = null
    private var keyCallback: KeyCallback? = null
    /**
     * True while a bind request is pending. It stops bindBleService from issuing a second bind
     * before onServiceConnected or onServiceDisconnected resets it.
     */
    private var binding = false
    private var scanner: BleScanner2? = null
    /**
     * Counts down from maxRetries on each connect failure that still has a key. With 3, failures
     * leave 2 and then 1, which both retry, and the third failure reaches 0 and reports, so there
     * are at most three connect attempts.
     */
    private var numberOfRetries = 0
    private val maxRetries = 3
    private val connectAttempts = 3
    private val timeoutMillis = 10_000

    private val precheck = PermissionChecker(context)
    private val logger = LoggerFactory2.getLogger(BleUnlocker::class.java)

    private var defaultParams = UnlockingParams.Builder()
        .operatingMode(OperatingMode.STANDARD_MODE)
        .protocolVersion(ProtocolVersion.V1)
        .build()

    /**
     * Fills bleService once binding completes. connectToDevice fails with 500 if it is still null
     * by the time a device is found.
     */
    private val serviceConnection = object: ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bleService = (service as JustinBleService.LocalBinder).getService()
            if (bleService?.initialize() == false) {
                logger.error("Unable to initialize Bluetooth")
            }
            binding = false
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bleService = null
            binding = false
        }
    }

    init {
        setRunning(false)
        bindBleService()

        precheck.checkPermissions()?.let {
            throw it
        }
    }

    /**
     * Reads the same flag setRunning writes, so a true result means an unlock operation is in
     * progress.
     */
    fun isBleEnabled(): Boolean {
        return FeatureToggles.isStateEnabled(StateKey.BLE)
    }

    fun startUnlocking(keyCallback: KeyCallback,
                       callbacks: UnlockCallbacks,
                       unlockingParams: UnlockingParams) {
        bindBleService()

        logger.debug("\u04ff Starting access point unlocking...")
        ElapsedTimer.markStart()

        // A true flag means another operation holds the lock. It is rejected with 401, and
        // reportFailure skips cleanup for that code so the running operation is not torn down.
        if (isBleEnabled()) {
            return reportFailure(ErrorCodeException(401))
        }

        // Bind service
        val bleServiceIntent = Intent(context, JustinBleService::class.java)
        context.bindService(bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        // set callbacks
        this.callbacks = callbacks
        this.keyCallback = keyCallback

        // Callbacks, the timeout and failure reports are posted here so they reach the caller on
        // the main thread.
        handler = Handler(context.mainLooper)

        synchronized(this) {
            setRunning(true)

            // Check preconditions before starting
            precheck.checkAvailability()?.let {
                return reportFailure(it)
            }?: run {
                // Start fire to timeout the operation
                handler!!.postDelayed({
                    logger.debug("Fired timeout of $timeoutMillis")
                    reportFailure(ErrorCodeException(410))
                }, timeoutMillis.toLong())

                numberOfRetries = maxRetries

                try {
                    startScan(unlockingParams)
                } catch (e: ErrorCodeException) {
                    reportFailure(e)
                } catch (e: Exception) {
                    // Any exception other than ErrorCodeException is reported as the generic code
                    // 400.
                    reportFailure(ErrorCodeException(400))
                }
            }
        }
    }

    private fun startScan(unlockingParams: UnlockingParams) {
        logger.debug("====== STARTING Bluetooth Low Energy SCANNING ======")

        val willScan = LeScanner(context)
        // The scanner gets the same 10,000 ms limit. It reports a timeout by calling onDeviceFound
        // with null.
        willScan.startScan(unlockingParams.scanFilter, timeoutMillis, object : ScanCallback3 {
            override fun onDeviceFound(device: BleDeviceInfo?) {
                if (device != null) {
                    logger.debug(String.format("Success called with device: %s - Address: %s - Path Loss: %s",
                        device.name, device.address, device.pathLoss))
                    onPreDeviceFound()

                    connectToDevice(context, device, null, unlockingParams)
                } else {
                    logger.debug("Timeout reached with no devices found")
                    reportFailure(ErrorCodeException(410))
                }
            }

            override fun onError(justinException: ErrorCodeException) {
                reportFailure(justinException)
            }
        })

        // Kept so cleanup can stop the scan.
        scanner = willScan
    }

    private fun bindBleService() {
        synchronized(this) {
            if (bleService == null && !binding) {
                binding = true

                val bleServiceIntent = Intent(context, JustinBleService::class.java)
                context.bindService(bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    private fun setRunning(running: Boolean) {
        FeatureToggles.setEnabled(StateKey.BLE, running)
    }

    /**
     * Does nothing once the operation has finished, for example after the timeout fired. Only
     * callbacks that implement ProgressCallbacks are told that a device was found.
     */
    private fun onPreDeviceFound() {
        if (!isBleEnabled()) {
            return
        }
        logger.info("\u04ff Pre device Found: ${ElapsedTimer.getElapsedSeconds()} sec")
        handler?.post {
            logger.info("\u04ff Device Found: ${ElapsedTimer.getElapsedSeconds()} sec")
            if (callbacks is ProgressCallbacks) {
                (callbacks as ProgressCallbacks).onDeviceFound()
            }
        }
    }

    /**
     * The error is delivered before cleanup; the finally block ensures cleanup still runs if
     * onError throws. Cleanup runs inside the posted block because cancelPendingTasks would
     * otherwise remove this very post.
     */
    private fun reportFailure(error: ErrorCodeException) {
        logger.error(error.localizedMessage!!)
        handler?.post {
            try {
                callbacks?.onError(error)
            } finally {
                // 401 means another operation is running; leave it untouched
                if (error.code != 401) {
                    cleanup()
                    connection?.let { it.close() }
                }
            }
        }
    }

    /**
     * A success arriving after a failure or timeout has cleared the running flag is ignored.
     * Cleanup runs before the post, so the timeout is cancelled without removing the success
     * notification.
     */
    private fun handleUnlockSuccess(data: KeyWriteResponse) {
        if (!isBleEnabled()) {
            return
        }
        cleanup()
        handler?.post {
            if (callbacks is ResultCallbacks) {
                (callbacks as ResultCallbacks).onSuccess(data.auditInfo)
            }
            callbacks = null
        }
    }

    private fun cleanup() {
        logger.debug("finishExecutionTasks")
        logger.info("\u04ff Elapsed time: ${ElapsedTimer.getElapsedSeconds()} sec")
        bleService?.close()
        // Unbinding a service that is not bound throws, so the failure is swallowed here.
        kotlin.runCatching {
            context.unbindService(serviceConnection)
        }
        setRunning(false)
        cancelPendingTasks()
        scanner?.stopScan()
    }

    private fun cancelPendingTasks() {
        handler?.removeCallbacksAndMessages(null)
    }

    private fun connectToDevice(
        context: Context,
        device: BleDeviceInfo,
        digitalKey: DigitalKey?,
        unlockingParams: UnlockingParams
    ) {
        if (!isBleEnabled()) {
            logger.debug("Executed executeConnectDevice when Running = false")
            return
        }

        logger.debug("\u04ff Connecting to ${device.address}...")
        logger.info("\u04ff Scanning finished, connecting...")

        // The service must already be bound. Without it the attempt ends with 500.
        bleService?.also {
            val connector = ConnectorFactory.getConnector(context, it, device)
            connector.connect(digitalKey, connectAttempts, object : ProcessCallback {
                override fun retrieveDigitalKey(
                    digitalKeyRetrieveParams: DigitalKeyRetrieveParams
                ): DigitalKey? {
                    // On a retry, the key from the failed attempt is reused, so the caller's key
                    // callback is asked only once.
                    if (digitalKey != null) {
                        logger.debug("Retrying with digital key: ${digitalKey.id}")
                        return digitalKey
                    }

                    // Retrieve digital key
                    val retrievedDigitalKey = kotlin.runCatching {
                        keyCallback?.retrieveDigitalKey(digitalKeyRetrieveParams)
                    }.getOrNull()
                    if (retrievedDigitalKey == null || !retrievedDigitalKey.isValid()) {
                        logger.error("Provided key is not valid")
                        reportFailure(ErrorCodeException(402))
                        return null
                    }

                    TlvCodec.encode(retrievedDigitalKey, unlockingParams.retrieveParams)

                    return retrievedDigitalKey
                }

                override fun onUnlockSuccess(opResultReportData: KeyWriteResponse) {
                    logger.debug("Success startUnlocking with numberOfRetries: ${maxRetries - numberOfRetries}")

                    handleUnlockSuccess(opResultReportData)
                }

                override fun onUnlockFailure(error: ErrorCodeException, key: DigitalKey?) {
                    logger.debug("Error startUnlocking onFailure numberOfRetries: ${maxRetries - numberOfRetries}")
                    // A failure with no key happened before a key was handed over, so it is
                    // reported at once without a retry.
                    if (key == null) {
                        reportFailure(error)
                        return
                    }
                    numberOfRetries -= 1

                    // Set to null so cleanup does not stop the scan that already finished once
                    // retries begin.
                    scanner = null
                    if (numberOfRetries > 0) {
                        logger.warn("Retrying connection with previous device...")
                        connectToDevice(context, device, key, unlockingParams)
                    } else {
                        reportFailure(error)
                    }
                }
            })
            // Stored so reportFailure can close the connection.
            connection = connector
        } ?: run {
            reportFailure(ErrorCodeException(500))
        }
    }
}
