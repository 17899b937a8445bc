/*
 * Runs tasks on an Android Handler through a scheduler interface, guarded by a cancelled flag
 * that, once set, makes every later post or removal refuse and report false. Callers must assign
 * the handler before scheduling. Each public method catches its own exceptions, logs a warning and
 * returns false, so failures are not thrown to the caller. The warning texts come from the
 * companion's decodeString, which rebuilds characters from a shared table through reflectively
 * resolved methods cached in ReflectionCache. The companion's initialiser fills that shared data
 * before it looks up the logger.
 */
package com.assaabloy.mobilekeys.api.internal.dispatch

import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex
import java.lang.reflect.Method

/**
 * Subclasses supply the handler. Nothing ever resets the cancelled flag, so an instance can be
 * cancelled only once.
 */
abstract class HandlerDispatcher : TaskScheduler {
    /**
     * Every method dereferences this with !!. In the try-guarded methods an unset handler shows up
     * as a logged warning and a false result.
     */
    internal var handler: Handler? = null
    private var cancelled = false

    open fun isCancelled(): Boolean {
        return cancelled
    }

    open fun isOnHandlerThread(): Boolean {
        // This compares the caller's thread with the looper's thread. It throws if no handler has
        // been assigned.
        return Thread.currentThread() == handler!!.looper.thread
    }

    // Hook invoked once the dispatcher has been cancelled.
    open fun onCancelled() {}

    open fun cancelAll(): Boolean {
        return cancelAll(null)
    }

    /**
     * The boolean returned by Handler.post is ignored, so true here means only that the cancelled
     * check passed and no exception was thrown.
     */
    override fun post(runnable: Runnable): Boolean {
        try {
            if (cancelled) {
                // Each warning text is written by decodeString into slot 0 of a one-element array.
                val out = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", out)
                logger.warn((out[0] as String).intern())
                return false
            }
            handler!!.post(runnable)
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", out)
            logger.warn((out[0] as String).intern(), e)
            return false
        }
        return true
    }

    open fun runOrPostAtFront(runnable: Runnable): Boolean {
        try {
            if (cancelled) {
                val out = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", out)
                logger.warn((out[0] as String).intern())
                return false
            }
            // On the handler thread the task runs inline, before this method returns. From other
            // threads it is queued ahead of all pending messages.
            if (isOnHandlerThread()) {
                runnable.run()
            } else {
                handler!!.postAtFrontOfQueue(runnable)
            }
            return true
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", out)
            logger.warn((out[0] as String).intern(), e)
        }
        return false
    }

    /**
     * The flag is set before the queue is cleared, so a second call returns false and runs neither
     * the final task nor onCancelled again.
     */
    fun cancelAll(finalTask: Runnable?): Boolean {
        try {
            if (cancelled) {
                return false
            }
            cancelled = true
            // A null token clears every pending callback and message for this handler.
            handler!!.removeCallbacksAndMessages(null)
            if (finalTask != null) {
                // The final task goes straight to the handler and bypasses post's cancelled check,
                // so it still runs after cancellation.
                handler!!.post(finalTask)
            }
            onCancelled()
            return true
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", out)
            logger.warn((out[0] as String).intern(), e)
        }
        return false
    }

    // One task leaves the queue; the executor keeps running.
    override fun cancel(task: Runnable): Boolean {
        return remove(task)
    }

    /**
     * Removing a task that is not queued changes nothing but still returns true. After
     * cancellation this returns false without touching the queue.
     */
    override fun remove(runnable: Runnable): Boolean {
        try {
            if (cancelled) {
                return false
            }
            handler!!.removeCallbacks(runnable)
            return true
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeString(true, intArrayOf(), "", out)
            logger.warn((out[0] as String).intern(), e)
        }
        return false
    }

