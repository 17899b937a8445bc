/*
 * Decodes text in three stages: decodeString maps a key alphabet and a grid width through a
 * reflectively loaded static method, undoes a pairwise substitution over that grid, then XORs
 * every char with a constant. Reflected Method objects are resolved once, named by buildLookupName
 * from nameBytes, and kept in ReflectionCache.methodCache under fixed int keys, so later calls
 * skip class loading. Results come back through one-element out arrays. The public functions are
 * small independent helpers.
 */
package com.assaabloy.mobilekeys.common.codec

import android.graphics.Color
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState2
import java.lang.reflect.Method

/**
 * Source of the running sum in buildLookupName; it is read only past a name's first character.
 */
private var nameBytes: ByteArray? = byteArrayOf()
/**
 * Key alphabet for the grid; each decodeString call maps it into a local copy and leaves this
 * field unchanged.
 */
private var alphabet: CharArray? = charArrayOf()
/**
 * Mapped through the same reflected method as the alphabet to give the grid width used in all row
 * and column arithmetic.
 */
private var keySeed = '\u556c'
public fun isNullOrEmpty(str:CharSequence?) : Boolean = str == null || str.isEmpty()

/**
 * Uses equals, so a null find matches a null element; an empty vararg gives false.
 */
public fun <T> contains(find:T, vararg data:T) : Boolean = data.contains(find)
public fun <T> asIterable(src:T) : Iterable<T> = listOf(src)
/**
 * Uses the runtime class rather than the static type; anonymous classes give an empty name.
 */
public fun simpleClassName(src:Any) : String = src::class.java.simpleName

// Builds a method name for reflective lookup from nameBytes.
private fun buildLookupName(k:Short, l:Int, m:Int, ret:Array<Any?>) {
    val bytes = nameBytes
    // The first char code is 115 - l, and each later char adds the next nameBytes value to the
    // previous one.
    var c = 115 - l
    // The index is advanced before each read, so the first byte read is at 4 - 2k.
    var index = 3 - k * 2
    // The length is 1 - 2m, so m must be zero or negative; every caller here passes m = 0, which
    // gives a one-char name that returns before nameBytes is read.
    val nameBufferSize = 1 - m * 2
    val nameBuffer = ByteArray(nameBufferSize)
    var i = 0
    // Without bytes the first char becomes index + length, and only a one-char name finishes
    // without reading bytes.
    if (bytes == null) {
        c = index + nameBufferSize
    }
    while (true) {
        nameBuffer[i] = c.toByte()
        index++
        if (++i == nameBufferSize) {
            // The hibyte constructor with hibyte 0 maps each byte to a char in 0..255, treating
            // bytes as unsigned.
            ret[0] = java.lang.String(nameBuffer, 0).toString()
            return
        }
        c = bytes!![index] + c
    }
}

