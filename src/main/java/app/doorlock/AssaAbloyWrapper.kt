/*
 * Bridges Flutter method-channel calls to the Assa Abloy Mobile Keys SDK for a door lock. Creating
 * the object builds the notification channel and initializes the SDK singleton once. After that,
 * onMethodCall turns each method name into SDK work. The expected order is setup_assaabloy with an
 * invitation id, then setup_assaabloy_finish, then open_assaabloy, with stop_assaabloy undoing the
 * scan side. Outcomes go back to Flutter through channel.invokeMethod as "callbackSuccess" or
 * "callbackFaliure" with an event string. The SDK instance, keySetupHelper,
 * readerConnectionCallback and lockRangeNotifier are shared between the open and stop paths.
 */
package app.doorlock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Serves as the channel's call handler and also as an SDK transaction callback.
 */
class AssaAbloyWrapper(private val context: Context, private val channel: MethodChannel) : MethodChannel.MethodCallHandler, MobileKeysCallback {

    /**
     * Used in this class only as the log tag in logLockInRange, separate from logTag.
     */
    private val channelName: String = "doorlock/assaabloy"
    private val logTag = "AssaAbloySDKWrapper"

    /**
     * Null on devices without Bluetooth, and passed to unlockDoor as is.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()


    /**
     * The same helper instance serves both setup_assaabloy_finish and open_assaabloy.
     */
    val keySetupHelper = KeySetupHelper()

    /**
     * Built during construction, so the notification channel exists and the SDK is initialized
     * before any method call arrives.
     */
    val mobileKeysApi: MobileKeysApi? = createMobileKeysApi()
    /**
     * Set at the start of setup_assaabloy_finish, so it becomes true even if the update that
     * follows fails.
     */
    var setupFinished: Boolean = false

    /**
     * Handed to unlockDoor when opening, and its receiver is unregistered again by stop_assaabloy.
     */
    private val readerConnectionCallback = ReaderConnectionCallback(context)

    /**
     * This one instance is passed to unlockDoor and later removed from the root opening trigger,
     * so the removal in stop_assaabloy targets the same object.
     */
    private val lockRangeNotifier = LockRangeNotifier { inRange ->
        logLockInRange(inRange)
    }

