/*
 * Turns ScanResultCache.removeExpired(Long) into a one-argument Kotlin function bound to a
 * receiver. invoke casts its argument to Number and hands the long value to forwardTime, which
 * calls removeExpired on the receiver. The companion counters invokeState and forwardState are
 * shared by every instance. Each invoke and forwardTime call updates them, and their parity picks
 * the branch taken. The companion also holds a string builder, decodeString. It maps chars through
 * static methods found by reflection and cached in ReflectionCache.methodCache, then applies a
 * mask pass, rotation, reversal and shift in that order.
 */
package com.assaabloy.mobilekeys.api.ble.connection2

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex
import kotlin.Function1 as l_2
import kotlin.jvm.internal.FunctionReferenceImpl
import java.lang.reflect.Method

/**
 * Helper class for forwarding ScanTime events to removeExpired()
 */
internal class ScanTimeForwarder(target: Any?) : FunctionReferenceImpl(
    1,
    target,
    ScanResultCache::class.java,
    "removeExpired",
    "removeExpired(J)V",
    0
), l_2<Any?, Any?> {

    /**
     * The receiver is cast to ScanResultCache, so any other receiver type throws
     * ClassCastException. forwardState is recomputed from invokeState both before and after the
     * call.
     */
    private fun forwardTime(time: Long) {
        // With invokeState 124, before is 213 and forwardState becomes 85; after the call, 124 +
        // 49 = 173 sets it to 45.
        val before = invokeState + 89
        forwardState = before % 128
        val beforeParity = before % 2
        (receiver as ScanResultCache<*>).removeExpired(time)
        val after = invokeState + 49
        forwardState = after % 128
        val afterParity = after % 2
    }

    /**
     * Called when this reference is used as a function. A non-Number value throws
     * ClassCastException. The result is always Unit unless the odd branch throws.
     */
    override fun invoke(value: Any?): Any? {
        // Starting from forwardState 1, step is 124, which is even, so branch 50 is taken.
        // forwardTime then leaves forwardState odd (an even invokeState plus 49), which keeps step
        // even on the next call in one thread.
        val step = forwardState + 123
        invokeState = step % 128
        val branch = if (step % 2 != 0) 13 else 50
        val number = value as Number
        if (branch == 13) {
            forwardTime(number.toLong())
            // On this branch the time has already reached removeExpired before the
            // NullPointerException is raised.
            throw NullPointerException()
        }
        forwardTime(number.toLong())
        return Unit
    }

    companion object {
        /**
         * Byte table read by decodeName. It is reset by initTables.
         */
        private var decodeTable: ByteArray? = null
        private var decodeSeed = 0
        private var decodeCounter = 0
        private var decodeToggle = 0
        /**
         * These live in the companion, so all instances share them.
         */
        private var invokeState = 0
        private var forwardState = 0
        /**
         * Source chars that decodeString maps one by one, then slices by offset and length.
         */
        private var encodedChars: CharArray? = null

        /**
         * initTables runs before the counters are seeded, and decodeToggle and forwardState start
         * at 1.
         */
        init {
            initTables()
            decodeCounter = 0
            decodeToggle = 1
            invokeState = 0
            forwardState = 1
            encodedChars = charArrayOf()
        }

        @JvmStatic
        fun initTables() {
            decodeTable = byteArrayOf()
            decodeSeed = 146
        }

        /**
         * Writes a built string to out[0] from params: [0] offset, [1] length, [2] shift, [3]
         * rotation. mask, when given, is read as ISO-8859-1 bytes, one per output char.
         */
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?, out: Array<Any?>) {
            try {
                var maskSource: Any? = mask
                // With decodeCounter 0, step is 25, which is odd, so no exception is thrown and
                // work continues.
                val step = decodeCounter + 25
                var stepMod = step % 128
                decodeToggle = stepMod
                if (step % 2 == 0) {
                    throw NullPointerException()
                }
                if (mask != null) {
                    // Continuing that example, 25 + 123 = 148 is even, so 57 is chosen and the
                    // normal byte conversion runs; decodeCounter becomes 20.
                    stepMod += 123
                    decodeCounter = stepMod % 128
                    if ((if (stepMod % 2 != 0) 69 else 57) != 57) {
                        mask.toByteArray(charset("ISO-8859-1"))
                        throw NullPointerException()
                    }
                    maskSource = mask.toByteArray(charset("ISO-8859-1"))
                }
                val maskBytes = maskSource as ByteArray?
                val cursor = DecodeIndex()
                val offset = params[0]
                val length = params[1]
                val shift = params[2]
                val rotation = params[3]
                // Any failure inside the decoding steps leaves this block with the thrown error
                val error: Throwable = run decode@{
                    var source = encodedChars
                    if (source != null) {
                        val size = source.size
                        val decoded = CharArray(size)
                        var position = 0
                        // Each source char is passed as an int to a reflected one-int method,
                        // giving a mapped copy of the same size.
                        while ((if (position < size) 81 else 31) == 81) {
                            val encoded = source[position]
                            val charValue: Char = try {
                                val args = arrayOf<Any?>(encoded.code)
                                val cache = ReflectionCache.methodCache
                                // The Method is resolved once and stored under this key, so later
                                // chars and calls skip the reflective lookup.
                                var method = cache.get(-960256294)
                                if (method == null) {
                                    val classKey = TextUtils.indexOf("", '0', 0) + 2166
                                    val classSalt = (Color.alpha(0) + 43230).toChar()
                                    val elapsedRealtime = SystemClock.elapsedRealtime()
                                    val helperClass = ReflectionCache.resolveClass(classKey, classSalt,
                                        21 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)) as Class<*>
                                    val nameSeed: Byte = 0
                                    val nameOffset: Byte = nameSeed
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeName(nameSeed, nameOffset.toInt(), nameOffset.toShort(), nameOut)
                                    method = helperClass.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                                    cache.put(-960256294, method)
                                }
                                (method as Method).invoke(null, *args) as Char
                            } catch (e: Throwable) {
                                // Any failure, including one thrown inside the invoked method,
                                // ends the run with that Throwable.
                                return@decode e
                            }
                            decoded[position] = charValue
                            position++
                        }
                        val tail = decodeToggle + 107
                        decodeCounter = tail % 128
                        val tailParity = tail % 2
                        source = decoded
                    }
                    var chars = CharArray(length)
                    // Copies length chars starting at offset. If offset + length runs past the
                    // source, arraycopy throws, and the outer catch hands that exception to
                    // rethrow.
                    System.arraycopy(source, offset, chars, 0, length)
                    // Mask pass. Each char goes through one of two reflected two-int methods,
                    // chosen by its mask byte. Each call gets the input char and the previous
                    // output char, so every output depends on the one before it.
                    if (maskBytes != null) {
                        val transformed = CharArray(length)
                        // cursor.index drives this loop and changes only through the reflected
                        // call below that takes cursor twice. The loop ends only when that call
                        // moves the index to length or beyond.
                        cursor.index = 0
                        // The first char is paired with char code 0 as its predecessor.
                        var previous = '\u0000'
                        while (true) {
                            val current = cursor.index
                            if (current >= length) {
                                chars = transformed
                                break
                            }
                            // A mask byte of exactly 1 picks the first method. Any other value
                            // picks the second.
                            if (maskBytes[current].toInt() == 1) {
                                val input = chars[current]
                                val charValue: Char = try {
                                    val args = arrayOfNulls<Any>(2)
                                    args[1] = previous.code
                                    args[0] = input.code
                                    val cache = ReflectionCache.methodCache
                                    var method = cache.get(313208980)
                                    if (method == null) {
                                        val helperClass = ReflectionCache.resolveClass(472
                                                - View.resolveSizeAndState(0, 0, 0),
                                            (Process.myTid() shr 22).toChar(), View.resolveSize(0, 0) + 53) as Class<*>
                                        val argTypes = arrayOfNulls<Class<*>>(2)
                                        argTypes[0] = Int::class.javaPrimitiveType
                                        argTypes[1] = argTypes[0]
                                        method = helperClass.getMethod("", *argTypes)
                                        cache.put(313208980, method)
                                    }
                                    (method as Method).invoke(null, *args) as Char
                                } catch (e: Throwable) {
                                    return@decode e
                                }
                                transformed[current] = charValue
                            } else {
                                val input = chars[current]
                                val charValue: Char = try {
                                    val args = arrayOfNulls<Any>(2)
                                    args[1] = previous.code
                                    args[0] = input.code
                                    val cache = ReflectionCache.methodCache
                                    var method = cache.get(-1102400338)
                                    if (method == null) {
                                        val helperClass = ReflectionCache.resolveClass(1154
                                                - View.getDefaultSize(0, 0),
                                            ((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 20922).toChar(),
                                            -16777197 - Color.rgb(0, 0, 0)) as Class<*>
                                        val nameSeed: Byte = 3
                                        val nameOffset: Byte = (nameSeed - 3).toByte()
                                        val nameOut = arrayOfNulls<Any>(1)
                                        decodeName(nameSeed, nameOffset.toInt(), nameOffset.toShort(), nameOut)
                                        val methodName = nameOut[0] as String
                                        val argTypes = arrayOfNulls<Class<*>>(2)
                                        argTypes[0] = Int::class.javaPrimitiveType
                                        argTypes[1] = argTypes[0]
                                        method = helperClass.getMethod(methodName, *argTypes)
                                        cache.put(-1102400338, method)
                                    }
                                    (method as Method).invoke(null, *args) as Char
                                } catch (e: Throwable) {
                                    return@decode e
                                }
                                transformed[current] = charValue
                            }
                            // previous takes the char just written, before the cursor moves.
                            previous = transformed[cursor.index]
                            try {
                                val args = arrayOf<Any?>(cursor, cursor)
                                val cache = ReflectionCache.methodCache
                                var method = cache.get(-1065176232)
                                if (method == null) {
                                    val helperClass = ReflectionCache.resolveClass(1908
                                            - TextUtils.getCapsMode("", 0, 0),
                                        (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                                        20 - Color.green(0)) as Class<*>
                                    val nameSeed: Byte = 1
                                    val nameOffset: Byte = (nameSeed - 1).toByte()
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeName(nameSeed, nameOffset.toInt(), nameOffset.toShort(), nameOut)
                                    method = helperClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                                    cache.put(-1065176232, method)
                                }
                                (method as Method).invoke(null, *args)
                            } catch (e: Throwable) {
                                return@decode e
                            }
                        }
                    }
                    var position: Int
                    // Rotation moves the first rotation chars to the end: with length 5 and
                    // rotation 2, "abcde" becomes "cdeab". rotation must not exceed length, or
                    // arraycopy throws.
                    if ((if (rotation > 0) 0 else 1) != 0) {
                        position = 0
                    } else {
                        val copy = CharArray(length)
                        position = 0
                        System.arraycopy(chars, 0, copy, 0, length)
                        val split = length - rotation
                        System.arraycopy(copy, 0, chars, split, rotation)
                        System.arraycopy(copy, rotation, chars, 0, split)
                    }
                    // Reversal writes chars[length - position - 1] into each slot, so "abc"
                    // becomes "cba".
                    if (reverse) {
                        val reversed = CharArray(length)
                        while (true) {
                            cursor.index = position
                            position = cursor.index
                            if ((if (position < length) 0 else 1) == 1) {
                                break
                            }
                            // decodeCounter is not changed inside this loop, so every iteration
                            // takes the same branch.
                            val toggle = decodeCounter + 73
                            decodeToggle = toggle % 128
                            if (toggle % 2 == 0) {
                                reversed[position] = chars[(length - position) * 1]
                                position %= 1
                                continue
                            }
                            reversed[position] = chars[length - position - 1]
                            position++
                        }
                        chars = reversed
                    }
                    // Only a positive shift runs this pass. Subtracting params[2] from each char
                    // code turns 'd' with shift 3 into 'a'. The parity of decodeCounter + 43,
                    // fixed for the whole loop, picks the branch.
                    if ((if (shift > 0) 0 else 1) == 0) {
                        var index = 0
                        while (true) {
                            cursor.index = index
                            index = cursor.index
                            if (index >= length) {
                                break
                            }
                            val toggle = decodeCounter + 43
                            decodeToggle = toggle % 128
                            if (toggle % 2 == 0) {
                                chars[index] = (chars[index].code shr params[2]).toChar()
                                index %= 1
                                continue
                            }
                            chars[index] -= params[2]
                            index++
                        }
                    }
                    out[0] = String(chars)
                    return
                }
                // Method.invoke wraps exceptions from the called method in
                // InvocationTargetException, so the cause is thrown in its place. Errors without a
                // cause are thrown as they are.
                val cause = error.cause
                if (cause != null) {
                    throw cause
                }
                throw error
            } catch (undeclared: Throwable) {
                // rethrow throws its argument itself, so this throw never completes; it only lets
                // the call sit where an expression is expected.
                throw rethrow(undeclared)
            }
        }

        /**
         * Builds count * 3 + 1 bytes and stores them in out[0] as an ISO-8859-1 string. The first
         * byte comes from seed, and each later byte adds the next table byte, read from just past
         * 3 - offset * 3, to a running value.
         */
        private fun decodeName(seed: Byte, offset: Int, count: Short, out: Array<Any?>) {
            var value = seed + 69
            var position = 3 - offset * 3
            val table = decodeTable
            val size = count * 3 + 1
            val bytes = ByteArray(size)
            var index = -1
            val last = size - 1
            // Without a table, the first byte is position + last instead of seed + 69. With count
            // 0, only that one byte is written and the table is never read.
            if (table == null) {
                value = position + last
                index = -1
            }
            while (true) {
                index++
                bytes[index] = value.toByte()
                position++
                if (index == last) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                // The sum is an Int, and the store above truncates it to a byte, so values wrap
                // modulo 256.
                value = table!![position] + value
            }
        }

        /**
         * Declared to return RuntimeException so callers can write throw rethrow(e), but it always
         * throws its argument directly.
         */
        private fun rethrow(thrown: Throwable): RuntimeException {
            throw thrown
        }
    }
}
