package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import errors.ErrorCodeException
import key.DigitalKey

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
        keyService = callback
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
        bleService.i()
    }

    fun publishError(error: ErrorCodeException, disconnect: Boolean, key: DigitalKey? = null) {
        if (disconnect) {
            protocol?.stopSession()
            bleService.disconnect()
        }
        keyService.onFailure(error, key)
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
                handleBroadcast(intent)
            }
        }
        receiver = r
        context.registerReceiverCompat(r, BleProtocolHelper.getGattIntentFilter())
    }
}
