package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import errors.ErrorCodeException
import key.DigitalKey
import params.DigitalKeyRetrieveParams

/**
 * Connects to a lock through [JustinBleService] and runs the hand-shake [machine] on the GATT broadcasts until
 * the version's [protocol] takes over.
 */
abstract class BaseHandshake(
    val context: Context,
    val bleService: JustinBleService,
    private var device: BluetoothDeviceInfo,
) : BleConnection {
    var machine: EventMachine? = null
    val stackLayer = TransitionContext()
    val connectionState = JustinProcessStatus()
    val callbacks: JustinProcessStatus get() = connectionState
    lateinit var keyService: ProcessCallback
    var protocol: BaseBleProcess? = null
    var digitalKey: DigitalKey? = null
    private var receiver: BroadcastReceiver? = null
    private val handler = Handler(Looper.getMainLooper())

    init {
        buildTransitions()
        setupStateMachine()
    }

    abstract fun setupStateMachine()

    abstract fun buildTransitions()

    abstract fun handleBroadcast(intent: Intent)

    override fun connect(device: BluetoothDeviceInfo) {
        this.device = device
    }

    override fun connect(digitalKey: DigitalKey?, attempts: Int, callback: ProcessCallback) {
        keyService = Relay(callback)
        this.digitalKey = digitalKey
        protocol = null
        reset()
        connectionState.isConnected = false
        connectionState.isServicesDiscovered = false
        machine!!.start(true, stackLayer)
        registerReceiver()
        repeat(attempts) {
            if (bleService.connect(device.address)) return
        }
        publishError(ErrorCodeException(407), false, digitalKey)
    }

    override fun close() {
        protocol?.stopSession()
        protocol = null
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        stackLayer.state = ProcessState.IDLE
        bleService.close()
    }

    fun publishError(error: ErrorCodeException, disconnect: Boolean, key: DigitalKey? = null) {
        if (disconnect) bleService.disconnect()
        keyService.onFailure(error, key)
    }

    /** Passes the end of a run on, after the hand-shake and the protocol have stopped listening. */
    private inner class Relay(private val target: ProcessCallback) : ProcessCallback {
        override fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams) =
            target.retrieveDigitalKey(digitalKeyRetrieveParams)

        override fun onUnlockSuccess(opResultReportData: KeyWriteResponse) {
            finish()
            target.onUnlockSuccess(opResultReportData)
        }

        override fun onUnlockFailure(error: ErrorCodeException, key: DigitalKey?) {
            finish()
            target.onUnlockFailure(error, key)
        }

        private fun finish() {
            protocol?.stopSession()
            stackLayer.state = ProcessState.IDLE
        }
    }

    open fun reset() {
        stackLayer.error = null
    }

    private fun registerReceiver() {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == JustinBleService.ACTION_GATT_SERVICES_DISCOVERED) {
                    connectionState.isServicesDiscovered = true
                }
                // once a protocol runs, it sees the disconnection first
                if (protocol != null && intent.action == JustinBleService.ACTION_GATT_DISCONNECTED) {
                    handler.post { handleBroadcast(intent) }
                } else {
                    handleBroadcast(intent)
                }
            }
        }
        receiver = r
        context.registerReceiverCompat(r, BleProtocolHelper.getGattIntentFilter())
    }
}