    open fun repostAtFront(runnable: Runnable): Boolean {
        // The task is removed first so a queued copy does not run twice. The result is true only
        // if both steps succeed; after cancellation both steps refuse.
        val removed = remove(runnable)
        return runOrPostAtFront(runnable) and removed
    }

    open fun repostDelayed(runnable: Runnable, delayMillis: Long): Boolean {
        val removed = remove(runnable)
        return postDelayed(runnable, delayMillis) and removed
    }

    /**
     * The delay is measured by the handler's uptime clock, and false is returned only when
     * cancelled or when posting throws.
     */
    override fun postDelayed(runnable: Runnable, delayMillis: Long): Boolean {
        try {
            if (cancelled) {
                val out = arrayOfNulls<Any>(1)
                decodeString(true, intArrayOf(), "", out)
                logger.warn((out[0] as String).intern())
                return false
            }
            handler!!.postDelayed(runnable, delayMillis)
            return true
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeString(false, intArrayOf(), "", out)
            logger.warn((out[0] as String).intern(), e)
        }
        return false
    }

    companion object {
        /**
         * These three fields are shared by every decodeString and decodeBytes call.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var table: CharArray? = null
        private val logger: Log4KeysLogger

        /**
         * The data arrays are filled before the logger lookup, so any decoding that runs later
         * finds them set.
         */
        init {
            initNameData()
            initTable()
            logger = try {
                val args = arrayOf<Any?>(HandlerDispatcher::class.java)
                val cache = ReflectionCache.cache
                // The Method is looked up only on a cache miss and is then stored under this fixed
                // key.
                var method = cache[-697036319]
                if (method == null) {
                    // The class is chosen by resolveClass from three numbers computed from
                    // ViewConfiguration and View values.
                    method = (ReflectionCache.resolveClass(752 - (ViewConfiguration.getTapTimeout() shr 16),
                            (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                            View.combineMeasuredStates(0, 0) + 43) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (t: Throwable) {
                // The cause of an InvocationTargetException is rethrown, so a failure in the
                // target surfaces as itself and makes class initialisation fail.
                throw t.cause ?: t
            }
        }

        @JvmStatic
        fun initTable() {
            // Calling this later replaces the table that every later decode reads.
            table = charArrayOf()
        }

        @JvmStatic
        fun initNameData() {
            // The name bytes and the seed are set together. decodeBytes reads the bytes.
            nameBytes = byteArrayOf()
            nameSeed = 72
        }

        // Builds a string from the shared character table using the given offset, length, shift and rotation.
        private fun decodeString(reverse: Boolean, layout: IntArray, mask: String?, out: Array<Any?>) {
            // With an empty table nothing is mapped, and the layout array is never read.
            if (table!!.isEmpty()) {
                out[0] = ""
                return
            }
            // Each mask byte picks which of two reflective char functions handles the character at
            // that position. A byte of 1 picks the first.
            val maskBytes: ByteArray? = mask?.toByteArray(charset(""))
            val cursor = DecodeIndex()
            // The layout array must hold at least four ints: offset, length, shift and rotation.
            val offset = layout[0]
            val length = layout[1]
            val shift = layout[2]
            val rotation = layout[3]
            var source = table
            if (source != null) {
                val size = source.size
                val mapped = CharArray(size)
                // Every table character goes through a reflective one-int method into a fresh
                // array. The shared table itself stays unchanged.
                for (i in 0 until size) {
                    val current = source[i]
                    val charValue = try {
                        val args = arrayOf<Any?>(current.code)
                        val cache = ReflectionCache.cache
                        var method = cache[-960256294]
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(TextUtils.indexOf("", "", 0, 0) + 2165,
                                    (43229 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                    20 - Gravity.getAbsoluteGravity(0, 0)) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeBytes(0, 0, 0, name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-960256294] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    mapped[i] = charValue
                }
                source = mapped
            }
            var chars = CharArray(length)
            // The range from offset to offset + length must lie inside the table, or arraycopy
            // throws.
            System.arraycopy(source, offset, chars, 0, length)
            if (maskBytes != null) {
                val decoded = CharArray(length)
                cursor.value = 0
                var previous = '\u0000'
                // The loop body never increments cursor.value itself. It relies on the reflective
                // call that receives the cursor to advance it.
                while (cursor.value < length) {
                    val position = cursor.value
                    if (maskBytes[position].toInt() == 1) {
                        val current = chars[position]
                        decoded[position] = try {
                            val args = arrayOf<Any?>(current.code, previous.code)
                            val cache = ReflectionCache.cache
                            var method = cache[313208980]
                            if (method == null) {
                                val classSeed = 472 - TextUtils.getCapsMode("", 0, 0)
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                val owner = ReflectionCache.resolveClass(classSeed,
                                        (1 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar(),
                                        52 - TextUtils.lastIndexOf("", '0', 0)) as Class<*>
                                method = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[313208980] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                    } else {
                        val current = chars[position]
                        decoded[position] = try {
                            val args = arrayOf<Any?>(current.code, previous.code)
                            val cache = ReflectionCache.cache
                            var method = cache[-1102400338]
                            if (method == null) {
                                val owner = ReflectionCache.resolveClass(1154 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                        ((ViewConfiguration.getWindowTouchSlop() shr 8) + 20922).toChar(),
                                        19 - View.MeasureSpec.getMode(0)) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeBytes(0, 0, 3, name)
                                method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[-1102400338] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                    }
                    previous = decoded[cursor.value]
                    try {
                        val args = arrayOf<Any?>(cursor, cursor)
                        val cache = ReflectionCache.cache
                        var method = cache[-1065176232]
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass((ViewConfiguration.getScrollBarSize() shr 8) + 1908,
                                    (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                    (ViewConfiguration.getWindowTouchSlop() shr 8) + 20) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeBytes(0, 0, 1, name)
                            method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1065176232] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                }
                chars = decoded
            }
            // This rotates left by rotation places: "abcde" with length 5 and rotation 2 becomes
            // "cdeab". Rotation must not exceed length.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                System.arraycopy(copy, 0, chars, length - rotation, rotation)
                System.arraycopy(copy, rotation, chars, 0, length - rotation)
            }
            // Reversal happens after rotation, so "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                cursor.value = 0
                while (cursor.value < length) {
                    reversed[cursor.value] = chars[length - cursor.value - 1]
                    cursor.value++
                }
                chars = reversed
            }
            // Each char code drops by layout[2], which is the same value as shift: with a shift of
            // 3, 'd' becomes 'a'.
            if (shift > 0) {
                cursor.value = 0
                while (cursor.value < length) {
                    chars[cursor.value] = chars[cursor.value] - layout[2]
                    cursor.value++
                }
            }
            val str = String(chars)
            out[0] = str
        }

        // Builds a reflection member name from the accumulated name bytes.
        private fun decodeBytes(lengthSeed: Int, offsetSeed: Short, valueSeed: Byte, out: Array<Any?>) {
            // The size is 1 - lengthSeed * 4, so a lengthSeed of -1 gives five bytes and a
            // lengthSeed of 0 gives one.
            var position = 3 - offsetSeed * 4
            val size = 1 - lengthSeed * 4
            val source = nameBytes
            var value = valueSeed + 69
            val result = ByteArray(size)
            val last = size - 1
            // Without name bytes, the starting value also takes in the start position.
            if (source == null) {
                value = position + value
            }
            var i = 0
            while (true) {
                // The running value is an Int that is cut to its low eight bits only here, so sums
                // above 127 wrap.
                result[i] = value.toByte()
                position++
                if (i == last) {
                    // This String constructor sets each char's high byte to the given 0, so each
                    // result byte maps to one char.
                    out[0] = java.lang.String(result, 0).toString()
                    return
                }
                i++
                value += source!![position]
            }
        }
    }
}
