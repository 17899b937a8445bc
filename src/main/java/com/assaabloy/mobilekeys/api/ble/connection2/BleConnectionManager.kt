/*
 * Runs a repeating Bluetooth status check on a TaskScheduler and turns Bluetooth on/off events
 * into rescheduling or cancelling of that check. Subclasses supply the actual scan start/stop
 * hooks. resetState posts StatusCheckTask immediately unless the manager is suspended. Each run
 * either reports a start to the ScanResultListener or posts itself again: after 10 seconds when
 * permission is missing, after 1 second otherwise. ErrorHandlerTask stops the subclass, clears the
 * running flag and reports onStop. Log text comes from string decoders in the companion and in two
 * private objects, which look up helper methods by reflection and keep them in
 * ReflectionCache.methodCache under fixed integer keys.
 */
package com.assaabloy.mobilekeys.api.ble.connection2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState2
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as ShiftDecodeState
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as XorDecodeState

import java.lang.reflect.Method

/**
 * Both scheduled tasks are inner classes tied to this instance, so each manager cancels only its
 * own work. The state receiver is created eagerly but only listens between registerReceiver and
 * pause or stop.
 */
abstract class BleConnectionManager(
    @JvmField protected val context: Context,
    @JvmField val scanner: TaskScheduler,
    private val callbacks: ScanResultListener,
    @JvmField val settings: ScanConfig
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener, ScanStateCallbacks {

    /**
     * Written only through the companion's setRunning and read through dispatch. StatusCheckTask
     * sets it from isActive, and ErrorHandlerTask clears it.
     */
    private var running: Boolean = false
    /**
     * While true, resetState logs and returns without posting a status check, so no check chain
     * starts.
     */
    private var suspended: Boolean = false
    /**
     * A single instance is kept so that scanner.cancel in unscheduleTasks matches the exact
     * Runnable handed to postDelayed.
     */
    private val statusTask: Runnable = StatusCheckTask(0.toByte())
    private val errorTask: Runnable = ErrorHandlerTask(0.toByte())
    /**
     * Passes this manager as the listener, so Bluetooth state changes arrive at onBluetoothEnabled
     * and onBluetoothDisabled.
     */
    private val stateReceiver: BluetoothStateChangeReceiver = BluetoothStateChangeReceiver(this, context)

    /**
     * Cancels any pending check first, so a reset never leaves two check chains running, and then
     * restarts the chain at once unless suspended.
     */
    fun resetState() {
        unscheduleTasks()
        if (suspended) {
            val out = arrayOfNulls<Any>(1)
            decode(false, (ViewConfiguration.getTapTimeout() shr 16) + 232,
                30 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                (ViewConfiguration.getWindowTouchSlop() shr 8) + 42,
                "", out)
            log.warn((out[0] as String).intern())
            return
        }
        // A zero delay runs the check as soon as the scheduler picks it up.
        postDelayed(0L)
    }

    fun setSuspended(value: Boolean) {
        suspended = value
    }

    /**
     * Forwards a scan result straight to the listener given at construction; nothing is buffered
     * or filtered here.
     */
    fun setCallback(result: PooledScanResult) {
        callbacks.onResult(result)
    }

    /**
     * Both tasks are cleared: the status task through cancel and the error task through remove.
     */
    fun unscheduleTasks() {
        scanner.cancel(statusTask)
        scanner.remove(errorTask)
    }

    /**
     * Uses the same one-second delay that StatusCheckTask uses for its normal retry.
     */
    fun scheduleCheck() {
        postDelayed(1000L)
    }

    fun isRunning(): Boolean {
        return running
    }

    fun registerReceiver() {
        stateReceiver.register()
    }

    /**
     * Every status check, including retries from inside StatusCheckTask, is posted through here.
     */
    fun postDelayed(delay: Long) {
        scanner.postDelayed(statusTask, delay)
    }

    /**
     * The subclass pause hook runs before the receiver is unregistered, and onStopInternal runs
     * last. Overriding classes should keep that order.
     */
    open fun pause() {
        onPause()
        stateReceiver.unRegister()
        onStopInternal()
    }

    abstract override fun onScanStarted()

    abstract override fun onScanPaused()

    /**
     * Same shape as pause, but it calls onStopScanning instead of onPause. Both leave the receiver
     * unregistered, so registerReceiver must be called again before Bluetooth events are seen.
     */
    fun stop() {
        onStopScanning()
        stateReceiver.unRegister()
        onStopInternal()
    }

    fun isSuspended(): Boolean {
        return suspended
    }

    /**
     * The two constants add to 0 (416480765 + -416480765), which dispatch routes to bleEnabledOf.
     * The result is BleSupportHelper.isBleEnabled for this manager's context. The identity hash is
     * only the salt and does not change the selector.
     */
    fun isBleSupported(): Boolean {
        return dispatch(arrayOf<Any?>(this), 416480765, -416480765, System.identityHashCode(this)) as Boolean
    }

    abstract fun onStopInternal(): Boolean

    /**
     * Cancelling both tasks stops the status chain. It is restarted only by onBluetoothEnabled,
     * resetState or scheduleCheck.
     */
    override fun onBluetoothDisabled() {
        val out = arrayOfNulls<Any>(1)
        decode(false, AndroidCharacter.getMirror('0').code + 190,
            (ViewConfiguration.getEdgeSlop() shr 16) + 8,
            18 - (ViewConfiguration.getWindowTouchSlop() shr 8),
            "", out)
        log.info((out[0] as String).intern())
        unscheduleTasks()
    }

    override fun onBluetoothEnabled() {
        val offset = 237 - Color.argb(0, 0, 0, 0)
        val scrollFriction = ViewConfiguration.getScrollFriction()
        // Turns the float into its sign (1, 0 or -1). decode rotates its output only when this
        // value is positive.
        val rotation = if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1
        val length = 17 - TextUtils.getTrimmedLength("")
        val out = arrayOfNulls<Any>(1)
        decode(false, offset, rotation, length, "", out)
        log.debug((out[0] as String).intern())
        // Restarts the status chain one second after Bluetooth comes back.
        postDelayed(1000L)
    }

    abstract fun onStopScanning()

    /**
     * The decoded text is not used. The adapter comes from the system Bluetooth service. If
     * getSystemService returned null, the cast to BluetoothManager would throw instead of this
     * method returning null.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? {
        val out = arrayOfNulls<Any>(1)
        decode(true, 247 - (KeyEvent.getMaxKeyCode() shr 16),
            (ViewConfiguration.getEdgeSlop() shr 16) + 6,
            9 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
            "", out)
        return (context.getSystemService("bluetooth") as BluetoothManager).adapter
    }

    abstract fun isReady(): Boolean

    abstract fun isActive(): Boolean

    abstract fun onPause()

    /**
     * Shared by every manager: the logger and the inputs used by the string decoders below.
     */
    companion object {
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var shiftKey = 0
        private val log: Log4KeysLogger

        // initNameBytes and initKey run before anything else, so decodeName and decode find their
        // data set whenever they are later called.
        init {
            initNameBytes()
            initKey()
            log = try {
                val cache = ReflectionCache.methodCache
                // The logger factory method is resolved once and cached under this key; later
                // class loads in the same process reuse it.
                var loggerMethod = cache[-697036319]
                if (loggerMethod == null) {
                    loggerMethod = (ReflectionCache.resolveClass((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 752,
                        ExpandableListView.getPackedPositionGroup(0L).toChar(),
                        42 - ImageFormat.getBitsPerPixel(0)) as Class<*>).getMethod("", Class::class.java)
                    cache.put(-697036319, loggerMethod)
                }
                (loggerMethod as Method).invoke(null, BleConnectionManager::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Unwraps the reflection wrapper (for example InvocationTargetException), so the
                // real failure escapes the initializer rather than the wrapper.
                throw e.cause ?: e
            }
        }

        // The three handlers below are dispatch targets. Each takes the packed argument array, and
        // the two that need a manager read it from slot 0.
        private fun runningOf(args: Array<Any?>): Any? {
            val manager = args[0] as BleConnectionManager
            return manager.running
        }

        private fun loggerOf(args: Array<Any?>): Any? {
            return log
        }

        private fun bleEnabledOf(args: Array<Any?>): Any? {
            val manager = args[0] as BleConnectionManager
            return BleSupportHelper.isBleEnabled(manager.context)
        }

        // Gives the nested task classes access to the manager's private listener.
        @JvmStatic
        fun getListener(manager: BleConnectionManager): ScanResultListener {
            return manager.callbacks
        }

        // Selector 1 reads the running flag, 2 the logger, anything else the BLE state.
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, salt: Int): Any? {
            val notSalt = salt.inv()
            val notSecond = second.inv()
            // This expression always equals first + second, whatever the salt. Checking each bit
            // combination of first, second and salt gives the same result. For example,
            // readRunning passes -361453406 and 361453407, which sum to 1, and getLogger passes
            // 1640134973 and -1640134971, which sum to 2.
            val selector = first * 165 + second * -163 + ((notSalt or second).inv() or first) * -328 +
                (first or salt) * 164 +
                ((first or notSalt or second).inv() or ((salt or notSecond).inv() or (first.inv() or notSecond).inv())) * 164
            // Any selector other than 1 or 2 falls through to bleEnabledOf, which needs a manager
            // in args[0].
            return if (selector != 1) (if (selector != 2) bleEnabledOf(args) else loggerOf(args)) else runningOf(args)
        }

        // Returns the value it stored, so a caller can set and test the flag in one expression.
        @JvmStatic
        fun setRunning(manager: BleConnectionManager, value: Boolean): Boolean {
            manager.running = value
            return value
        }

        // Constants summing to 1 select runningOf. The timestamp only feeds the salt, which has no
        // effect on the choice.
        @JvmStatic
        fun readRunning(manager: BleConnectionManager): Boolean {
            return dispatch(arrayOf<Any?>(manager), -361453406, 361453407, System.currentTimeMillis().toInt()) as Boolean
        }

        // Builds a byte string whose first byte comes from first. Each later byte adds the next
        // delta from nameBytes to the running value, starting at a position derived from second.
        // The length 1 - 3 * third means only third = 0 or negative values give a usable array
        // size.
        private fun decodeName(first: Byte, second: Short, third: Short, out: Array<Any?>) {
            val source = nameBytes
            var value = 66 - first * 3
            var position = 4 - second * 3
            val length = 1 - third * 3
            val bytes = ByteArray(length)
            if (source == null) {
                value = position + length
                position++
            }
            var index = 0
            while (true) {
                val next = index + 1
                bytes[index] = value.toByte()
                if (next == length) {
                    // The deprecated String(bytes, hibyte) constructor with hibyte 0 maps each
                    // byte to a character in 0–255 without using any charset.
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                // Reached only when more than one byte is needed; each step consumes one delta.
                val delta = source!![position]
                position++
                index = next
                value += delta
            }
        }

        // Resets both fields on every call.
        @JvmStatic
        internal fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameSeed = 38
        }

        // Sums to 2, so dispatch returns the companion's logger. The empty argument array is fine
        // because loggerOf ignores it.
        @JvmStatic
        fun getLogger(): Log4KeysLogger {
            return dispatch(arrayOf(), 1640134973, -1640134971, System.currentTimeMillis().toInt()) as Log4KeysLogger
        }

        @JvmStatic
        fun initKey() {
            shiftKey = 1656209786
        }

        // Shifts each character through a reflective mapper, then optionally rotates and reverses the result.
        private fun decode(reverse: Boolean, offset: Int, rotation: Int, length: Int, s: String?, out: Array<Any?>) {
            // Null or empty input yields an empty string without touching the reflective helpers.
            if (s.isNullOrEmpty()) {
                out[0] = ""
                return
            }
            val chars = s?.toCharArray()
            val state = ShiftDecodeState()
            var result = CharArray(length)
            state.index = 0
            // Nothing in this loop changes state.index except the reflected step method invoked
            // with state. The loop therefore ends only because that method advances the index.
            // length must not exceed the input's length, or chars[index] throws.
            while (state.index < length) {
                val index = state.index
                state.current = chars!![index]
                // First shifts the character code by offset. The stored value is then replaced by
                // the mapper's output, which uses the shifted code and shiftKey.
                val shifted = (offset + state.current.code).toChar()
                result[index] = shifted
                val key = shiftKey
                val cache = ReflectionCache.methodCache
                // The mapper takes two ints and returns a Char. It is resolved once and cached
                // under its own key, and failures are unwrapped in the same way as in the
                // companion init.
                val mapped = try {
                    var charMethod = cache[-858023218]
                    if (charMethod == null) {
                        val classId = TextUtils.lastIndexOf("", '0', 0) + 2625
                        val seed = (View.resolveSizeAndState(0, 0, 0) + 31792).toChar()
                        val minVolume = AudioTrack.getMinVolume()
                        val type = ReflectionCache.resolveClass(classId, seed,
                            (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 17) as Class<*>
                        val intType = Int::class.javaPrimitiveType
                        charMethod = type.getMethod("", intType, intType)
                        cache.put(-858023218, charMethod)
                    }
                    (charMethod as Method).invoke(null, shifted.code, key) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                result[index] = mapped
                // This step method takes two Object parameters and is called with the same state
                // object for both. It is shared with the reverse loop below through the same cache
                // key, so the first path that runs resolves it for both.
                try {
                    var stepMethod = cache[-1912469676]
                    if (stepMethod == null) {
                        val type = ReflectionCache.resolveClass(1908 - KeyEvent.getDeadChar(0, 0),
                            Color.blue(0).toChar(), 20 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>
                        val zero: Byte = 0
                        val names = arrayOfNulls<Any>(1)
                        decodeName(zero, zero.toShort(), zero.toShort(), names)
                        stepMethod = type.getMethod(names[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1912469676, stepMethod)
                    }
                    (stepMethod as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // This rotates the array left by rotation places. For example, "abcde" with rotation 2
            // becomes "cdeab": the first two characters move to the end and the rest shift to the
            // front. A rotation larger than length makes arraycopy throw.
            if (rotation > 0) {
                state.shift = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.shift, state.shift)
                System.arraycopy(copy, state.shift, result, 0, length - state.shift)
            }
            // Reverses the array into a new array; for example, with length 4, reversed[0] takes
            // result[3]. The index again advances only through the reflected step method.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val index = state.index
                    reversed[index] = result[length - index - 1]
                    try {
                        val cache = ReflectionCache.methodCache
                        var stepMethod = cache[-1912469676]
                        if (stepMethod == null) {
                            val type = ReflectionCache.resolveClass((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1908,
                                (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                19 - Process.getGidForName("")) as Class<*>
                            val zero: Byte = 0
                            val names = arrayOfNulls<Any>(1)
                            decodeName(zero, zero.toShort(), zero.toShort(), names)
                            stepMethod = type.getMethod(names[0] as String, Any::class.java, Any::class.java)
                            cache.put(-1912469676, stepMethod)
                        }
                        (stepMethod as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            // The output always has exactly length characters.
            out[0] = String(result)
        }
    }

    /**
     * Handles stopping: it runs the subclass stop, clears the running flag and tells the listener.
     */
    inner class ErrorHandlerTask private constructor() : Runnable {
        /**
         * Same as the outer instance; kept as a field so run reads like the static helpers it
         * calls.
         */
        private val manager: BleConnectionManager = this@BleConnectionManager

        // The marker argument is ignored.
        constructor(marker: Byte) : this()

        /**
         * An Exception from onStopInternal is logged, and the flag reset and onStop still run. An
         * Error is not caught, so it escapes and skips both.
         */
        override fun run() {
            try {
                manager.onStopInternal()
            } catch (e: Exception) {
                val logger = dispatch(arrayOf(), 1640134973, -1640134971,
                    System.currentTimeMillis().toInt()) as Log4KeysLogger
                val offset = TextUtils.indexOf("", "") + 1
                val out = arrayOfNulls<Any>(1)
                ErrorTaskStrings.decode("",
                    offset, out)
                logger.error((out[0] as String).intern(), e)
            }
            // Happens after the stop attempt whatever onStopInternal returned, so the listener
            // always sees onStop once the task reaches here.
            setRunning(manager, false)
            getListener(manager).onStop()
        }
    }

    /**
     * One run of the status check. It ends in exactly one of three outcomes: report a start, retry
     * after 10 seconds, or retry after 1 second.
     */
    inner class StatusCheckTask private constructor() : Runnable {
        private val manager: BleConnectionManager = this@BleConnectionManager

        // The marker argument is ignored.
        constructor(marker: Byte) : this()

        override fun run() {
            // Only when the subclass is ready is the running flag refreshed from isActive.
            // Otherwise the flag keeps its last value for the check below.
            if (manager.isReady()) {
                val logger = dispatch(arrayOf(), 1640134973, -1640134971,
                    System.currentTimeMillis().toInt()) as Log4KeysLogger
                val complexToFloat = TypedValue.complexToFloat(0)
                val chainArg = 273644415 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)
                val lengthArg = -88 - Drawable.resolveOpacity(0, 0)
                val length = PointF.length(0.0f, 0.0f)
                val xorMask = ((if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 60).toByte()
                val addend = (ViewConfiguration.getFadingEdgeLength() shr 16).toShort()
                val offset = TextUtils.indexOf("", '0', 0, 0) - 2030053958
                val out = arrayOfNulls<Any>(1)
                StatusTaskStrings.decode(chainArg, lengthArg, xorMask, addend, offset, out)
                logger.debug((out[0] as String).intern())
                setRunning(manager, manager.isActive())
            }
            // Reads the running flag (the selector sums to 1). Once running, the listener gets
            // onStart and the task posts nothing more, so the chain stops until something
            // reschedules it.
            if (dispatch(arrayOf<Any?>(manager), -361453406, 361453407, System.currentTimeMillis().toInt()) as Boolean) {
                getListener(manager).onStart()
                return
            }
            // Permission is checked for the Bluetooth mode in the manager's settings. A missing
            // permission backs off to a 10-second retry instead of the usual one second.
            if (!BleSupportHelper.hasBlePermission(manager.context, manager.settings.bluetoothMode())) {
                val logger = dispatch(arrayOf(), 1640134973, -1640134971,
                    System.currentTimeMillis().toInt()) as Log4KeysLogger
                val chainArg = Color.red(0) + 273644422
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val lengthArg = -87 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                val xorMask = (-5 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toByte()
                val addend = View.resolveSizeAndState(0, 0, 0).toShort()
                val offset = -2030053938 - (ViewConfiguration.getFadingEdgeLength() shr 16)
                val out = arrayOfNulls<Any>(1)
                StatusTaskStrings.decode(chainArg, lengthArg, xorMask, addend, offset, out)
                logger.warn((out[0] as String).intern())
                manager.postDelayed(10000L)
                return
            }
            // Not running but permitted: log and poll again after one second.
            val logger = dispatch(arrayOf(), 1640134973, -1640134971,
                System.currentTimeMillis().toInt()) as Log4KeysLogger
            val chainArg = TextUtils.lastIndexOf("", '0', 0) + 273644433
            val lengthArg = -88 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
            val xorMask = (ExpandableListView.getPackedPositionGroup(0L) - 98).toByte()
            val addend = (-1 - TextUtils.lastIndexOf("", '0')).toShort()
            val offset = Color.green(0) - 2030053890
            val out = arrayOfNulls<Any>(1)
            StatusTaskStrings.decode(chainArg, lengthArg, xorMask, addend, offset, out)
            logger.trace((out[0] as String).intern())
            manager.postDelayed(1000L)
        }
    }
}

// Static string data and decoders of ErrorHandlerTask.
private object ErrorTaskStrings {
    /**
     * Inputs for ErrorHandlerTask's decoder. They are set once in init, and key also feeds the
     * mapper on every character.
     */
    private var nameBytes: ByteArray? = null
    private var nameSeed = 0
    private var key = 0L

    init {
        initNameBytes()
        key = 2444190234785366384L
    }

    // XORs each character with its neighbour and passes it through a reflective mapper.
    fun decode(s: String?, offset: Int, out: Array<Any?>) {
        // Null or empty input yields an empty string before any reflective lookup.
        if (s.isNullOrEmpty()) {
            out[0] = ""
            return
        }
        val chars = s?.toCharArray()
        val state = XorDecodeState()
        // prepare builds the working array from the input, offset and a value derived from key.
        // Positions 0–3 act as a four-character prefix used in the XOR below, and real output
        // starts at index 4.
        val result = XorDecodeState.prepare(key xor 0xedac819e3fe01fd9UL.toLong(), chars, offset)
        state.index = 4
        while (state.index < result.size) {
            val index = state.index
            val relative = index - 4
            state.offset = relative
            // Each character from index 4 on is XORed with one of the four prefix characters,
            // cycling by index % 4. For example, index 9 uses result[1].
            val mixed = (result[index].code xor result[index % 4].code).toLong()
            val position = relative.toLong()
            val currentKey = key
            val cache = ReflectionCache.methodCache
            // The mapper takes the XORed code, the position relative to the prefix, and key (all
            // as longs), and returns the final character.
            val mapped = try {
                var charMethod = cache[-1549887684]
                if (charMethod == null) {
                    val type = ReflectionCache.resolveClass((ViewConfiguration.getTapTimeout() shr 16) + 1597,
                        (TextUtils.lastIndexOf("", '0', 0, 0) + 30775).toChar(),
                        ExpandableListView.getPackedPositionGroup(0L) + 19) as Class<*>
                    val names = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 1, names)
                    val name = names[0] as String
                    val longType = Long::class.javaPrimitiveType
                    charMethod = type.getMethod(name, longType, longType, longType)
                    cache.put(-1549887684, charMethod)
                }
                (charMethod as Method).invoke(null, mixed, position, currentKey) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            result[index] = mapped
            // As in the companion decode, this reflected step is the only thing that advances
            // state.index and ends the loop.
            try {
                var stepMethod = cache[-1186416078]
                if (stepMethod == null) {
                    val type = ReflectionCache.resolveClass(Color.red(0) + 1597,
                        (TextUtils.indexOf("", '0', 0) + 30775).toChar(),
                        (ViewConfiguration.getPressedStateDuration() shr 16) + 19) as Class<*>
                    val names = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 0, names)
                    stepMethod = type.getMethod(names[0] as String, Any::class.java, Any::class.java)
                    cache.put(-1186416078, stepMethod)
                }
                (stepMethod as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
        // Drops the four-character prefix, so the output is four characters shorter than the
        // working array.
        out[0] = String(result, 4, result.size - 4)
    }

    /**
     * Builds a byte string of length 1 - 2 * first. Each later byte is the previous value minus
     * the next delta from nameBytes, read from position 4 * second + 4 onward.
     */
    private fun decodeName(first: Int, second: Byte, third: Byte, out: Array<Any?>) {
        val source = nameBytes
        val length = 1 - first * 2
        var position = second * 4 + 4
        val start = third * 54 + 65
        val bytes = ByteArray(length)
        val last = length - 1
        var index: Int
        var value: Int
        if (source == null) {
            index = 0
            value = -last + position++
        } else {
            index = 0
            value = start
        }
        // Stops as soon as the last index is written, so source is read length - 1 times.
        while (true) {
            bytes[index] = value.toByte()
            if (index == last) {
                out[0] = java.lang.String(bytes, 0).toString()
                return
            }
            index++
            val delta = source!![position]
            position++
            value = -delta + value
        }
    }

    fun initNameBytes() {
        nameBytes = byteArrayOf()
        nameSeed = 172
    }
}

// Static string data and decoders of StatusCheckTask.
private object StatusTaskStrings {
    /**
     * Inputs for StatusCheckTask's decoder. Both tables and the three seeds are only read after
     * init has set them.
     */
    private var nameBytes: ByteArray? = null
    private var nameSeed = 0
    private var tableShorts: ShortArray? = null
    private var chainSeed = 0
    private var lengthSeed = 0
    private var offsetSeed = 0
    private var tableBytes: ByteArray? = null

    init {
        nameSeed = 0
        initNameBytes()
        chainSeed = -1588558419
        lengthSeed = 1323303225
        offsetSeed = 937437993
        tableBytes = byteArrayOf()
    }

    // Builds a string from a table of deltas, each character derived from the previous one.
    fun decode(chainArg: Int, lengthArg: Int, xorMask: Byte, addend: Short, offset: Int, out: Array<Any?>) {
        // An empty byte table ends decoding at once with an empty result.
        if (tableBytes!!.isEmpty()) {
            out[0] = ""
            return
        }
        // Table entries and seeds are XORed with this mask before use. Where the result is
        // truncated to a byte or short, only the mask's low bits matter.
        val mask = 0xfdcebb714ee0016eUL.toLong()
        val state = DecodeState2()
        val builder = StringBuilder()
        val seed = lengthSeed
        // A reflected int helper derives the character count from lengthArg and lengthSeed. A
        // result of -1 means the count must be read from a table instead.
        var count = try {
            val cache = ReflectionCache.methodCache
            var lengthMethod = cache[-64891814]
            if (lengthMethod == null) {
                val type = ReflectionCache.resolveClass(Color.argb(0, 0, 0, 0) + 2047,
                    (TextUtils.getTrimmedLength("") + 64427).toChar(),
                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 19) as Class<*>
                val names = arrayOfNulls<Any>(1)
                decodeName(0, 0, 0, names)
                val name = names[0] as String
                val intType = Int::class.javaPrimitiveType
                lengthMethod = type.getMethod(name, intType, intType)
                cache.put(-64891814, lengthMethod)
            }
            (lengthMethod as Method).invoke(null, lengthArg, seed) as Int
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        // Remembers whether the count came from a table. This later adds one to the start
        // position.
        val fromTable = if (count == -1) 1 else 0
        if (fromTable != 0) {
            // Maps every table byte through a reflected byte helper into a fresh copy, leaving
            // tableBytes itself unchanged.
            var bytes = tableBytes
            if (bytes != null) {
                val length = bytes.size
                val copy = ByteArray(length)
                var i = 0
                while (i < length) {
                    val raw = bytes[i]
                    val value = try {
                        val cache = ReflectionCache.methodCache
                        var byteMethod = cache[-1635358463]
                        if (byteMethod == null) {
                            val classId = 1389 - (ViewConfiguration.getPressedStateDuration() shr 16)
                            val classSeed = (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar()
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val type = ReflectionCache.resolveClass(classId, classSeed,
                                (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 23) as Class<*>
                            val first = (nameSeed and 7).toByte()
                            val second = (first - 1).toByte()
                            val names = arrayOfNulls<Any>(1)
                            decodeName(first.toInt(), second.toShort(), second.toShort(), names)
                            byteMethod = type.getMethod(names[0] as String, Int::class.javaPrimitiveType)
                            cache.put(-1635358463, byteMethod)
                        }
                        (byteMethod as Method).invoke(null, raw.toInt()) as Byte
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    copy[i] = value
                    i++
                }
                bytes = copy
            }
            // The table index comes from the same int helper, applied to offset and offsetSeed.
            // The count is then the masked entry plus the masked lengthSeed, cut to a byte; so a
            // count read this way falls within -128..127.
            if (bytes != null) {
                val original = tableBytes
                val offsetKey = offsetSeed
                val index = try {
                    val cache = ReflectionCache.methodCache
                    var lengthMethod = cache[-64891814]
                    if (lengthMethod == null) {
                        val classId = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 2047
                        val maxVolume = AudioTrack.getMaxVolume()
                        val type = ReflectionCache.resolveClass(classId,
                            (64428 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                            19 - TextUtils.getTrimmedLength("")) as Class<*>
                        val names = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, names)
                        val name = names[0] as String
                        val intType = Int::class.javaPrimitiveType
                        lengthMethod = type.getMethod(name, intType, intType)
                        cache.put(-64891814, lengthMethod)
                    }
                    (lengthMethod as Method).invoke(null, offset, offsetKey) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                count = ((original!![index].toLong() xor mask).toInt().toByte() +
                    (lengthSeed.toLong() xor mask).toInt()).toByte().toInt()
            } else {
                // Short-table path: the index is offset plus the masked offsetSeed, and the count
                // is cut to a short.
                count = ((tableShorts!![offset + (offsetSeed.toLong() xor mask).toInt()].toLong() xor mask).toInt().toShort() +
                    (lengthSeed.toLong() xor mask).toInt()).toShort().toInt()
            }
        }
        // A zero or negative count skips decoding entirely, leaving the builder empty.
        if (count > 0) {
            // Characters are read backwards from this start, so the table must hold at least count
            // - 1 entries below it.
            val start = offset + count - 2 + (offsetSeed.toLong() xor mask).toInt()
            val extra = if (fromTable != 0) 1 else 0
            state.position = start + extra
            val chainKey = chainSeed
            // A reflected chain helper receives state, chainArg, chainSeed and the builder, and
            // returns the builder. The first appended character is whatever state.current holds
            // after that call.
            val appended = try {
                val cache = ReflectionCache.methodCache
                var chainMethod = cache[466111261]
                if (chainMethod == null) {
                    val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                    val type = ReflectionCache.resolveClass((if (globalActionKeyTimeout < 0L) -1
                        else if (globalActionKeyTimeout == 0L) 0 else 1) + 2534,
                        (10579 - (ViewConfiguration.getPressedStateDuration() shr 16)).toChar(),
                        (ViewConfiguration.getPressedStateDuration() shr 16) + 19) as Class<*>
                    val intType = Int::class.javaPrimitiveType
                    chainMethod = type.getMethod("", Any::class.java, intType, intType, Any::class.java)
                    cache.put(466111261, chainMethod)
                }
                (chainMethod as Method).invoke(null, state, chainArg, chainKey, builder)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            (appended as StringBuilder).append(state.current)
            state.previous = state.current
            var bytes = tableBytes
            if (bytes != null) {
                val length = bytes.size
                val copy = ByteArray(length)
                for (i in 0 until length) {
                    copy[i] = (bytes[i].toLong() xor mask).toInt().toByte()
                }
                bytes = copy
            }
            // Picks the byte table when one exists, otherwise the short table. The XORed copy
            // above only serves this null check.
            val useBytes = if (bytes != null) 1 else 0
            state.count = 1
            // Appends count - 1 more characters, so count characters in all follow the chain call.
            while (state.count < count) {
                if (useBytes != 0) {
                    val delta = (tableBytes!![state.position--].toLong() xor mask).toInt().toByte()
                    // Each character is the previous one plus the masked delta, with addend added,
                    // cut to a byte and XORed with xorMask. For example, previous 'A' (65), delta
                    // 3, addend 0 and xorMask 1 give 65 + (3 xor 1) = 67, which is 'C'.
                    state.current = (state.previous.code + ((delta + addend).toByte().toInt() xor xorMask.toInt())).toChar()
                } else {
                    val delta = (tableShorts!![state.position--].toLong() xor mask).toInt().toShort()
                    state.current = (state.previous.code + ((delta + addend).toShort().toInt() xor xorMask.toInt())).toChar()
                }
                builder.append(state.current)
                state.previous = state.current
                state.count++
            }
        }
        // Holds whatever the chain helper appended plus the decoded characters, or nothing when
        // count was not positive.
        out[0] = builder.toString()
    }

    /**
     * Builds a byte string of length 3 * third + 1 starting from 2 * first + 118. Each step moves
     * position forward first and then adds the delta found there, so the first delta read is at 4
     * - 2 * second.
     */
    private fun decodeName(first: Int, second: Short, third: Short, out: Array<Any?>) {
        var position = 3 - second * 2
        val length = third * 3 + 1
        var value = first * 2 + 118
        val source = nameBytes
        val bytes = ByteArray(length)
        val last = length - 1
        if (source == null) {
            value += position
        }
        var index = 0
        while (true) {
            bytes[index] = value.toByte()
            val next = index + 1
            if (index == last) {
                out[0] = java.lang.String(bytes, 0).toString()
                return
            }
            position++
            value += source!![position]
            index = next
        }
    }

    /**
     * Called from init before the seeds, so nameSeed is set before decode derives the byte
     * helper's name inputs from it.
     */
    fun initNameBytes() {
        nameBytes = byteArrayOf()
        nameSeed = 25
    }
}
