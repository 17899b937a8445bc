/*
 * Implements ReaderCallback by writing one fixed message at info level for each error, received
 * intent and broadcast intent, and ignores the text and intent passed in. The constructor builds
 * both the logger and the message. The logger comes from a static method found by reflection. The
 * message comes from decrypt, which slices a key-described range of characters, passes each one
 * through reflected per-character methods, then rotates, reverses and lowers them. Reflected
 * methods are stored in ReflectionCache.methodCache under integer keys, so later calls reuse them.
 * Companion counters, kept below 128, choose the branches and are shared by all instances.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.content.Intent
import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex
import java.lang.reflect.Method

internal class BleEventLogger2 : ReaderCallback {
    /**
     * Set once in init; every callback writes through it at info level.
     */
    private val logger: Log4KeysLogger
    /**
     * Built once in init by decrypt and interned; all three callbacks log this same string
     * whatever arguments they get.
     */
    private val logMessage: String

    init {
        // The logger factory is resolved reflectively and cached by key
        logger = try {
            val args = arrayOf<Any?>(BleEventLogger2::class.java)
            val cache = ReflectionCache.methodCache
            // On a cache miss the class is loaded and the method is looked up, then stored under
            // the same key, so later constructions skip the reflective lookup.
            var method = cache[-697036319]
            if (method == null) {
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                // Adds the sign of the elapsed time to 751: a positive reading gives 752, and zero
                // gives 751.
                val classId = (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1) + 751
                // A touch slop below 256 shifted right by 8 gives char 0.
                val classKey = (ViewConfiguration.getTouchSlop() shr 8).toChar()
                val scrollFriction = ViewConfiguration.getScrollFriction()
                method = (ReflectionCache.loadClass(
                    classId,
                    classKey,
                    44 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)
                ) as Class<*>).getMethod("", Class::class.java)
                cache[-697036319] = method
            }
            (method as Method).invoke(null, *args) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps an exception thrown by the target in InvocationTargetException;
            // rethrowing its cause surfaces the target's own exception, and other failures are
            // rethrown as they are.
            throw e.cause ?: e
        }
        // decrypt hands back its result through this one-slot array rather than a return value.
        val result = arrayOfNulls<Any>(1)
        decrypt(true, intArrayOf(), "", result)
        // The cast relies on decrypt filling slot 0 with a String, which both of its exit paths
        // do.
        logMessage = (result[0] as String).intern()
    }

    override fun onError(message: String) {
        // With callCounter 0, step is 121, so callParity becomes 121; the odd step selects branch
        // 85, which logs and then sets callParity to 23.
        val step = callCounter + 121
        callParity = step % 128
        val branch = if (step % 2 == 0) 3 else 85
        val logger = this.logger
        if (branch == 3) {
            logger.info(logMessage)
            throw NullPointerException()
        }
        logger.info(logMessage)
        val next = callCounter + 23
        callParity = next % 128
    }

    override fun onIntentReceived(message: String, intent: Intent?) {
        // With callCounter 0, step 71 is odd, so branch 49 logs once; next is 43, also odd, so the
        // final check picks 44 and the method returns normally.
        val step = callCounter + 71
        callParity = step % 128
        val branch = if (step % 2 == 0) 13 else 49
        val logger = this.logger
        if (branch != 13) {
            logger.info(logMessage)
        } else {
            logger.info(logMessage)
            throw ArithmeticException("/ by zero")
        }
        val next = callCounter + 43
        callParity = next % 128
        if ((if (next % 2 == 0) 28 else 44) == 28) {
            throw NullPointerException()
        }
    }

    override fun onIntentBroadcast(message: String, intent: Intent) {
        // Unlike the other callbacks, this one reads callParity and writes callCounter; from the
        // initial callParity of 1, step is 14, which is even, so branch 27 logs and returns.
        val step = callParity + 13
        callCounter = step % 128
        val branch = if (step % 2 != 0) 33 else 27
        logger.info(logMessage)
        if (branch == 33) {
            throw ArithmeticException("/ by zero")
        }
    }

    companion object {
        /**
         * Byte table read by nameOf, one delta for each character after the first; initTables sets
         * it to an empty array.
         */
        private var nameTable: ByteArray? = null
        private var nameSeed = 0
        /**
         * These counters are stepped inside decrypt and reduced modulo 128 on each write.
         */
        private var decodeCounter = 0
        private var decodeParity = 0
        /**
         * These counters choose the callback branches and are reduced modulo 128 on each write.
         */
        private var callCounter = 0
        private var callParity = 0
        /**
         * Source characters for decrypt; when non-null, each one is mapped through a reflected
         * method before slicing.
         */
        private var encodedChars: CharArray? = null

        init {
            // The companion init finishes before any constructor runs, so nameTable and the
            // counters are set by the time init calls decrypt.
            initTables()
            decodeCounter = 0
            decodeParity = 1
            callCounter = 0
            callParity = 1
            encodedChars = charArrayOf()
        }

        @JvmStatic
        fun initTables() {
            nameTable = byteArrayOf()
            nameSeed = 103
        }

        /**
         * Decodes [data] using [keys] (offset, length, subtrahend, rotation) and stores the
         * resulting string in out[0].
         */
        @JvmStatic
        private fun decrypt(reverse: Boolean, keys: IntArray, data: String?, out: Array<Any?>) {
            // Empty keys return an empty result at once. Otherwise keys needs at least four
            // entries, and begin + count must fit the source, or the copy below throws
            // IndexOutOfBoundsException.
            if (keys.isEmpty()) {
                out[0] = ""
                return
            }
            // ISO-8859-1 turns each char below 256 into one byte, so the bytes line up with
            // character positions.
            val bytes = data?.toByteArray(Charsets.ISO_8859_1)
            val decodeIndex = DecodeIndex()
            val begin = keys[0]
            val count = keys[1]
            val slash = keys[2]
            val shift = keys[3]
            // With the empty array set in the companion init, the mapping loop below runs zero
            // times.
            var source = encodedChars
            if (source != null) {
                val step = decodeCounter + 71
                decodeParity = step % 128
                val length = source.size
                val decoded = CharArray(length)
                for (position in 0 until length) {
                    val innerStep = decodeCounter + 123
                    decodeParity = innerStep % 128
                    val encoded = source[position]
                    val charValue = try {
                        val args = arrayOf<Any?>(encoded.code)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-960256294]
                        if (method == null) {
                            val scrollFriction = ViewConfiguration.getScrollFriction()
                            val decoderClass = ReflectionCache.loadClass(
                                2165 - (ViewConfiguration.getEdgeSlop() shr 16),
                                (43231 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar(),
                                Process.getGidForName("") + 21
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            // nameOf builds the reflected method's name from its base argument.
                            nameOf(0, 0, 3, name)
                            method = decoderClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-960256294] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decoded[position] = charValue
                }
                source = decoded
            }
            var chars = CharArray(count)
            // Takes count characters starting at begin; every later step works on exactly count
            // characters.
            System.arraycopy(source, begin, chars, 0, count)
            if (bytes != null) {
                val step = decodeCounter + 31
                decodeParity = step % 128
                val decoded: CharArray
                var previous: Char
                // The parity of the step seeds the chaining character with code 1 or code 0.
                if (step % 2 == 0) {
                    decoded = CharArray(count)
                    decodeIndex.index = 0
                    previous = '\u0001'
                } else {
                    decoded = CharArray(count)
                    decodeIndex.index = 0
                    previous = '\u0000'
                }
                while (true) {
                    val position = decodeIndex.index
                    if (position >= count) {
                        chars = decoded
                        break
                    }
                    // A flag byte of 1 selects the first reflected two-int method; any other value
                    // selects the second. Both combine the current character with the previous
                    // decoded one.
                    if (bytes[position].toInt() == 1) {
                        val current = chars[position]
                        val charValue = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            val cache = ReflectionCache.methodCache
                            var method = cache[313208980]
                            if (method == null) {
                                val decoderClass = ReflectionCache.loadClass(
                                    TextUtils.lastIndexOf("", '0', 0) + 473,
                                    TextUtils.indexOf("", "", 0, 0).toChar(),
                                    Color.blue(0) + 53
                                ) as Class<*>
                                method = decoderClass.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[313208980] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = charValue
                    } else {
                        val current = chars[position]
                        val charValue = try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1102400338]
                            if (method == null) {
                                val minVolume = AudioTrack.getMinVolume()
                                val decoderClass = ReflectionCache.loadClass(
                                    1154 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                                    (20922 - View.resolveSize(0, 0)).toChar(),
                                    TextUtils.indexOf("", "", 0) + 19
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                nameOf(0, 0, 0, name)
                                method = decoderClass.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[-1102400338] = method
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[position] = charValue
                    }
                    // Chains the decoding: the next position is combined with the character just
                    // produced, not with the raw input.
                    previous = decoded[decodeIndex.index]
                    try {
                        // The reflected method gets the index holder twice, and the loop depends
                        // on it to move index forward; the loop exits only once index reaches
                        // count.
                        val args = arrayOf<Any?>(decodeIndex, decodeIndex)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1065176232]
                        if (method == null) {
                            val advanceClass = ReflectionCache.loadClass(
                                1908 - KeyEvent.keyCodeFromString(""),
                                (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                                20 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            nameOf(0, 0, 2, name)
                            method = advanceClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1065176232] = method
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Rotates left by shift: with count 5 and shift 2, split is 3, so "abcde" becomes
            // "cdeab". A shift above count makes split negative and the copy throws.
            if (shift > 0) {
                val copy = CharArray(count)
                System.arraycopy(chars, 0, copy, 0, count)
                val split = count - shift
                System.arraycopy(copy, 0, chars, split, shift)
                System.arraycopy(copy, shift, chars, 0, split)
            }
            // Mirrors the characters: position p takes position count - p - 1, so "abc" becomes
            // "cba".
            if (reverse) {
                val step = decodeParity + 115
                decodeCounter = step % 128
                val reversed = CharArray(count)
                var position = 0
                while (true) {
                    decodeIndex.index = position
                    position = decodeIndex.index
                    if (position >= count) {
                        chars = reversed
                        break
                    }
                    reversed[position] = chars[count - position - 1]
                    position++
                }
            }
            // Lowers every character by keys[2], the same value as slash: with slash 3, 'd'
            // becomes 'a'.
            if (slash > 0) {
                var position = 0
                while (true) {
                    decodeIndex.index = position
                    position = decodeIndex.index
                    if (position >= count) {
                        break
                    }
                    chars[position] = chars[position] - keys[2]
                    position++
                }
            }
            out[0] = String(chars)
        }

        /** Builds a method name from [nameTable] and stores it in out[0]. */
        @JvmStatic
        private fun nameOf(offset: Short, half: Short, base: Int, out: Array<Any?>) {
            // The name length is always odd: half 0 gives 1 character and half 1 gives 3.
            val length = half * 2 + 1
            val table = nameTable
            // The first character's value is 72 - base; each later one adds the next table byte to
            // the previous value, reading from index 4 - offset * 4.
            var value = 72 - base
            var tableIndex = 4 - offset * 4
            val buffer = ByteArray(length)
            val last = length - 1
            var position: Int
            // With no table, the first value becomes tableIndex + last, and reading starts one
            // entry later.
            if (table == null) {
                val next = tableIndex + 1
                position = 0
                value = tableIndex + last
                tableIndex = next
            } else {
                position = 0
            }
            while (true) {
                buffer[position] = value.toByte()
                val following = position + 1
                // The length check comes before any table read, so a one-character name never
                // reads the table.
                if (position == last) {
                    // Each byte becomes the char with the same unsigned value
                    out[0] = String(buffer, Charsets.ISO_8859_1)
                    return
                }
                val delta = table!![tableIndex]
                tableIndex++
                position = following
                value += delta
            }
        }
    }
}
