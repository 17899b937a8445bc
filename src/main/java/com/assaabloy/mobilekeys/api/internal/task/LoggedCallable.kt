/*
 * Wraps a task from a provider as a Callable whose call logs one message and returns a successful
 * RetryResult holding the provider's task. All instances share the counters, lookup tables and
 * logger kept in the companion object, which its init block fills before any instance can run. The
 * log text is built by decodeChars, which resolves helper methods reflectively and keeps them in
 * ReflectionCache under fixed integer keys. Each key is looked up only on a cache miss, so later
 * calls reuse the stored Method.
 */
package com.assaabloy.mobilekeys.api.internal.task

import android.graphics.Color
import android.graphics.PointF
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState
import java.lang.reflect.Method
import java.util.concurrent.Callable

/**
 * The registry and provider are fixed at construction, but source.task is read again on every
 * buildResponse call, so each result carries whatever task the provider returns at that moment.
 */
internal class LoggedCallable(private val store: TaskRegistry, private val source: TaskProvider) :
    Callable<Any?> {

    /**
     * Fills a one-element array through decodeChars, logs that text with the provider's class
     * name, then wraps the current task. The cast of message[0] to String holds because every path
     * through decodeChars that returns normally writes a String into out[0].
     */
    private fun buildResponse(): RetryTask.RetryResult {
        store.isActive()
        val message = arrayOfNulls<Any>(1)
        decodeChars(
            TextUtils.indexOf("", '0', 0) + 31,
            ExpandableListView.getPackedPositionType(0L),
            KeyEvent.keyCodeFromString("").toChar(),
            message
        )
        // The argument is the simple name of the provider's runtime class, not of the declared
        // TaskProvider type.
        logger.debug((message[0] as String).intern(), source::class.java.simpleName)
        val item = source.task
        // success is always true on this path, so a failure can only reach the caller as a thrown
        // exception.
        val result = RetryTask.RetryResult(success = true, task = item)
        // Rolling counter; an odd step throws
        val i2 = counter + 79
        index = i2 % 128
        if (i2 % 2 != 0) {
            throw NullPointerException()
        }
        return result
    }

    /**
     * The RetryResult from buildResponse is returned typed as Any? to satisfy Callable<Any?>.
     */
    override fun call(): Any? {
        val i2 = index + 97
        counter = i2 % 128
        if (i2 % 2 == 0) {
            buildResponse()
            throw NullPointerException()
        }
        return buildResponse()
    }

    /**
     * The fields below are static and shared by every LoggedCallable.
     */
    companion object {
        private var slotBase = 0
        private var encodedBytes: ByteArray? = null
        private var encodedOffset = 0
        private var nextSlot = 0
        private var index = 0
        private var counter = 0
        private lateinit var logger: Log4KeysLogger
        private lateinit var chars: CharArray
        private var seed = 0L

        /**
         * The tables and counters are set before the logger lookup, so decodeChars and the
         * counters already hold their values by the time any instance can call buildResponse.
         */
        init {
            try {
                initEncodedBytes()
                nextSlot = 0
                slotBase = 1
                index = 0
                counter = 1
                initTables()
                // The logger is obtained through a cached reflective lookup
                logger = try {
                    val args = arrayOf<Any?>(LoggedCallable::class.java)
                    val cache = ReflectionCache.cache
                    // Only a cache miss loads the class and looks up the method, and the result is
                    // stored under the same key for later lookups.
                    var method = cache[-697036319]
                    if (method == null) {
                        method = (ReflectionCache.loadClass(
                            751 - ExpandableListView.getPackedPositionChild(0L),
                            Color.argb(0, 0, 0, 0).toChar(),
                            TextUtils.indexOf("", "") + 43
                        ) as Class<*>).getMethod("", Class::class.java)
                        cache[-697036319] = method
                    }
                    (method as Method).invoke(null, *args) as Log4KeysLogger
                } catch (th: Throwable) {
                    // Rethrowing the cause unwraps an InvocationTargetException so the throwable
                    // raised inside the invoked method surfaces directly.
                    throw th.cause ?: th
                }
                val i2 = counter + 71
                index = i2 % 128
                if (i2 % 2 != 0) {
                    throw NullPointerException()
                }
            } catch (th: Throwable) {
                // Any failure here aborts class initialisation, so the JVM reports every later use
                // of LoggedCallable as a class initialisation error.
                throw th
            }
        }

        /**
         * chars starts empty, so decodeChars takes its early return until the table holds entries.
         */
        private fun initTables() {
            chars = CharArray(0)
            seed = 5269256383396984806L
        }

        private fun initEncodedBytes() {
            encodedBytes = ByteArray(0)
            encodedOffset = 231
        }

        /**
         * Runs two passes over length positions: the first maps each table char at offset+pos
         * through two reflected calls into a long, the second narrows those longs into chars and
         * builds the String placed in out[0].
         */
        private fun decodeChars(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            // An empty table skips all reflection and still writes a String, which keeps the
            // caller's cast valid.
            if (chars.isEmpty()) {
                out[0] = ""
                return
            }
            try {
                val state = DecodeState()
                // Holds one intermediate long per output character, indexed by position.
                val values = LongArray(length)
                state.pos = 0
                // Each character is mapped through two reflective calls, then the position advances
                while (state.pos < length) {
                    val pos = state.pos
                    val step = slotBase + 123
                    nextSlot = step % 128
                    val ch = chars[offset + pos]
                    val cache = ReflectionCache.cache
                    var charMethod = cache[-1082056856]
                    if (charMethod == null) {
                        val pointLength = PointF.length(0.0f, 0.0f)
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val uptime = SystemClock.uptimeMillis()
                        val charClass = ReflectionCache.loadClass(
                            1908 - (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1),
                            (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                            21 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeString(0, 0, 0, name)
                        charMethod = charClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[-1082056856] = charMethod
                    }
                    // The char is passed as its Int code, and the reflected method's Long result
                    // becomes the mapped value.
                    val mapped = (charMethod as Method).invoke(null, ch.code) as Long
                    val position = state.pos.toLong()
                    val seedValue = seed
                    var mixMethod = cache[1116823229]
                    if (mixMethod == null) {
                        val mixClass = ReflectionCache.loadClass(
                            (android.os.Process.myTid() shr 22) + 472,
                            View.getDefaultSize(0, 0).toChar(),
                            53 - (android.os.Process.myTid() shr 22)
                        ) as Class<*>
                        mixMethod = mixClass.getMethod(
                            "",
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[1116823229] = mixMethod
                    }
                    // The mixed value depends on the mapped char, its position, the shared seed
                    // and the caller's key.
                    values[pos] = (mixMethod as Method).invoke(null, mapped, position, seedValue, key.code) as Long
                    // The loop never increments state.pos itself, so it ends only because the
                    // advance method updates the shared state object.
                    var advanceMethod = cache[-1046026790]
                    if (advanceMethod == null) {
                        val advanceClass = ReflectionCache.loadClass(
                            KeyEvent.getDeadChar(0, 0) + 2027,
                            (TextUtils.indexOf("", '0', 0) + 59589).toChar(),
                            19 - android.os.Process.getGidForName("")
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeString(0, 0, 1, name)
                        advanceMethod = advanceClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1046026790] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, state, state)
                }
                // Converting through toInt then toChar keeps only the low 16 bits of each long.
                val decoded = CharArray(length)
                state.pos = 0
                while (state.pos < length) {
                    val pos = state.pos
                    val step = slotBase + 123
                    nextSlot = step % 128
                    decoded[pos] = values[pos].toInt().toChar()
                    val cache = ReflectionCache.cache
                    var advanceMethod = cache[-1046026790]
                    if (advanceMethod == null) {
                        val advanceClass = ReflectionCache.loadClass(
                            2027 - (KeyEvent.getMaxKeyCode() shr 16),
                            (59588 - View.resolveSize(0, 0)).toChar(),
                            (ViewConfiguration.getTapTimeout() shr 16) + 20
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeString(0, 0, 1, name)
                        advanceMethod = advanceClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1046026790] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, state, state)
                }
                out[0] = String(decoded)
            } catch (th: Throwable) {
                // Unwraps reflective wrappers so callers see the underlying throwable.
                throw th.cause ?: th
            }
        }

        /**
         * With size 0, length = 1 - 0 * 4 = 1 and last = 0, so the single output byte is base * 3
         * + 107 and the loop returns before it reads the byte array.
         */
        private fun decodeString(start: Byte, size: Int, base: Byte, out: Array<Any?>) {
            val length = 1 - size * 4
            val bytes = encodedBytes
            var value = base * 3 + 107
            var cursor = 3 - start * 4
            val dst = ByteArray(length)
            var i = -1
            val last = length - 1

            if (bytes == null) {
                value += last
            }

            while (true) {
                i++
                cursor++
                dst[i] = value.toByte()
                if (i == last) {
                    // ISO-8859-1 maps each byte to exactly one char, so the String has exactly
                    // length characters.
                    out[0] = String(dst, Charsets.ISO_8859_1)
                    return
                }
                // Reached only while i is below last, which with length = 1 - size * 4 needs a
                // negative size.
                value += bytes!![cursor]
            }
        }
    }
}