    private fun logLockInRange(inRange: Boolean) {
        Log.d(channelName, "onLockInRange $inRange")
    }
    /**
     * Returns the SDK singleton and initializes it only when it reports it is not yet initialized.
     * A second wrapper in the same process therefore reuses the existing configuration. The
     * notification channel is created on every call; Android ignores a repeat creation with the
     * same id.
     */
    private fun createMobileKeysApi(): MobileKeysApi? {

        // notification channel for the foreground scan service
        val notificationChannel: NotificationChannel =
            NotificationChannel("doorlock_notify", "Running Foreground scan service", NotificationManager.IMPORTANCE_LOW)
        val notificationManager: NotificationManager? = context.getSystemService<NotificationManager>(NotificationManager::class.java)
        notificationManager!!.createNotificationChannel(notificationChannel)


        // Returns the process-wide instance, so the init check below decides whether configuration
        // is applied at all.
        var mobileKeysApi: MobileKeysApi? = MobileKeysApi.getInstance()

        if (mobileKeysApi !== null) {
            // Only initialize if not already initialized
            if (!mobileKeysApi!!.isInitialized) {
                // MTU negotiation is turned off for reader connections.
                val readerConnectionParams = ReaderConnectionParams()
                readerConnectionParams.setNegotiateMtu(false)
                // Scanning uses a tap trigger as its only opening trigger. It allows background
                // scanning and requests dual Bluetooth mode where the device supports it.
                val scanConfiguration = ScanConfiguration.Builder(
                    arrayOf<OpeningTrigger>(TapOpeningTrigger(context)),
                    1
                )
                    .setReaderConnectionParams(readerConnectionParams)
                    .setAllowBackgroundScanning(true)
                    .setBluetoothModeIfSupported(BluetoothMode.DUAL)
                    .build()

                // Application id and description are both the package name, and NFC is not
                // attempted while the screen is off.
                val apiConfiguration = ApiConfiguration.Builder()
                    .setApplicationId(context.packageName)
                    .setApplicationDescription(context.packageName)
                    .setNfcParameters(
                        NfcConfiguration.Builder()
                            .unsafe_setAttemptNfcWithScreenOff(false)
                            .build()
                    )
                    .build()
                Log.d(logTag, "setup_assaabloy: Assa Abloy  sdk not initialized")
                mobileKeysApi!!.initialize(context, apiConfiguration, scanConfiguration)
            }
        }

        // Checked again after initialize, so the success line is logged only when the SDK really
        // reports itself initialized.
        if (mobileKeysApi !== null) {
            if (mobileKeysApi!!.isInitialized) Log.d(logTag, "setup_assaabloy: Assa Abloy sdk initialized");
        }

        return mobileKeysApi;
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names not listed here match no branch and do nothing.
        when (call.method) {
            "setup_assaabloy_finish" -> {
                setupFinished = true;

                // An exception thrown while starting the update, such as from a !! on a null
                // mobileKeys, is only logged, and Flutter gets no callback for it.
                try {
                    Log.w(logTag, "--------------------------------------")
                    Log.w(logTag, "MainChannelAssaAbloy: setup_assaabloy_finish")
                    Log.w(logTag, "--------------------------------------")

                    Log.w(
                        logTag,
                        "MainChannelAssaAbloy: isEndpointSetupComplete: " + mobileKeysApi?.mobileKeys?.isEndpointSetupComplete()
                    )
                    Log.w(logTag, "--------------------------------------")
                    Log.w(
                        logTag,
                        "MainChannelAssaAbloy: listMobileKeys: " + mobileKeysApi?.mobileKeys!!.listMobileKeys()
                    )
                    Log.w(logTag, "--------------------------------------")

                    // endpointUpdate runs asynchronously. On success, finishSetup gets three
                    // outcomes: finishSetup sends SETUP_FINISH, reportSetupErrorCallback sends
                    // SETUP_ERROR, and the trailing lambda sends SETUP_MISSING_KEY. On failure,
                    // reportSetupFailure sends SETUP_ERROR with the error code.
                    mobileKeysApi!!.mobileKeys!!.endpointUpdate(object : MobileKeysCallback {
                        override fun handleMobileKeysTransactionCompleted() {
                            Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionCompleted!");
                            keySetupHelper.finishSetup(
                                mobileKeysApi?.mobileKeys,
                                mobileKeysApi?.readerConnectionController,
                                { finishSetup() },
                                { reportSetupErrorCallback() }) {
                                reportMissingKey()
                            };

                        }

                        override fun handleMobileKeysTransactionFailed(error: MobileKeysException) {
                            Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionFailed");
                            reportSetupFailure(error);
                        }
                    })
                } catch (e: Exception) {
                    Log.e(logTag, "setup_assaabloy_finish: error: " + e.message)
                }
            }
            "stop_assaabloy" -> {
                Log.w(logTag, "--------------------------------------");
                Log.w(logTag, "MainChannelAssaAbloy: stop_assaabloy");
                Log.w(logTag, "--------------------------------------");

                // Safe calls make each step a no-op when the SDK or controller is null. The
                // receiver is still unregistered in that case.
                mobileKeysApi?.readerConnectionController?.stopScanning()
                mobileKeysApi?.readerConnectionController?.scanConfiguration?.rootOpeningTrigger?.remove(lockRangeNotifier)
                readerConnectionCallback.unregisterReceiver()
            }
            "unregister_assaabloy" -> {
                Log.w(logTag, "--------------------------------------");
                Log.w(logTag, "MainChannelAssaAbloy: unregister_assaabloy")
                Log.w(logTag, "--------------------------------------");

                Log.d(logTag, "unregister_assaabloy");
                // Both outcomes are only logged, and nothing is sent to Flutter for unregistering.
                mobileKeysApi?.mobileKeys?.unregisterEndpoint(object : MobileKeysCallback {
                    override fun handleMobileKeysTransactionCompleted() {
                        Log.d(logTag, "setup_assaabloy: handleMobileKeysTransactionCompleted");
                    }

                    override fun handleMobileKeysTransactionFailed(error: MobileKeysException) {
                        Log.w(
                            logTag,
                            "setup_assaabloy: handleMobileKeysTransactionFailed: " + error.errorCode
                        );
                    }
                })
            }
            "setup_assaabloy" -> {
                Log.w(logTag, "--------------------------------------")
                Log.w(logTag, "MainChannelAssaAbloy: setup_assaabloy")
                Log.w(logTag, "--------------------------------------")

                // A missing argument becomes an empty string. Empty and missing ids both get
                // callbackFaliure SETUP_ERROR without contacting the SDK.
                val invitationId = call.argument<String>("invitation_id") ?: ""

                if (invitationId.isEmpty()) {
                    channel.invokeMethod("callbackFaliure", "SETUP_ERROR")
                    return
                }

                // If mobileKeys is null, the safe call skips setup and Flutter receives no
                // callback.
                mobileKeysApi?.mobileKeys?.endpointSetup(
                    object : MobileKeysCallback {
                        override fun handleMobileKeysTransactionCompleted() {
                            channel.invokeMethod("callbackSuccess", "SETUP")
                            Log.d(logTag, "setup_assaabloy: handleMobileKeysTransactionCompleted");
                        }

                        override fun handleMobileKeysTransactionFailed(error: MobileKeysException) {
                            // On failure, the error code is logged to Flutter first, then the
                            // failure event is sent.
                            channel.invokeMethod("LOG_KEY_SETUP", "handleOnError handleMobileKeysTransactionFailed: " + error.errorCode)
                            channel.invokeMethod("callbackFaliure", "SETUP_ERROR")
                            Log.w(logTag, "setup_assaabloy: handleMobileKeysTransactionFailed: " + error.errorCode)
                        }
                    },
                    invitationId,
                    EndpointSetupConfiguration.Builder().build()
                );
            }
            "is_start_sdk" -> {
                Log.w(logTag, "--------------------------------------");
                Log.w(logTag, "MainChannelAssaAbloy: is_start_sdk")
                Log.w(logTag, "--------------------------------------");

                // Only the presence of the arguments matters, not their values.
                val for_setup = call.argument<String>("for_setup")
                val for_scan = call.argument<String>("for_scan")
                var event = ""

                // for_setup wins when both are given, so for_setup="x" with for_scan="y" sends
                // CAN_SETUP. With neither given, the branch returns without any callback.
                if (for_setup !== null) {
                    event = "CAN_SETUP"

                } else if (for_scan != null) {
                    event = "CAN_SCAN"
                } else {
                    return
                }

                channel.invokeMethod("callbackSuccess", event)

            }
            "open_assaabloy" -> {

                Log.w(logTag, "--------------------------------------");
                Log.w(logTag, "MainChannelAssaAbloy: open_assaabloy")
                Log.w(logTag, "--------------------------------------");

                // Only the first listed key is used. With no keys, Flutter gets callbackFaliure
                // SCAN and no scan starts.
                val key = mobileKeysApi?.mobileKeys!!.listMobileKeys().firstOrNull()
                if (key == null) {
                    reportScanFailure()
                    return
                }
                Log.d(logTag, "open_assaabloy: key: " + key);
                channel.invokeMethod("LOG_KEY_SCAN", key.toString())
                channel.invokeMethod("LOG_KEY_SCAN", "cardNumber: " + key.cardNumber)

                // The lock service code UUIDs are logged before and after finishSetup, so Flutter
                // can see how finishSetup changed the scan configuration.
                channel.invokeMethod("LOG_KEY_SCAN", "lockServiceCodeUuids before: " + mobileKeysApi?.readerConnectionController?.scanConfiguration?.lockServiceCodeUuids())
                // The no-op callbacks mean this call reports nothing to Flutter. Only its effect
                // on mobileKeys and the controller matters here.
                keySetupHelper.finishSetup(
                    mobileKeysApi!!.mobileKeys,
                    mobileKeysApi!!.readerConnectionController,
                    { noOpReaderStart() },
                    { noOpReaderStop() },
                    { noOpReaderError() }
                )
                channel.invokeMethod("LOG_KEY_SCAN", "lockServiceCodeUuids after: " + mobileKeysApi?.readerConnectionController?.scanConfiguration?.lockServiceCodeUuids())

                // Scan progress maps to callbackSuccess SCAN_START, then callbackSuccess SCAN or
                // callbackFaliure SCAN.
                keySetupHelper.unlockDoor(
                    mobileKeysApi!!.mobileKeys,
                    readerConnectionCallback,
                    mobileKeysApi!!.readerConnectionController,
                    lockRangeNotifier,
                    bluetoothAdapter,
                    { reportScanStart() },
                    { reportScanSuccess() },
                    { reportScanFailure() }
                );

            }
        }
    }

