/*
 * Runs a BLE scan guarded by a 60-second watchdog. Each readiness check posts the timeout task and
 * then defers to the base operation. Pause and stop cancel the task, and when it fires, onResult
 * restarts the scan if the session is idle and allowed to restart. Log text comes from a character
 * transform whose helper methods are found by reflection and cached in a shared map under fixed
 * integer keys. Companion counters kept between 0 and 127 pick branches by their parity and are
 * shared by every instance.
 */
package com.assaabloy.mobilekeys.api.ble.scanner.session

import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.connection2.ScanConfig
import com.assaabloy.mobilekeys.api.ble.connection2.ScanResultListener
import com.assaabloy.mobilekeys.api.ble.scanner.core.connection.operation.BaseScanOperation
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.DelayedTask
import com.assaabloy.mobilekeys.api.internal.dispatch.ResultCallback
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import java.lang.reflect.Method

open class BleScanSession(
    context: Context,
    scheduler: TaskScheduler,
    listener: ScanResultListener,
    config: ScanConfig
) : BaseScanOperation(context, scheduler, listener, config), ResultCallback<Any?> {

    /**
     * Watchdog task with this session as its callback, so its expiry lands in onResult; resumeScan
     * arms it and pause and onStopScanning cancel it.
     */
    private val scanTimeout: DelayedTask<Any?>

    /**
     * Gives the companion's resumeScan a way to reach the base isReady, which super cannot reach
     * from outside the instance.
     */
    private fun resumeScanInternal(): Boolean {
        return super.isReady()
    }

    final override fun createSettings(sdkVersion: Int): ScanSettings.Builder {
        // The branch follows the parity of sequenceCounter + 97: from 0, entry is 97 (odd), so
        // mode is 36 and match mode 1 (MATCH_MODE_AGGRESSIVE) is used; from 1, entry 98 is even,
        // mode is 8 and match mode 0 is set.
        val entry = sequenceCounter + 97
        sequenceSlot = entry % 128
        val mode = if (entry % 2 == 0) 8 else 36
        val builder = super.createSettings(sdkVersion)
        // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; both options are applied on top of
        // whatever the base builder already holds.
        val configured = (if (mode != 36) builder.setMatchMode(0) else builder.setMatchMode(1))
            .setCallbackType(1)
        val exit = sequenceSlot + 5
        sequenceCounter = exit % 128
        return configured
    }

    final override fun onResult(result: Any?) {
        val log = logger
        // Shift and mask come from platform calls on fixed arguments and are handed to decrypt
        // along with the text to log.
        val firstShift = -1751547554 - TextUtils.getTrimmedLength("")
        val firstMask = (41370 - View.getDefaultSize(0, 0)).toChar()
        val firstOut = arrayOfNulls<Any>(1)
        decrypt("\u0000\u0000\u0000\u0000", "", firstShift, firstMask, "", firstOut)
        log.debug((firstOut[0] as String).intern())
        // The restart happens only when no scan is in progress and canRestart allows it, so a scan
        // that is still running is left untouched when the watchdog fires.
        if (!isScanning() && canRestart()) {
            val branch = sequenceSlot + 63
            sequenceCounter = branch % 128
            val message: Any?
            if (branch % 2 != 0) {
                val shift = (Process.getThreadPriority(1) - 11) * 76
                val mask = (27223 shl TextUtils.indexOf("", '_')).toChar()
                val out = arrayOfNulls<Any>(1)
                decrypt("\u0000\u0000\u0000\u0000", "", shift, mask, "", out)
                message = out[0]
            } else {
                val shift = (Process.getThreadPriority(0) + 20) shr 6
                val mask = (TextUtils.indexOf("", '0') + 6600).toChar()
                val out = arrayOfNulls<Any>(1)
                decrypt("\u0000\u0000\u0000\u0000", "", shift, mask, "", out)
                message = out[0]
            }
            log.debug((message as String).intern())
            restartScan()
        }
        val exit = sequenceSlot + 115
        sequenceCounter = exit % 128
    }

    final override fun isReady(): Boolean {
        // Every readiness check rearms the watchdog as a side effect; the two constants and
        // identityHashCode are passed, but dispatch uses only the argument array.
        return dispatch(arrayOf<Any?>(this), -878064334, 878064334, System.identityHashCode(this)) as Boolean
    }

    final override fun pause() {
        val entry = sequenceSlot + 115
        sequenceCounter = entry % 128
        // Clearing pending and removing the task from its scheduler are the same two steps as in
        // onStopScanning, done before the base pause runs.
        scanTimeout.pending = false
        scanTimeout.scheduler.remove(scanTimeout)
        super.pause()
        val exit = sequenceCounter + 31
        sequenceSlot = exit % 128
    }

    // Stopping ends the watchdog; starting (isActive, right after isReady armed it) keeps it.
    final override fun onStopScanning() {
        scanTimeout.pending = false
        scanTimeout.scheduler.remove(scanTimeout)
    }

    final override fun isActive(): Boolean {
        val entry = sequenceSlot + 119
        sequenceCounter = entry % 128
        // The base result is returned unchanged; only the shared counters move around it.
        val active = super.isActive()
        val exit = sequenceSlot + 47
        sequenceCounter = exit % 128
        return active
    }

    init {
        // The 60000 ms given here is read back as timeout.delay each time resumeScan posts the
        // task.
        scanTimeout = DelayedTask<Any?>(scheduler, this as ResultCallback<Any?>, 60000L)
    }

    companion object {
        /**
         * Folded into every decoded character through keyLong, keyInt and keyChar in decrypt.
         */
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        /**
         * Read by decodeName only when a name is longer than one byte.
         */
        private var nameTable: ByteArray? = null
        private var nameTableSeed = 0
        private var keyInt = 0
        private var keyChar = '\u0000'
        private var keyLong = 0L
        private var stateA = 0
        private var stateB = 0
        /**
         * Every write is a sum taken modulo 128, so these stay in 0..127; their parity picks
         * branches in createSettings, onResult and resumeScan.
         */
        private var sequenceCounter = 0
        private var sequenceSlot = 0
        /**
         * Obtained once, in the companion init, from a factory method found by reflection and
         * called with this class.
         */
        private val logger: Log4KeysLogger

        init {
            // Table, counters and cipher keys are set once per class load, before any instance can
            // call decrypt or decodeName.
            initNameTable()
            stateA = 0
            stateB = 1
            sequenceCounter = 0
            sequenceSlot = 1
            initCipherKeys()
            logger = try {
                val cache: MutableMap<Any?, Any?> = ReflectionCache.methodCache
                // The factory method is cached under a fixed key, so the class is loaded and the
                // method resolved only on the first miss.
                var factory = cache[-697036319]
                if (factory == null) {
                    factory = (ReflectionCache.loadClass(
                        (ViewConfiguration.getScrollBarSize() shr 8) + 752,
                        (Process.myPid() shr 22).toChar(),
                        43 - KeyEvent.getDeadChar(0, 0)
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = factory
                }
                (factory as Method).invoke(null, BleScanSession::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Reflection wraps exceptions thrown by the invoked method; rethrowing the cause
                // surfaces the underlying exception, or the reflection error itself when it has no
                // cause.
                throw e.cause ?: e
            }
            val check = sequenceSlot + 59
            sequenceCounter = check % 128
            if (check % 2 != 0) {
                99 / 0
            }
        }

        // Restarts the scan timeout and then resumes the scan; args[0] is the session.
        private fun resumeScan(args: Array<Any?>): Any? {
            // args[0] must be a BleScanSession; any other value fails this cast.
            val session = args[0] as BleScanSession
            val entry = sequenceCounter + 27
            sequenceSlot = entry % 128
            val timeout = session.scanTimeout
            val delay = timeout.delay
            // Clearing result and setting pending before postDelayed starts a fresh window of
            // timeout.delay, which is the 60000 ms from the constructor.
            timeout.result = null
            timeout.pending = true
            timeout.scheduler.postDelayed(timeout, delay)
            // The base readiness is checked only after the watchdog is posted, so the timer runs
            // even when the base reports not ready.
            val ready = session.resumeScanInternal()
            val exit = sequenceCounter + 57
            sequenceSlot = exit % 128
            if (exit % 2 == 0) {
                throw NullPointerException()
            }
            return ready
        }

        @JvmStatic
        fun initCipherKeys() {
            // Set once from the companion init; decrypt reads all three for every character.
            keyChar = '\uef64'
            keyInt = -258088679
            keyLong = -6887075729790607079L
        }

        // Decodes the encoded data string and stores the result in out[0].
        private fun decrypt(table: String?, key: String?, shift: Int, mask: Char, data: String?, out: Array<Any?>) {
            // Null or empty data returns an empty string before the key or table is touched.
            if (data.isNullOrEmpty()) {
                out[0] = ""
                return
            }
            val entry = stateA + 117
            stateB = entry % 128
            val input = if (data != null) data.toCharArray() else null
            val keyChars: CharArray?
            if (key != null) {
                val step = stateB + 9
                stateA = step % 128
                keyChars = key.toCharArray()
            } else {
                keyChars = null
            }
            val tableChars: CharArray?
            if (table != null) {
                val step = stateA + 57
                stateB = step % 128
                tableChars = table.toCharArray()
            } else {
                tableChars = null
            }
            val state = CipherState()
            // From here on, key and table must be non-null; key needs at least four chars because
            // of position % 4, and table at least three for the shift on index 2.
            val keyLength = keyChars!!.size
            val keyCopy = CharArray(keyLength)
            val tableLength = tableChars!!.size
            val tableCopy = CharArray(tableLength)
            System.arraycopy(keyChars, 0, keyCopy, 0, keyLength)
            System.arraycopy(tableChars, 0, tableCopy, 0, tableLength)
            // Only the copies are changed, so the strings passed in keep their contents.
            keyCopy[0] = (keyCopy[0].code xor mask.code).toChar()
            tableCopy[2] = (tableCopy[2].code + shift).toChar()
            val length = input!!.size
            val result = CharArray(length)
            state.position = 0
            // Each pass resolves three helper methods by reflection, once per cache key, and lets
            // state choose the table and key indexes.
            while (state.position < length) {
                val cache: MutableMap<Any?, Any?>
                val tableIndex: Int
                val keyIndex: Int
                try {
                    cache = ReflectionCache.methodCache
                    var indexMethod = cache[386230242]
                    if (indexMethod == null) {
                        val classId = 2126 - (ViewConfiguration.getJumpTapTimeout() shr 16)
                        val classKey = (Process.myPid() shr 22).toChar()
                        val zeroLength = PointF.length(0.0f, 0.0f)
                        val owner = ReflectionCache.loadClass(
                            classId,
                            classKey,
                            (if (zeroLength > 0.0f) 1 else if (zeroLength == 0.0f) 0 else -1) + 19
                        ) as Class<*>
                        val start: Byte = 0
                        val step: Byte = start
                        val name = arrayOfNulls<Any>(1)
                        decodeName(start.toShort(), step, step.toShort(), name)
                        indexMethod = owner.getMethod(name[0] as String, Any::class.java)
                        cache[386230242] = indexMethod
                    }
                    tableIndex = (indexMethod as Method).invoke(null, state) as Int
                    var keyIndexMethod = cache[-1684721868]
                    if (keyIndexMethod == null) {
                        keyIndexMethod = (ReflectionCache.loadClass(
                            TextUtils.indexOf("", "", 0) + 973,
                            (-16740314 - Color.rgb(0, 0, 0)).toChar(),
                            (Process.myTid() shr 22) + 16
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[-1684721868] = keyIndexMethod
                    }
                    keyIndex = (keyIndexMethod as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The key char at position % 4, scaled by 32718, goes together with the selected
                // table char into the state update.
                val mixedKey = keyCopy[state.position % 4].code * 32718
                val tableChar = tableCopy[tableIndex]
                try {
                    var updateMethod = cache[-1527941699]
                    if (updateMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            1726 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            (Gravity.getAbsoluteGravity(0, 0) + 838).toChar(),
                            View.resolveSize(0, 0) + 17
                        ) as Class<*>
                        val start: Byte = 0
                        val step = (start + 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(start.toShort(), step, (step - 1).toShort(), name)
                        updateMethod = owner.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[-1527941699] = updateMethod
                    }
                    (updateMethod as Method).invoke(null, state, mixedKey, tableChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The second mix uses the key char at keyIndex and the table char at tableIndex.
                // Its result overwrites the table at keyIndex, and state.output overwrites the key
                // at the same index, so later positions see the changed copies.
                val mixedTable = keyCopy[keyIndex].code * 32718
                val currentChar = tableCopy[tableIndex]
                val nextChar: Char
                try {
                    var mixMethod = cache[-201115866]
                    if (mixMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            KeyEvent.getModifierMetaStateMask().toByte() + 906,
                            (TextUtils.lastIndexOf("", '0', 0, 0) + 25709).toChar(),
                            TextUtils.indexOf("", '0', 0, 0) + 18
                        ) as Class<*>
                        mixMethod = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[-201115866] = mixMethod
                    }
                    nextChar = (mixMethod as Method).invoke(null, mixedTable, currentChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                tableCopy[keyIndex] = nextChar
                val output = state.output
                keyCopy[keyIndex] = output
                val position = state.position
                // The output char is XORed with the input char and the three key fields, each
                // first XORed with KEY_MASK and narrowed; only the low 16 bits survive toChar.
                val mixed = (output.code xor input[position].code).toLong() xor
                    (keyLong xor KEY_MASK) xor
                    (keyInt.toLong() xor KEY_MASK).toInt().toLong() xor
                    (keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()
                result[position] = mixed.toInt().toChar()
                state.position = position + 1
            }
            out[0] = String(result)
        }

        // Builds a method name from the name table and stores it in out[0].
        private fun decodeName(start: Short, step: Byte, count: Short, out: Array<Any?>) {
            // Both callers pass start 0 and count 0, so length is 1: the single byte is written
            // and the loop returns before the table is read.
            var index = 3 - start * 4
            val table = nameTable
            val length = 1 - count * 3
            var value = step * 4 + 104
            val bytes = ByteArray(length)
            var written: Int
            // A null table shifts the first byte by length; names longer than one byte need a
            // non-null table.
            if (table == null) {
                value += length
                written = 0
            } else {
                written = 0
            }
            while (true) {
                index++
                val next = written + 1
                bytes[written] = value.toByte()
                if (next == length) {
                    // Each byte becomes one char with a zero high byte.
                    out[0] = String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Each further byte is the previous one plus the next table byte; index is 4 at
                // the first read, because it starts at 3 and is incremented first.
                value += table!![index]
                written = next
            }
        }

        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, complement: Int, identity: Int): Any? {
            return resumeScan(args)
        }

        @JvmStatic
        fun initNameTable() {
            // Called first in the companion init, before anything can read the table.
            nameTable = byteArrayOf()
            nameTableSeed = 195
        }
    }
}
