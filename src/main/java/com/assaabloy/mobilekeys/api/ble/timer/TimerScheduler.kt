/*
 * Runs four separate expiry timers, called E, B, A and D, and reports each expiry to one listener.
 * initialize builds one DelayedTask per timer on a shared TaskScheduler, with this object as the
 * callback. The start and cancel methods then arm or disarm one task each and tag it with its own
 * LinkPacket constant. When a task fires, onResult passes its TimerEntry to notifyExpiry, which
 * forwards the packet and timeout to the ExpiryListener. The logger and several helper methods are
 * looked up by reflection once and kept in ReflectionCache.methodCache; log text comes from
 * decodeString.
 */
package com.assaabloy.mobilekeys.api.ble.timer

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.DelayedTask
import com.assaabloy.mobilekeys.api.internal.dispatch.ResultCallback
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex
import java.lang.reflect.Method

/**
 * initialize must run before any start or cancel call, because every task field is lateinit. The
 * public start and cancel methods lock on the instance, so arming and disarming on one scheduler
 * never interleave. The helpers they call are static and shared.
 */
open class TimerScheduler : ResultCallback<TimerEntry<LinkPacket>> {
    /**
     * Set once in initialize. It receives every expiry from all four timers, because each task
     * reports back through onResult.
     */
    private lateinit var listener: ExpiryListener<LinkPacket>
    /**
     * Each task keeps its own pending flag and result entry. Touching one before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var timerE: DelayedTask<TimerEntry<LinkPacket>>
    private lateinit var timerB: DelayedTask<TimerEntry<LinkPacket>>
    private lateinit var timerA: DelayedTask<TimerEntry<LinkPacket>>
    private lateinit var timerD: DelayedTask<TimerEntry<LinkPacket>>

    /**
     * The timeouts come in the order E, B, A, D, and each becomes the delay of its task. Passing
     * this as the callback sends every expiry to onResult.
     */
    fun initialize(scheduler: TaskScheduler, listener: ExpiryListener<LinkPacket>, timeoutE: Long, timeoutB: Long, timeoutA: Long, timeoutD: Long) {
        this.listener = listener
        timerE = DelayedTask(scheduler, this, timeoutE, true)
        timerB = DelayedTask(scheduler, this, timeoutB, true)
        timerA = DelayedTask(scheduler, this, timeoutA, true)
        timerD = DelayedTask(scheduler, this, timeoutD, true)
        val step = opIndex + 67
        opCounter = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * The entry's value is the LinkPacket that startTimer stored, so the listener can tell which
     * of the four timers ran out. A null result fails the non-null cast before the listener is
     * reached.
     */
    override fun onResult(result: TimerEntry<LinkPacket>?) {
        val step = opCounter + 79
        opIndex = step % 128
        val normalPath = step % 2 == 0
        notifyExpiry(result as TimerEntry<LinkPacket>)
        if (!normalPath) {
            throw NullPointerException()
        }
    }

    private fun notifyExpiry(entry: TimerEntry<LinkPacket>) {
        val step = opIndex + 55
        opCounter = step % 128
        if (step % 2 != 0) {
            // The listener gets both the packet and the entry's timeoutMillis.
            listener.fire(entry.value, entry.timeoutMillis)
        } else {
            listener.fire(entry.value, entry.timeoutMillis)
            47 / 0
        }
    }

    @Synchronized
    fun startTimerE() {
        // startTimer throws BluetoothException if E is already pending. To restart E, call
        // cancelTimerE first.
        val step = opIndex + 51
        opCounter = step % 128
        if (step % 2 == 0) {
            startTimer(timerE, LinkPacket.TIMER_E)
            68 / 0
        } else {
            startTimer(timerE, LinkPacket.TIMER_E)
        }
    }

    @Synchronized
    fun cancelTimerE() {
        // Cancelling E while it is idle does nothing, because cancelPending only acts on a pending
        // task.
        val step = opCounter + 63
        opIndex = step % 128
        cancelTimer(timerE, LinkPacket.TIMER_E)
        val next = opIndex + 61
        opCounter = next % 128
        if (next % 2 != 0) {
            return
        }
        throw NullPointerException()
    }

    @Synchronized
    fun cancelTimerB() {
        // Disarms timer B. An idle B is left untouched.
        val step = opCounter + 95
        opIndex = step % 128
        if (step % 2 == 0) {
            cancelTimer(timerB, LinkPacket.TIMER_B)
        } else {
            cancelTimer(timerB, LinkPacket.TIMER_B)
            8 / 0
        }
        val next = opCounter + 11
        opIndex = next % 128
        if (next % 2 == 0) {
            return
        }
        throw NullPointerException()
    }

    @Synchronized
    fun startTimerB() {
        // Arms B with its configured delay. It fails with BluetoothException if B is already
        // running.
        val step = opCounter + 5
        opIndex = step % 128
        if (step % 2 == 0) {
            startTimer(timerB, LinkPacket.TIMER_B)
            return
        }
        startTimer(timerB, LinkPacket.TIMER_B)
        throw NullPointerException()
    }

    @Synchronized
    fun cancelTimerA() {
        // Disarms timer A if it is pending. Otherwise this call changes nothing.
        val step = opIndex + 95
        opCounter = step % 128
        if (step % 2 != 0) {
            cancelTimer(timerA, LinkPacket.TIMER_A)
            val next = opCounter + 75
            opIndex = next % 128
            return
        }
        cancelTimer(timerA, LinkPacket.TIMER_A)
        throw NullPointerException()
    }

    @Synchronized
    fun startTimerA() {
        // Arms A. A second start without a cancel in between raises BluetoothException.
        val step = opCounter + 115
        opIndex = step % 128
        if (step % 2 == 0) {
            startTimer(timerA, LinkPacket.TIMER_A)
        } else {
            startTimer(timerA, LinkPacket.TIMER_A)
            48 / 0
        }
        val next = opIndex + 75
        opCounter = next % 128
        if (next % 2 == 0) {
            93 / 0
        }
    }

    @Synchronized
    fun cancelTimerD() {
        // Disarms timer D. Like the other cancels, it is harmless on an idle timer.
        val step = opCounter + 99
        opIndex = step % 128
        cancelTimer(timerD, LinkPacket.TIMER_D)
        val next = opIndex + 117
        opCounter = next % 128
    }

    @Synchronized
    fun startTimerD() {
        // Arms D with the delay given to initialize. It throws if D is still pending.
        val step = opCounter + 87
        opIndex = step % 128
        if (step % 2 == 0) {
            startTimer(timerD, LinkPacket.TIMER_D)
            return
        }
        startTimer(timerD, LinkPacket.TIMER_D)
        throw NullPointerException()
    }

    /**
     * This method holds no lock itself. Each cancel takes the instance lock on its own, so a start
     * from another thread can run between two of the cancels. Timers are cleared in the order A,
     * D, E, B, and idle ones are skipped.
     */
    fun cancelAll() {
        val step = opCounter + 121
        opIndex = step % 128
        val decoded = arrayOfNulls<Any>(1)
        if (step % 2 != 0) {
            decodeString(false, intArrayOf(), "", decoded)
        } else {
            decodeString(true, intArrayOf(), "", decoded)
        }
        logger.trace((decoded[0] as String).intern())
        cancelTimerA()
        cancelTimerD()
        cancelTimerE()
        cancelTimerB()
    }

    /**
     * Everything here is static, so the counters, tables, logger and cached methods are shared by
     * every TimerScheduler instance.
     */
    companion object {
        /**
         * The byte source that buildMethodName walks. initFieldBytes fills it together with
         * nameSeed.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        /**
         * The character pool that decodeString copies its slices from.
         */
        private var charTable: CharArray? = null

        // Integrity counters; their parity keeps every guarded branch on its normal path.
        private var decodeOpIndex = 0
        private var decodeOpCounter = 1
        private var opIndex = 0
        private var opCounter = 1

        private val logger: Log4KeysLogger

        /**
         * The tables are filled before the logger lookup, because the later decoding helpers read
         * both of them.
         */
        init {
            initFieldBytes()
            initFieldChars()
            logger = try {
                val loggerArgs = arrayOf<Any?>(TimerScheduler::class.java)
                val cache = ReflectionCache.methodCache
                // The factory method is resolved only on the first miss and then stored under the
                // same key. Later loads reuse the cached Method without resolving again.
                var factory = cache[-697036319]
                if (factory == null) {
                    // These platform calls take constant inputs, so the arguments passed to
                    // resolveClass are the same on every run.
                    val length = PointF.length(0.0f, 0.0f)
                    val complexToFloat = TypedValue.complexToFloat(0)
                    factory = (ReflectionCache.resolveClass(
                        Color.blue(0) + 752,
                        (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toChar(),
                        (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1) + 43
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = factory
                }
                (factory as Method).invoke(null, *loggerArgs) as Log4KeysLogger
            } catch (e: Throwable) {
                // Reflection wraps the target's exceptions. Rethrowing the cause lets the target's
                // original exception reach the caller.
                throw e.cause ?: e
            }
            // On the first load opCounter is 1, so step is 8 and opIndex becomes 8. The step is
            // even, so the throw below is skipped.
            val step = opCounter + 7
            opIndex = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
        }

        @JvmStatic
        fun initFieldBytes() {
            nameBytes = ByteArray(0)
            nameSeed = 217
        }

        @JvmStatic
        fun initFieldChars() {
            charTable = CharArray(0)
        }

        // Builds a method name from the byte table, starting at a running value and adding successive bytes.
        private fun buildMethodName(offset: Int, count: Byte, start: Short, dest: Array<Any?>) {
            // The read position into the source starts at count*4+4. The running value starts at
            // 72 minus offset. Each output byte after the first adds the next source byte to the
            // running value.
            var position = count * 4 + 4
            var value = 72 - offset
            // The output has 1 - 2*start bytes. A start of 0 gives one byte, and a positive start
            // gives a negative array size.
            val length = 1 - start * 2
            val source = nameBytes
            val result = ByteArray(length)
            var index = -1
            val limit = length - 1
            // Without a source table, the running value is bumped by the start position and the
            // read position moves on one.
            if (source == null) {
                value += position
                position++
            }
            while (true) {
                index++
                result[index] = value.toByte()
                if (index == limit) {
                    // Each byte becomes one char with a zero high byte.
                    dest[0] = String(CharArray(result.size) { (result[it].toInt() and 0xff).toChar() })
                    return
                }
                // The source must be non-null and long enough to supply one byte for every output
                // byte after the first.
                val next = source!![position]
                position++
                value += next
            }
        }

        // Decodes a string from the char table: optional masking, rotation, reversal and shift.
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?, result: Array<Any?>) {
            // An empty params array returns an empty string at once, before the mask or the tables
            // are touched.
            if (params.isEmpty()) {
                result[0] = ""
                return
            }
            var maskSource: Any? = mask
            // The mask is turned into bytes, one flag per output character, which pick the
            // transform used for each position.
            if (mask != null) {
                val step = decodeOpIndex + 71
                decodeOpCounter = step % 128
                maskSource = (mask as java.lang.String).getBytes("")
            }
            val codeBytes = maskSource as ByteArray?
            val position = DecodeIndex()
            // A non-empty params array needs at least four entries, laid out as slice start, slice
            // length, shift and rotation count.
            val start = params[0]
            val size = params[1]
            val shift = params[2]
            val cycle = params[3]
            var table = charTable
            // Each table character goes through a reflected Int-to-Char method, which is cached
            // under its key. The mapped table then replaces the original for this call only.
            if (table != null) {
                val mapped = CharArray(table.size)
                for (i in table.indices) {
                    val source = table[i]
                    val charValue = try {
                        val args = arrayOf<Any?>(source.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-960256294]
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(
                                -16775051 - Color.rgb(0, 0, 0),
                                (43230 - KeyEvent.keyCodeFromString("")).toChar(),
                                KeyEvent.getDeadChar(0, 0) + 20
                            ) as Class<*>
                            val first = (nameBytes!![0] - 1).toByte()
                            val second = (first - 3).toByte()
                            val name = arrayOfNulls<Any>(1)
                            buildMethodName(first.toInt(), second, second.toShort(), name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-960256294] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // The target method's own exception is rethrown in place of the reflection
                        // wrapper.
                        throw e.cause ?: e
                    }
                    mapped[i] = charValue
                }
                table = mapped
            }
            var working = CharArray(size)
            // start + size must lie within the table, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(table, start, working, 0, size)
            if (codeBytes != null) {
                val decoded = CharArray(size)
                position.index = 0
                // Each character's transform also takes the previous decoded character. The chain
                // starts at the zero char.
                var previous = '\u0000'
                while (true) {
                    val current = position.index
                    if (current >= size) {
                        working = decoded
                        break
                    }
                    var counter = decodeOpIndex
                    decodeOpCounter = (counter + 11) % 128
                    // A flag of 1 sends the character to one reflected two-argument method, and
                    // any other flag sends it to a second one. Both receive the current and
                    // previous character codes.
                    if (codeBytes[current].toInt() == 1) {
                        counter += 101
                        decodeOpCounter = counter % 128
                        val value = working[current]
                        val charValue = try {
                            val args = arrayOf<Any?>(value.code, previous.code)
                            val cache = ReflectionCache.methodCache
                            var method = cache[313208980]
                            if (method == null) {
                                val owner = ReflectionCache.resolveClass(
                                    View.combineMeasuredStates(0, 0) + 472,
                                    (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 53
                                ) as Class<*>
                                method = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[313208980] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[current] = charValue
                    } else {
                        val value = working[current]
                        val charValue = try {
                            val args = arrayOf<Any?>(value.code, previous.code)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1102400338]
                            if (method == null) {
                                val classId = 1154 - Color.red(0)
                                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                                val owner = ReflectionCache.resolveClass(
                                    classId,
                                    (20923 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                                    19 - (ViewConfiguration.getFadingEdgeLength() shr 16)
                                ) as Class<*>
                                val first: Byte = 0
                                val second: Byte = first
                                val name = arrayOfNulls<Any>(1)
                                buildMethodName(first.toInt(), second, second.toShort(), name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[-1102400338] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[current] = charValue
                    }
                    // The character just written becomes the previous value for the next position.
                    previous = decoded[position.index]
                    // The loop only ends once position.index reaches size, and nothing else in the
                    // loop changes that index. So the index has to move inside this reflected
                    // call.
                    try {
                        val args = arrayOf<Any?>(position, position)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1065176232]
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(
                                Color.red(0) + 1908,
                                KeyEvent.keyCodeFromString("").toChar(),
                                TextUtils.indexOf("", "", 0) + 20
                            ) as Class<*>
                            val first: Byte = 2
                            val second = (first - 2).toByte()
                            val name = arrayOfNulls<Any>(1)
                            buildMethodName(first.toInt(), second, second.toShort(), name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1065176232] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            var index = 0
            // Rotates left by cycle, which must not exceed size. For example, size 5 and cycle 2
            // turn "abcde" into "cdeab": the first two characters go to the end.
            if (cycle > 0) {
                val rotated = CharArray(size)
                System.arraycopy(working, 0, rotated, 0, size)
                val split = size - cycle
                System.arraycopy(rotated, 0, working, split, cycle)
                System.arraycopy(rotated, cycle, working, 0, split)
            }
            // Mirrors the array. Continuing the example, "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(size)
                while (true) {
                    position.index = index
                    index = position.index
                    if (index >= size) {
                        working = reversed
                        break
                    }
                    reversed[index] = working[size - index - 1]
                    index++
                }
            }
            // Subtracts params[2] from every character. With a shift of 1, "baedc" becomes
            // "a`dcb".
            if (shift > 0) {
                position.index = 0
                while (true) {
                    var current = position.index
                    if (current >= size) {
                        break
                    }
                    working[current] = working[current] - params[2]
                    current++
                    position.index = current
                    decodeOpIndex = (decodeOpCounter + 53) % 128
                }
            }
            result[0] = String(working)
        }

        /**
         * Refuses to arm a task that is already pending. Otherwise it stores a fresh entry and
         * posts the task with its configured delay.
         */
        private fun startTimer(timer: DelayedTask<TimerEntry<LinkPacket>>, packet: LinkPacket) {
            val step = opIndex + 43
            opCounter = step % 128
            if (step % 2 == 0) {
                timer.pending
                throw NullPointerException()
            }
            if (!timer.pending) {
                // Every arm creates a new entry, so each run of a timer carries its own hash in
                // the trace.
                val timerEntry = TimerEntry(packet, timer.delay)
                val decoded = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", decoded)
                val message = (decoded[0] as String).intern()
                logger.trace(message, packet.label, timerEntry.hashCode(), timer.delay)
                val delay = timer.delay
                // The entry and the pending flag are set before posting, so the callback finds the
                // entry in place. The flag also blocks a second start while this one is
                // outstanding.
                timer.result = timerEntry
                timer.pending = true
                timer.scheduler.postDelayed(timer, delay)
                val next = opIndex + 39
                opCounter = next % 128
                if (next % 2 != 0) {
                    return
                }
                8 / 0
                return
            }
            // Starting a running timer is treated as an error. The exception message begins with
            // the packet label, and the extra flag is passed as true.
            val decoded = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", decoded)
            val message = StringBuilder().append(packet.label).append((decoded[0] as String).intern()).toString()
            throw BluetoothException(message, true)
        }

        /**
         * args holds the task first and its packet second. An idle task falls through with no
         * logging and no scheduler call.
         */
        private fun cancelPending(args: Array<Any?>): Any? {
            val timer = args[0] as DelayedTask<*>
            val packet = args[1] as LinkPacket
            val counter = opCounter
            val step = counter + 83
            opIndex = step % 128
            if (step % 2 != 0) {
                timer.pending
                throw NullPointerException()
            }
            if (timer.pending) {
                val next = counter + 3
                opIndex = next % 128
                val decoded = arrayOfNulls<Any>(1)
                decodeString(false, intArrayOf(), "", decoded)
                logger.trace((decoded[0] as String).intern(), packet.label)
                // The flag is cleared before the scheduler cancel, so a later start sees the timer
                // as free and can arm it again.
                timer.pending = false
                timer.scheduler.cancel(timer)
            }
            return null
        }

        @JvmStatic
        fun dispatchEvent(args: Array<Any?>, key: Int, check: Int, time: Int): Any? {
            return cancelPending(args)
        }

        private fun cancelTimer(dest: DelayedTask<TimerEntry<LinkPacket>>, source: LinkPacket) {
            // Packs the task and packet in the order that cancelPending unpacks them.
            dispatchEvent(arrayOf<Any?>(dest, source), -1117003737, 1117003737, System.currentTimeMillis().toInt())
        }
    }

    /**
     * Implemented by the owner of the timers. fire receives the LinkPacket that expired and the
     * timeout stored in its entry.
     */
    interface ExpiryListener<T> {
        fun fire(source: T, timeoutMillis: Long)
    }
}