    /**
     * Every SDK call in this class passes its own anonymous callback, so these class-level
     * handlers only log.
     */
    override fun handleMobileKeysTransactionCompleted() {
        Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionCompleted!");

    }

    override fun handleMobileKeysTransactionFailed(error: MobileKeysException) {
        Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionFailed");
    }

    /**
     * Expects at least one key, since listMobileKeys()[0] throws on an empty list. The key's text
     * is logged to Flutter before SETUP_FINISH is sent.
     */
    private fun finishSetup() {

        val mobileKeys = mobileKeysApi?.mobileKeys
        val mobilekey = mobileKeys!!.listMobileKeys()[0]
        channel.invokeMethod("LOG_KEY_SETUP", mobilekey.toString())
        channel.invokeMethod("callbackSuccess", "SETUP_FINISH")

        Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionCompleted");

    }

    /**
     * A null error is concatenated as text, giving "handleOnError
     * handleMobileKeysTransactionFailed: null". SETUP_ERROR is still sent.
     */
    private fun reportSetupFailure(error: MobileKeysException?) {
        channel.invokeMethod(
            "LOG_KEY_SETUP",
            "handleOnError handleMobileKeysTransactionFailed: " + error?.errorCode
        )
        channel.invokeMethod("callbackFaliure", "SETUP_ERROR")
        Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionFailed: " + error?.errorCode);
    }

