/*
 * Runs one key transaction over BLE. startSession stores the digital key, builds a new
 * JustinStack0100 that uses this object as both coordinator and output, clears state, registers a
 * GATT broadcast receiver and enables indications. Incoming ACTION_DATA_AVAILABLE hex strings go
 * to writeStackData, which passes them through the stack and writes the reply bytes to the single
 * GATT service's characteristic. A stack failure, a GATT disconnect or onReady on an active
 * process all end in resetStack. resetStack drops the stack and either sends the key request
 * (errorCode still 400) or fails the process callback with the stored code.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import errors.ErrorCodeException
import key.DigitalKey
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import status.ResultCode
import java.util.UUID

/**
 * Class to manage an entire transaction until completes or fails.
 */
class StackCoordinator(
    context: Context,
    justinBleService: JustinBleService,
    processCallback: ProcessCallback,
    justinProcessStatus: JustinProcessStatus
) : BaseBleProcess(context, justinBleService, justinProcessStatus), StackOutput, CoordinatorCallbacks {
    /**
     * Null before startSession and after resetStack; writeStackData refuses data while it is null.
     */
    private var stack: JustinStack0100? = null
    private val processCallback: ProcessCallback
    private val logger: Logger = LoggerFactory.getLogger(StackCoordinator::class.java)
    /**
     * 400 is read by resetStack as the no-error case that leads to sendRequest; the catch blocks
     * in writeStackData overwrite it with 412 or 413.
     */
    private var errorCode: Int = 400

    /**
     * Constructs the StackCoordinator object.
     *
     * @param context
     * @param justinBleService
     * @param processCallback
     * @param justinProcessStatus
     */
    init {
        this.processCallback = processCallback
    }

    override fun getDigitalKey(): DigitalKey? {
        return digitalKey()
    }

    /**
     * Always throws, so any caller reaching this path gets UnsupportedOperationException.
     */
    override fun rejectRwData(data: ByteArray): Pair<ByteArray, Int> {
        // This library version does not support RW keys.
        throw UnsupportedOperationException("This version only supports non RW keys")
    }

    /**
     * Starts the PDK stack transaction.
     *
     * @param digitalKey the [DigitalKey] used in the transaction.
     */
    override fun startSession(digitalKey: DigitalKey) {
        setDigitalKey(digitalKey)
        setWriting(true)
        // Each session replaces any earlier stack with a new one, discarding its state.
        stack = JustinStack0100(this, this)
        clearState()
        // registerReceiver builds the receiver object only once but registers it with the context
        // on every call.
        registerReceiver()
        enableIndications()
    }

    override fun onReady() {
        super.onReady()
        // Only an active process is reset here; while errorCode is still 400 this leads straight
        // to sendRequest.
        if (processStatus().isActive) {
            resetStack()
        }
    }

    /**
     * Builds the key request with the digital key and reports the decoded response
     * to the process callback.
     */
    fun sendRequest() {
        val txResult = digitalKey()?.txEncodedNonRWData(KeyRequest(RequestParams.defaults()))
        // Requires a digital key to be set; without one txResult is null and the !! throws.
        val encodedRequest: ByteArray = txResult!!.encoded()

        // Decode the response and check its audit result code
        val keyWriteResponse = KeyWriteResponse(encodedRequest)
        val statusCode = ResultCode.fromCode(keyWriteResponse.auditInfo.resultCode)

        // Only ACCEPTED and REJECTED reach onResponse; every other result code is mapped through
        // ErrorMapper and reported as a failure.
        if (statusCode != ResultCode.Result.ACCEPTED && statusCode != ResultCode.Result.REJECTED) {
            processCallback.fail(ErrorMapper.map(keyWriteResponse.auditInfo.resultCode))
            return
        }
        processCallback.onResponse(keyWriteResponse)
    }

    fun setErrorCode(errorCode: Int) {
        this.errorCode = errorCode
    }

    /**
     * Write the BLE data in the stack for processing.
     *
     * @param data
     */
    private fun writeStackData(data: String) {
        try {
            // Both precondition checks throw SspException, so they share the 413 path in the catch
            // blocks below.
            if (null == stack) {
                throw SspException("StackCoordinator error: NO stack initialized")
            } else if (!HexUtils.isHexString(data)) {
                throw SspException("StackCoordinator error: Received non-hex data!")
            }

            // Process the data in hex format by SSP layer.
            val streamToUser = stack!!.process(HexUtils.hexToBytes(data))

            // Write the response in the GATT service.
            val services = service().getGattServices()
            // Exactly one GATT service is required; null, an empty list or several services all
            // throw a plain Exception that ends in code 413.
            if (services != null && services.size == 1) {
                val bleCharacteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
                // The stack's reply becomes the characteristic value before the write request is
                // issued.
                bleCharacteristic.value = streamToUser
                // Finally send the data to the BLE lock.
                if (!service().writeCharacteristic(bleCharacteristic)) {
                    throw SspException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic")
                }
            } else {
                throw Exception("Gatt service not found")
            }
        } catch (ex: SspException) {
            logger.error("Unrecoverable stack error: " + ex.localizedMessage!!)
            // Each failure stores its code before resetting, so resetStack calls
            // processCallback.fail with 413 or 412 instead of sending the request.
            setErrorCode(413)
            resetStack()
        } catch (ex: ProtocolException) {
            logger.error("Unknown stack version identified")
            setErrorCode(412)
            resetStack()
        } catch (th: Exception) {
            // The generic catch comes after the two specific ones; placed earlier it would swallow
            // them and lose the 412 case.
            logger.error("Unknown Bluetooth Low Energy error")
            setErrorCode(413)
            resetStack()
        }
    }

    /**
     * Indications go on a different characteristic of the first service than the one
     * writeStackData writes to; with no services this returns without enabling anything.
     */
    private fun enableIndications() {
        val services = service().getGattServices()
        if (services == null || services.isEmpty()) {
            return
        }
        val bleCharacteristic =
            services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
        service().setCharacteristicIndication(bleCharacteristic, true)
    }

    /**
     * The stack is dropped and state cleared before the outcome is reported, and the connection
     * flags are cleared last. Example: after a ProtocolException errorCode is 412, so
     * fail(ErrorCodeException(412)) runs instead of sendRequest.
     */
    private fun resetStack() {
        stack = null
        clearState()
        if (errorCode == 400) sendRequest() else processCallback.fail(ErrorCodeException(errorCode))
        processStatus().isConnected = false
        processStatus().isReady = false
    }

    /**
     * Registers the GATT receiver if it hasn't been registered already.
     */
    private fun registerReceiver() {
        // The receiver object is created once and reused by later sessions.
        if (null == broadcastReceiver()) {
            setBroadcastReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Any broadcast that arrives while the process is inactive fails with code 407
                    // before its action is examined.
                    if (!processStatus().isActive) {
                        processCallback.fail(ErrorCodeException(407))
                        return
                    }
                    // Intents without an action are ignored.
                    val action = intent.action ?: return
                    when (action) {
                        "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED" -> {
                            logger.debug("ACTION_GATT_CONNECTED received")
                            processStatus().isConnected = true
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")
                            // A disconnect resets with whatever errorCode holds, so a disconnect
                            // with no earlier error still leads to sendRequest.
                            resetStack()
                        }
                        "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" ->
                            logger.debug("Descriptor write received")
                        "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            logger.debug("Data correctly written")
                            setWriting(false)
                        }
                        "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            // A missing extra throws SspException from onReceive itself, outside
                            // the catch blocks in writeStackData.
                            val data: String = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA")
                                ?: throw SspException("StackCoordinator error: Received null data!")
                            logger.debug("Data received")
                            logger.debug("ACTION_DATA_AVAILABLE: $data")
                            writeStackData(data)
                        }
                    }
                }
            })
        }
        // Registration uses the GATT intent filter from BleProtocolHelper and happens even when
        // the receiver already existed.
        context.registerReceiverCompat(broadcastReceiver(), BleProtocolHelper.getGattIntentFilter())
    }
}
