package com.assaabloy.mobilekeys.api.ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice
import com.assaabloy.mobilekeys.api.ble.transport.BleConnection
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.filelogger.Log4keysFactory
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import java.util.UUID

/**
 * The GATT client side of a reader session: connects to the reader, finds its data characteristic in the
 * reader service of a lock service code, turns notifications on, and then passes what the reader notifies
 * to the session and writes what the session has to send, one write at a time.
 */
abstract class BaseGattConnection(
    private val context: Context,
    private val taskScheduler: TaskScheduler,
    private val uuidPairs: Map<Int, UuidPair>,
    private val eventListener: BleEventListener,
    private val deviceContext: BleDeviceContext,
    private val mode: BleDeviceContext.ConnectionMode
) {
    private val callback = GattCallbackLogger(this, taskScheduler)
    private var gatt: BluetoothGatt? = null
    private var peripheral: PeripheralDevice? = null
    private var session: BleConnection? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var writing = false
    private var state = SessionState.CLOSED

    fun appContext(): Context = context

    fun connectionSettings(): BleDeviceContext = deviceContext

    fun setSessionState(state: SessionState) {
        this.state = state
        eventListener.onSessionStateChanged(state)
    }

    /** The session of the current connection. */
    fun connect(): BleConnection? = session

    abstract fun connectGatt(device: BluetoothDevice, callback: GattCallbackLogger): BluetoothGatt?

    open fun requestMtu(gatt: BluetoothGatt): Boolean = false

    abstract fun requestConnectionPriority(gatt: BluetoothGatt, connectionPriority: Int)

    abstract fun setMtu(mtu: Int)

    open fun isBondRequired(gatt: BluetoothGatt): Boolean = false

    /** Starts connecting to [reader] for [session]; false when a connection is held or can't start. */
    fun connect(reader: PeripheralDevice, session: BleConnection): Boolean {
        if (gatt != null) {
            return false
        }
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter ?: return false
        peripheral = reader
        this.session = session
        setSessionState(SessionState.CONNECTING)
        gatt = connectGatt(adapter.getRemoteDevice(reader.address()), callback)
        if (gatt == null) {
            clear()
            return false
        }
        return true
    }

    fun isConnected(): Boolean = gatt != null

    fun peripheral(): PeripheralDevice? = peripheral

    /** Ends the session and drops the link; the listener hears of it as a disconnection. */
    fun endTransfer() {
        session?.disconnect()
        val current = gatt ?: return
        setSessionState(SessionState.DISCONNECTING)
        current.disconnect()
    }

    /** Drops the link at once; the listener hears nothing more of it. */
    fun disconnect() {
        val current = gatt ?: return
        session?.disconnect()
        current.disconnect()
        current.close()
        clear()
        setSessionState(SessionState.CLOSED)
    }

    internal fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (gatt !== this.gatt) {
            return
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            if (!eventListener.onConnected(peripheral!!, status)) {
                disconnect()
                return
            }
            requestConnectionPriority(gatt, mode.priority())
            if (!requestMtu(gatt)) {
                discoverServices(gatt)
            }
            return
        }
        val linked = state == SessionState.TRANSFERRING || state == SessionState.DISCONNECTING
        val failedState = state
        val device = peripheral
        session?.disconnect()
        gatt.close()
        clear()
        setSessionState(SessionState.CLOSED)
        if (linked) {
            eventListener.onDisconnected(device, failedState)
        } else {
            eventListener.onConnectionFailed(device, failedState)
        }
    }

    internal fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (gatt !== this.gatt) {
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            setMtu(mtu)
        }
        discoverServices(gatt)
    }

    internal fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (gatt !== this.gatt) {
            return
        }
        val found = uuidPairs.values.firstNotNullOfOrNull { gatt.getService(it.readerServiceUuid) }
            ?.getCharacteristic(DATA_CHARACTERISTIC_UUID)
        val descriptor = found?.getDescriptor(CCCD_UUID)
        if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
            fail(gatt)
            return
        }
        characteristic = found
        setSessionState(SessionState.ENABLING_NOTIFICATIONS)
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        if (!gatt.setCharacteristicNotification(found, true) || !gatt.writeDescriptor(descriptor)) {
            fail(gatt)
        }
    }

    internal fun onDescriptorWrite(gatt: BluetoothGatt, status: Int) {
        if (gatt !== this.gatt || state != SessionState.ENABLING_NOTIFICATIONS) {
            return
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(gatt)
            return
        }
        setSessionState(SessionState.TRANSFERRING)
        try {
            session?.connect()
        } catch (e: BluetoothException) {
            // the secure element could not open the reader session
            fail(gatt)
            return
        }
        sendNext(gatt)
    }

    internal fun onCharacteristicChanged(gatt: BluetoothGatt, changed: BluetoothGattCharacteristic, value: ByteArray) {
        if (gatt !== this.gatt || changed.uuid != DATA_CHARACTERISTIC_UUID) {
            return
        }
        session?.writeValue(value)
        sendNext(gatt)
    }

    internal fun onCharacteristicWrite(gatt: BluetoothGatt, status: Int) {
        if (gatt !== this.gatt) {
            return
        }
        writing = false
        if (status != BluetoothGatt.GATT_SUCCESS) {
            endTransfer()
            return
        }
        sendNext(gatt)
    }

    private fun discoverServices(gatt: BluetoothGatt) {
        setSessionState(SessionState.DISCOVERING_SERVICES)
        if (!gatt.discoverServices()) {
            fail(gatt)
        }
    }

    /** Writes the session's next frame unless a write is under way. */
    private fun sendNext(gatt: BluetoothGatt) {
        val target = characteristic
        if (writing || target == null || gatt !== this.gatt) {
            return
        }
        val frame = session?.readValue() ?: return
        writing = true
        @Suppress("DEPRECATION")
        target.value = frame
        target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        @Suppress("DEPRECATION")
        if (!gatt.writeCharacteristic(target)) {
            writing = false
            logger.warn("Write of {} bytes refused", frame.size)
            endTransfer()
        }
    }

    /** Setting the link up failed at the current step. */
    private fun fail(gatt: BluetoothGatt) {
        val failedState = state
        val device = peripheral
        session?.disconnect()
        gatt.disconnect()
        gatt.close()
        clear()
        setSessionState(SessionState.CLOSED)
        eventListener.onConnectionFailed(device, failedState)
    }

    private fun clear() {
        gatt = null
        peripheral = null
        session = null
        characteristic = null
        writing = false
    }

    companion object {
        /** The reader service's one characteristic: the phone writes frames to it, the reader notifies frames. */
        @JvmField
        val DATA_CHARACTERISTIC_UUID: UUID = UUID.fromString("d2f0a6c6-3b1e-4c8a-9e57-4b1d00000001")

        @JvmField
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private val logger = Log4keysFactory.getLogger(BaseGattConnection::class.java)
    }
}