// Decodes a string by digraph substitution over the alphabet, followed by an XOR mask.
private fun decodeString(offset:Byte, encoded:String?, lengthUnaligned:Int, ret:Array<Any?>) {
    // When lengthUnaligned > 0, encoded must be non-null and hold at least that many chars, since
    // it is read with !!.
    val aligned = encoded?.toCharArray()
    // Holds the pair position and the row and column fields read below, and is passed as state to
    // the reflected calls.
    val t = CipherState2()
    var key = alphabet
    if (key != null) {
        val size = key.size
        val decodedKey = CharArray(size)
        // Each alphabet char goes through a static (int)->char method, resolved once and cached
        // under -1133624659.
        for (a in 0 until size) {
            val keyChar = key[a]
            val decodedChar: Char = try {
                val args = arrayOf<Any?>(keyChar.code)
                val methodCache = ReflectionCache.methodCache
                var method = methodCache[-1133624659]
                if (method == null) {
                    val classId = 1653 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                    val elapsedCpuTime = Process.getElapsedCpuTime()
                    val targetClass = ReflectionCache.loadClass(classId,
                        (62042 - elapsedCpuTime.compareTo(0L)).toChar(),
                        ExpandableListView.getPackedPositionType(0L) + 18) as Class<*>
                    val nameSeed: Byte = 0
                    val nameOffset = (nameSeed + 3).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    buildLookupName(nameSeed.toShort(), nameOffset.toInt(), (nameOffset - 3).toByte().toInt(), nameOut)
                    method = targetClass.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                    methodCache[-1133624659] = method
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                // Reflection wraps thrown exceptions, so the cause is rethrown to surface the
                // method's own exception.
                throw e.cause ?: e
            }
            decodedKey[a] = decodedChar
        }
        // Only this local copy is decoded, so the mapping repeats on every call.
        key = decodedKey
    }
    val seed = keySeed
    // This uses the same cache key as the alphabet lookup, so the class load runs only while the
    // cache has no entry, for example when alphabet is null on a first call.
    val width: Char = try {
        val args = arrayOf<Any?>(seed.code)
        val methodCache = ReflectionCache.methodCache
        var method = methodCache[-1133624659]
        if (method == null) {
            val classId = 1653 - (ViewConfiguration.getWindowTouchSlop() shr 8)
            val classKey = (62041 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)).toChar()
            val threadTime = SystemClock.currentThreadTimeMillis()
            val targetClass = ReflectionCache.loadClass(classId, classKey, threadTime.compareTo(-1L) + 17) as Class<*>
            val nameSeed: Byte = 0
            val nameOffset = (nameSeed + 3).toByte()
            val nameOut = arrayOfNulls<Any>(1)
            buildLookupName(nameSeed.toShort(), nameOffset.toInt(), (nameOffset - 3).toByte().toInt(), nameOut)
            method = targetClass.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
            methodCache[-1133624659] = method
        }
        (method as Method).invoke(null, *args) as Char
    } catch (e: Throwable) {
        throw e.cause ?: e
    }
    val decoded = CharArray(lengthUnaligned)
    val alignedLength: Int
    // An odd length leaves one trailing char outside the pairs, which is only shifted down by
    // offset; for example, length 5 pairs indices 0 to 3 and shifts index 4.
    if (lengthUnaligned % 2 != 0) {
        alignedLength = lengthUnaligned - 1
        decoded[alignedLength] = (aligned!![alignedLength].code - offset).toChar()
    } else {
        alignedLength = lengthUnaligned
    }

    // With fewer than two aligned chars there is no pair, so only the shift and the mask apply.
    if (alignedLength > 1) {
        t.position = 0
        while (t.position < alignedLength) {
            val position = t.position
            val first = aligned!![position]
            t.firstChar = first
            val second = aligned[position + 1]
            t.secondChar = second
            // A doubled pair bypasses the grid, and each char is shifted down by offset like the
            // trailing odd char.
            if (first == second) {
                decoded[position] = (first.code - offset).toChar()
                decoded[position + 1] = (second.code - offset).toChar()
            } else {
                val methodCache = ReflectionCache.methodCache
                // This reflected call takes t and width, and its result is compared with
                // t.secondColumn to pick one of three grid rules; the row and column fields are
                // read from t after it.
                val lookedUpColumn: Int = try {
                    val args = arrayOf<Any?>(t, t, width.code, t, t, width.code, t, t, width.code, t, t, width.code, t)
                    var method = methodCache[-161983611]
                    if (method == null) {
                        val targetClass = ReflectionCache.loadClass((ViewConfiguration.getLongPressTimeout() shr 16) + 1097,
                            (MotionEvent.axisFromString("") + 1).toChar(),
                            Color.green(0) + 19) as Class<*>
                        val nameSeed: Byte = 0
                        val nameOffset = nameSeed
                        val nameOut = arrayOfNulls<Any>(1)
                        buildLookupName(nameSeed.toShort(), nameOffset.toInt(), nameOffset.toInt(), nameOut)
                        val methodName = nameOut[0] as String
                        val intType = Int::class.javaPrimitiveType
                        val parameterTypes = arrayOf<Class<*>?>(Any::class.java, Any::class.java, intType,
                            Any::class.java, Any::class.java, intType, Any::class.java, Any::class.java, intType,
                            Any::class.java, Any::class.java, intType, Any::class.java)
                        method = targetClass.getMethod(methodName, *parameterTypes)
                        methodCache[-161983611] = method
                    }
                    (method as Method).invoke(null, *args) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val secondColumn = t.secondColumn
                if (lookedUpColumn == secondColumn) {
                    // In the same-column case another reflected call gives the first grid index,
                    // and the second uses row * width + column; for example, width 5, row 2 and
                    // column 3 give 13.
                    val firstIndex: Int = try {
                        val args = arrayOf<Any?>(t, t, width.code, width.code, t, t, width.code, width.code, t, width.code, t)
                        var method = methodCache[-1075289698]
                        if (method == null) {
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            val targetClass = ReflectionCache.loadClass(1572 - threadTime.compareTo(-1L),
                                (58191 - KeyEvent.normalizeMetaState(0)).toChar(),
                                TextUtils.lastIndexOf("", '0', 0) + 27) as Class<*>
                            val nameSeed: Byte = 0
                            val nameOffset = (nameSeed + 1).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            buildLookupName(nameSeed.toShort(), nameOffset.toInt(), (nameOffset - 1).toByte().toInt(), nameOut)
                            val methodName = nameOut[0] as String
                            val intType = Int::class.javaPrimitiveType
                            val parameterTypes = arrayOf<Class<*>?>(Any::class.java, Any::class.java, intType, intType,
                                Any::class.java, Any::class.java, intType, intType, Any::class.java, intType,
                                Any::class.java)
                            method = targetClass.getMethod(methodName, *parameterTypes)
                            methodCache[-1075289698] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val secondIndex = t.secondRow * width.code + t.secondColumn
                    val pair = t.position
                    decoded[pair] = key!![firstIndex]
                    decoded[pair + 1] = key[secondIndex]
                } else {
                    val firstRow = t.firstRow
                    val secondRow = t.secondRow
                    // When the rows differ, the two chars swap columns and keep their rows,
                    // reading the opposite corners of their rectangle.
                    if (firstRow != secondRow) {
                        val secondIndex = secondRow * width.code + t.firstColumn
                        val pair = t.position
                        decoded[pair] = key!![firstRow * width.code + secondColumn]
                        decoded[pair + 1] = key[secondIndex]
                    } else {
                        // In the same row each column moves one left with wraparound, so width 5
                        // turns column 0 into 4; adding width first keeps the remainder
                        // non-negative, and the shifted columns are stored back in t.
                        t.firstColumn = (t.firstColumn + width.code - 1) % width.code
                        val shiftedFirst = t.firstColumn
                        t.secondColumn = (secondColumn + width.code - 1) % width.code
                        val shiftedSecond = t.secondColumn
                        val pair = t.position
                        decoded[pair] = key!![firstRow * width.code + shiftedFirst]
                        decoded[pair + 1] = key[secondRow * width.code + shiftedSecond]
                    }
                }
            }
            // alignedLength is even, so each step's position + 1 stays inside the aligned range.
            t.position = 2 + t.position
        }
    }

    // Every char, including doubled pairs and the trailing odd char, is XORed with the same
    // constant after substitution.
    for (i in 0 until lengthUnaligned) {
        decoded[i] = (decoded[i].code xor 0x359a).toChar()
    }
    // A lengthUnaligned of 0 yields an empty string here.
    ret[0] = String(decoded)
}
