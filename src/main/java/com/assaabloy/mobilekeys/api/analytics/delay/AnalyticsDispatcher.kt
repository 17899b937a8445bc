/*
 * Runs caller-supplied callbacks on three coroutine scopes that share one dispatcher and one
 * exception handler, each scope with its own SupervisorJob, so one failed task cancels neither its
 * siblings nor the other scopes. handleResult and handleError keep the Job they last launched and
 * skip a new launch while that Job is active, while handleAlert launches on every call. Any
 * uncaught exception from these tasks reaches LoggingExceptionHandler. It gets a logger and builds
 * a message through static methods that it looks up by reflection and caches in ReflectionCache,
 * then logs that message with the exception. The handler's companion holds counters and keys that
 * the helper methods read and step on every call.
 */
package com.assaabloy.mobilekeys.api.analytics.delay

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState2
import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.sign
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.lang.reflect.Method

/**
 * Runs analytics work on separate supervised coroutine scopes. A listener or indexed
 * job is not started again while the previous one is still active.
 */
open class AnalyticsDispatcher private constructor(
    dispatcher: CoroutineDispatcher,
) : ResultListener {
    /**
     * One handler instance is shared by all three scopes, so an uncaught failure from any launched
     * task takes the same logging path; the handler keeps this dispatcher as its owner.
     */
    private val exceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler(this)

    /**
     * Used only by handleAlert; because of the SupervisorJob, one failing alert task leaves other
     * running alert tasks untouched.
     */
    private val eventScope =
        CoroutineScope(
            dispatcher + SupervisorJob() + exceptionHandler,
        )

    /**
     * Scope for handleError tasks, kept apart from the other two so its SupervisorJob and
     * cancellations affect only indexed work.
     */
    private val indexedScope =
        CoroutineScope(
            dispatcher + SupervisorJob() + exceptionHandler,
        )

    /**
     * Scope for handleResult tasks; like the other scopes it combines the shared dispatcher, its
     * own SupervisorJob and the shared handler.
     */
    private val listenerScope =
        CoroutineScope(
            dispatcher + SupervisorJob() + exceptionHandler,
        )

    /**
     * Job last launched by handleError, or null before the first call; a call made while it is
     * active is dropped, not queued.
     */
    private var indexedJob: Job? = null
    /**
     * Job last launched by handleResult, or null before the first call; it gates later calls the
     * same way indexedJob gates handleError.
     */
    private var pendingJob: Job? = null

    /**
     * Public entry point that picks Dispatchers.IO, so callbacks run on background threads rather
     * than the main thread.
     */
    constructor() : this(Dispatchers.IO)

    /**
     * The listener is ignored while the previous pending task is still active; once that Job has
     * completed or been cancelled, the next call launches again. For example, two calls in quick
     * succession launch once, and the second returns at once while the first still runs.
     */
    final override fun handleResult(listener: () -> Unit) {
        if (pendingJob?.isActive == true) {
            return
        }

        // The task built from the listener becomes the coroutine body, and the returned Job is
        // stored so the check above can see it on the next call.
        pendingJob = listenerScope.launch(block = SuspendStringTask(listener))
    }

    /**
     * The gate looks only at indexedJob and not at index, so a call with index 3 is still dropped
     * while a task started with index 1 is active.
     */
    final override fun handleError(index: Int, listener: () -> Unit) {
        if (indexedJob?.isActive == true) {
            return
        }

        // The index and listener both go to DelayedInvoker, which is the coroutine body; the new
        // Job replaces the finished one.
        indexedJob = indexedScope.launch(block = DelayedInvoker(index, listener))
    }

    /**
     * Nothing gates this path and the Job is not kept, so alert tasks may overlap and cannot be
     * cancelled one by one from this class.
     */
    final override fun handleAlert(event: () -> Unit) {
        eventScope.launch(block = SuspendRunnerTask(event))
    }

    /**
     * Logs uncaught coroutine exceptions with a message decoded at runtime.
     */
    class LoggingExceptionHandler(private val owner: AnalyticsDispatcher) : AbstractCoroutineContextElement(
        CoroutineExceptionHandler.Key,
    ), CoroutineExceptionHandler {
        /**
         * Companion state is shared by every handler instance; the counters are stepped modulo 128
         * on each call, so their values depend on how many calls came before.
         */
        companion object {
            // Bit pattern 0xfdcebb714ee0016e
            private val XOR_MASK = 0xfdcebb714ee0016eUL.toLong()

            /**
             * Step table read by decodeMethodName; the init block sets it once, and the method
             * starts with its running value and adds table bytes to it.
             */
            private var methodNameBytes: ByteArray? = null
            private var methodNameSeed: Int = 0
            private var encodedShorts: ShortArray? = null
            private var mixCounter: Int = 0
            private var mixState: Int = 1
            private var handlerCounter: Int = 0
            private var handlerState: Int = 1
            /**
             * decodeKey, lengthKey and offsetKey are read by decodeString but never assigned in
             * this code; lengthKey and offsetKey are also XOR-ed with XOR_MASK before use.
             */
            private var decodeKey: Int = 748589771
            private var lengthKey: Int = 1323303285
            private var offsetKey: Int = 341211848
            /**
             * While this array is empty, decodeString writes an empty string into out and returns
             * before any reflective lookup.
             */
            private var encodedBytes: ByteArray? = byteArrayOf()

            init {
                // Runs once, when the companion is first loaded, so the method-name table exists
                // before any decode call can need it.
                initMethodNameTable()
            }

            private fun initMethodNameTable() {
                methodNameBytes = byteArrayOf()
                methodNameSeed = 96
            }

            /**
             * Decodes an obfuscated string into [out] at index 0, resolving the helper
             * methods through [ReflectionCache].
             */
            private fun decodeString(
                key: Int,
                lengthSeed: Int,
                xorKey: Byte,
                addKey: Short,
                offset: Int,
                out: Array<Any?>,
            ) {
                // Early exit on an empty table; the !! means a null table would throw instead.
                if (encodedBytes!!.isEmpty()) {
                    out[0] = ""
                    return
                }
                // Holds position, counter, current and previous character across the decode steps
                // below.
                val state = DecodeState2()
                val builder = StringBuilder()
                val lengthMask = lengthKey
                // The length comes from a static two-int method loaded through ReflectionCache
                // under key -64891814; after the first lookup the cached Method is reused, so the
                // class load and the name building happen only once.
                var length = try {
                    val args = arrayOf<Any?>(lengthSeed, lengthMask)
                    val cache = ReflectionCache.cache
                    var lengthMethod = cache[-64891814]
                    if (lengthMethod == null) {
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val type = ReflectionCache.loadClass(
                            globalActionKeyTimeout.sign + 2046,
                            (TextUtils.getOffsetBefore("", 0) + 64427).toChar(),
                            (Process.myPid() shr 22) + 19,
                        ) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 1, 0, nameOut)
                        lengthMethod = type.getMethod(nameOut[0] as String, Int::class.java, Int::class.java)
                        cache[-64891814] = lengthMethod
                    }
                    (lengthMethod as Method).invoke(null, *args) as Int
                } catch (t: Throwable) {
                    // Method.invoke wraps the target's exception in InvocationTargetException;
                    // rethrowing the cause brings the original exception to the caller.
                    throw t.cause ?: t
                }
                // -1 means the length has to be read from the encoded tables
                val fromTable = if (length == -1) 1 else 0
                if (fromTable != 0) {
                    val first = mixCounter + 21
                    var second = first % 128
                    mixState = second
                    var table: ByteArray?
                    if (first % 2 == 0) {
                        table = encodedBytes
                        // Always fails on this branch
                        37 / 0
                    } else {
                        table = encodedBytes
                    }
                    if (table != null) {
                        second += 101
                        mixCounter = second % 128
                        val size: Int
                        val copy: ByteArray
                        var index: Int
                        // The parity of the stepped counter sets the start index; when it starts
                        // at 1, copy[0] keeps its zero default.
                        if (second % 2 != 0) {
                            size = table.size
                            copy = ByteArray(size)
                            index = 1
                        } else {
                            size = table.size
                            copy = ByteArray(size)
                            index = 0
                        }
                        // Each byte goes through a second cached single-int method, key
                        // -1635358463, and the returned Byte fills the copy at the same index.
                        while (index < size) {
                            val value = table[index]
                            val converted = try {
                                val args = arrayOf<Any?>(value.toInt())
                                val cache = ReflectionCache.cache
                                var byteMethod = cache[-1635358463]
                                if (byteMethod == null) {
                                    val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                                    val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                                    val type = ReflectionCache.loadClass(
                                        1390 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1),
                                        (1 - zoomControlsTimeout.sign).toChar(),
                                        24 - View.MeasureSpec.getMode(0),
                                    ) as Class<*>
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeMethodName(0, 0, 0, nameOut)
                                    byteMethod = type.getMethod(nameOut[0] as String, Int::class.java)
                                    cache[-1635358463] = byteMethod
                                }
                                (byteMethod as Method).invoke(null, *args) as Byte
                            } catch (t: Throwable) {
                                throw t.cause ?: t
                            }
                            copy[index] = converted
                            index++
                        }
                        val third = mixState + 75
                        mixCounter = third % 128
                        table = copy
                    }
                    // The length byte's position comes from the same cached two-int method as
                    // above, called with offset and offsetKey.
                    if (table != null) {
                        val source = encodedBytes
                        val indexKey = offsetKey
                        val sourceIndex = try {
                            val args = arrayOf<Any?>(offset, indexKey)
                            val cache = ReflectionCache.cache
                            var indexMethod = cache[-64891814]
                            if (indexMethod == null) {
                                val type = ReflectionCache.loadClass(
                                    2047 - View.resolveSizeAndState(0, 0, 0),
                                    (64427 - TextUtils.indexOf("", "", 0)).toChar(),
                                    19 - View.MeasureSpec.getMode(0),
                                ) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeMethodName(0, 1, 0, nameOut)
                                indexMethod = type.getMethod(nameOut[0] as String, Int::class.java, Int::class.java)
                                cache[-64891814] = indexMethod
                            }
                            (indexMethod as Method).invoke(null, *args) as Int
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                        // The sum is narrowed to a byte, so it wraps into -128..127; a sum of 200
                        // becomes -56, and the length check below then skips decoding.
                        length = ((source!![sourceIndex].toLong() xor XOR_MASK).toInt().toByte() +
                            (lengthKey.toLong() xor XOR_MASK).toInt()).toByte().toInt()
                    } else {
                        // The short-table path narrows to a short instead, giving a range of
                        // -32768..32767.
                        length = ((encodedShorts!![offset + (offsetKey.toLong() xor XOR_MASK).toInt()].toLong() xor XOR_MASK)
                            .toInt().toShort() + (lengthKey.toLong() xor XOR_MASK).toInt()).toShort().toInt()
                    }
                }
                // A length of zero or less leaves the builder empty, so the string written to out
                // is empty.
                if (length > 0) {
                    // Decoding starts at this position and walks backwards, because each step
                    // below reads at state.position and then decrements it.
                    val start = offset + length - 2 + (offsetKey.toLong() xor XOR_MASK).toInt()
                    val adjust: Int
                    if (fromTable != 0) {
                        adjust = 1
                    } else {
                        val next = mixState + 69
                        mixCounter = next % 128
                        adjust = 0
                    }
                    // The extra 1 applies only when the length came from the byte table.
                    state.position = start + adjust
                    val seed = decodeKey
                    // The first character comes from a cached four-argument static method given
                    // the state, key, decodeKey and builder; the code then appends state.current
                    // to the StringBuilder that call returns.
                    val result = try {
                        val args = arrayOf<Any?>(state, key, seed, builder)
                        val cache = ReflectionCache.cache
                        var firstCharMethod = cache[466111261]
                        if (firstCharMethod == null) {
                            val classIndex = TextUtils.indexOf("", '0', 0, 0) + 2536
                            val classKey = ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 10579).toChar()
                            val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val type = ReflectionCache.loadClass(
                                classIndex,
                                classKey,
                                19 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1),
                            ) as Class<*>
                            firstCharMethod = type.getMethod("", Any::class.java, Int::class.java, Int::class.java, Any::class.java)
                            cache[466111261] = firstCharMethod
                        }
                        (firstCharMethod as Method).invoke(null, *args)
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    (result as StringBuilder).append(state.current)
                    // Each later character is built from the previous one, so previous must be set
                    // before the loop.
                    state.previous = state.current
                    // The XOR-ed copy is used only for its null check; the loop below reads
                    // encodedBytes directly.
                    var table = encodedBytes
                    if (table != null) {
                        val next = mixCounter + 101
                        mixState = next % 128
                        val size = table.size
                        val copy = ByteArray(size)
                        for (index in 0 until size) {
                            val step = mixState + 101
                            mixCounter = step % 128
                            copy[index] = (table[index].toLong() xor XOR_MASK).toInt().toByte()
                        }
                        table = copy
                    }
                    // useBytes is 1 when the byte table exists, which selects the byte-reading
                    // branch of the loop.
                    val useBytes: Int
                    if (table == null) {
                        useBytes = 0
                    } else {
                        val next = mixState + 107
                        mixCounter = next % 128
                        useBytes = 1
                    }
                    // The counter starts at 1 because the first character is already appended;
                    // with length 5 the loop adds four more, giving five characters.
                    state.counter = 1
                    while (state.counter < length) {
                        if (useBytes != 1) {
                            // Each character is the previous character code plus ((encoded +
                            // addKey) narrowed, XOR xorKey); with previous 97, a narrowed sum of 3
                            // and xorKey 0, the next code is 100.
                            val encoded = (encodedShorts!![state.position--].toLong() xor XOR_MASK).toInt().toShort()
                            state.current = (state.previous.code + ((encoded + addKey).toShort().toInt() xor xorKey.toInt())).toChar()
                        } else {
                            val next = mixCounter + 35
                            mixState = next % 128
                            if (next % 2 != 0) {
                                // The same delta rule as the short path, but reading bytes and
                                // narrowing the sum to a byte.
                                val encoded = (encodedBytes!![state.position--].toLong() xor XOR_MASK).toInt().toByte()
                                state.current = (state.previous.code + ((encoded + addKey).toByte().toInt() xor xorKey.toInt())).toChar()
                            } else {
                                val source = encodedBytes
                                val position = state.position
                                state.position = position + 0
                                val encoded = (source!![position].toLong() / -157982841582386834L).toInt().toByte()
                                state.current = (state.previous.code shr
                                    ((encoded.toInt() shl addKey.toInt()).toByte().toInt() xor xorKey.toInt())).toChar()
                            }
                        }
                        // Every character goes into the local builder, which produces the final
                        // string.
                        builder.append(state.current)
                        state.previous = state.current
                        state.counter++
                    }
                }
                // The caller reads the result from out[0]; it is empty whenever length was not
                // positive.
                out[0] = builder.toString()
            }

            /**
             * Builds a reflective method name from [methodNameBytes] into [out] at index 0.
             */
            private fun decodeMethodName(
                count: Byte,
                seed: Int,
                start: Byte,
                out: Array<Any?>,
            ) {
                // Output length is count*4+1, so a count of 2 gives nine characters; the running
                // value starts at 120 - seed*2 and the table index at start*2+4.
                val size = count * 4 + 1
                val table = methodNameBytes
                var value = 120 - seed * 2
                var index = start * 2 + 4
                val bytes = ByteArray(size)
                var position: Int
                if (table == null) {
                    value += index
                    index++
                    position = 0
                } else {
                    position = 0
                }
                // Each pass stores the running value as a byte and then adds the next table byte,
                // so every character is a running sum of table entries.
                while (true) {
                    val next = position + 1
                    bytes[position] = value.toByte()
                    // The loop ends right after the last byte is stored, so the table is read
                    // size-1 times.
                    if (next == size) {
                        // Each byte becomes one char with a zero high byte
                        out[0] = String(CharArray(size) { (bytes[it].toInt() and 0xff).toChar() })
                        return
                    }
                    value += table!![index]
                    index++
                    position = next
                }
            }
        }

        override fun handleException(
            context: CoroutineContext,
            exception: Throwable,
        ) {
            // Steps the shared counters before the logger lookup, as every call through this path
            // does.
            val first = handlerState + 57
            handlerCounter = first % 128
            // The logger comes from a cached static method, key -697036319, called with
            // AnalyticsDispatcher's class; its exceptions are unwrapped the same way as in
            // decodeString.
            val logger: Log4KeysLogger = try {
                val args = arrayOf<Any?>(AnalyticsDispatcher::class.java)
                val cache = ReflectionCache.cache
                var loggerMethod = cache[-697036319]
                if (loggerMethod == null) {
                    val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                    loggerMethod = (ReflectionCache.loadClass(
                        752 - packedPositionForGroup.sign,
                        (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                        43 - Color.alpha(0),
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = loggerMethod
                }
                (loggerMethod as Method).invoke(null, *args) as Log4KeysLogger
            } catch (t: Throwable) {
                throw t.cause ?: t
            }
            // The decode arguments are computed from platform calls on every invocation and passed
            // straight to decodeString.
            val key = Process.getGidForName("") - 1652462401
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val lengthSeed = 1 - elapsedRealtime.sign
            val xorKey = (9 - Color.red(0)).toByte()
            val minVolume = AudioTrack.getMinVolume()
            val addKey = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1).toShort()
            val offset = TextUtils.lastIndexOf("", '0', 0, 0) - 1521908645
            val out = arrayOfNulls<Any>(1)
            decodeString(key, lengthSeed, xorKey, addKey, offset, out)
            // The decoded text is interned and logged at error level together with the uncaught
            // exception.
            logger.error((out[0] as String).intern(), exception)
            val next = handlerCounter + 9
            handlerState = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
        }
    }
}