    /**
     * Used when finishSetup reports an error after a successful endpoint update, so no SDK error
     * object exists and null is passed.
     */
    private fun reportSetupErrorCallback() {
        Log.d(logTag, "setup_assaabloy_finish: handleMobileKeysTransactionCompleted: error");
        reportSetupFailure(null)
    }

    /**
     * Tells Flutter that unlockDoor has started scanning.
     */
    private fun reportScanStart() {
        channel.invokeMethod("callbackSuccess", "SCAN_START")
    }

    private fun reportScanSuccess() {
        channel.invokeMethod("callbackSuccess", "SCAN");
    }

    /**
     * Shared by the no-key case in open_assaabloy and the failure outcome of unlockDoor, so
     * Flutter cannot tell the two apart.
     */
    private fun reportScanFailure() {
        channel.invokeMethod("callbackFaliure", "SCAN");
    }

    /**
     * Sent through the trailing callback of finishSetup during setup_assaabloy_finish.
     */
    private fun reportMissingKey() {
        channel.invokeMethod("callbackFaliure", "SETUP_MISSING_KEY")
    }

    /**
     * Empty bodies, so the finishSetup call in open_assaabloy sends nothing to Flutter.
     */
    private fun noOpReaderStart() {

    }

    private fun noOpReaderStop() {

    }

    private fun noOpReaderError() {

    }
}
