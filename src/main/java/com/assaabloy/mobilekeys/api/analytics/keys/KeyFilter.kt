/*
 * KeyFilter reads an integer mode from a JSON object and uses it to decide which of the given key
 * names getKeys returns: the whole array, nothing, or only the keys whose positions are missing
 * from an index list in the JSON. The JSON field names are produced at run time by decodeString,
 * which processes its input two chars at a time over 16 rounds; the per-round mixing and the
 * cursor advance come from static methods found by reflection and kept in ReflectionCache.
 * decodeName builds those method names from nameTable. The companion fields are shared by every
 * instance, and indexA and indexB are counters kept in 0..127 that are updated on each property
 * read and call.
 */
package com.assaabloy.mobilekeys.api.analytics.keys

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.analytics.config.AnalyticsConfig
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharCursor
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Method

/**
 * keys is the list being filtered, json supplies the mode and the index list, and filter supplies
 * the threshold that the mode is compared against.
 */
class KeyFilter(private val keys: Array<String>, private val json: JSONObject, private val filter: AnalyticsConfig) {
    /**
     * There is no backing field, so each read repeats the JSON lookup; getKeys reads it up to
     * three times.
     */
    private val intKey: Int
        get() {
            // The counter update keeps indexA in 0..127 and has no effect on the returned value.
            val step = indexB + 39
            indexA = step % 128
            var value = -1
            try {
                val source = json
                // getPackedPositionChild returns -1 for the group-type packed value 0L, so length
                // is 17.
                val length = 16 - ExpandableListView.getPackedPositionChild(0L)
                val out = arrayOfNulls<Any>(1)
                // decodeString puts the decoded field name in out[0] and keeps only its first
                // length chars.
                decodeString("", length, out)
                // getInt throws JSONException when the field is absent or cannot be converted to
                // an int; the catch then leaves -1.
                value = source.getInt((out[0] as String).intern())
            } catch (ex: JSONException) {
                // A missing or malformed entry leaves the value at -1.
            }
            val next = indexA + 29
            indexB = next % 128
            return value
        }

    /**
     * Mode 0 returns the caller's own array, not a copy. Mode -1, which also covers a missing
     * field, returns an empty array, and so does a mode equal to filter.getThreshold(). Any other
     * mode returns the unlisted keys. Mode 0 is tested first, so a threshold of 0 still returns
     * every key.
     */
    fun getKeys(): Array<String> {
        val step = indexB + 29
        indexA = step % 128
        if (step % 2 == 0) {
            intKey
            throw NullPointerException()
        }
        if (intKey == 0) return keys
        if (intKey != -1) {
            val next = indexB + 111
            indexA = next % 128
            if (intKey != filter.getThreshold()) {
                var blackList: Array<String> = arrayOf()
                var keyCodeMax: Array<Int> = arrayOf()
                val length: Int
                try {
                    val source = json
                    // combineMeasuredStates(0, 0) ORs two zero states, so arrayKeyLength is 7.
                    val arrayKeyLength = View.combineMeasuredStates(0, 0) + 7
                    val arrayKey = arrayOfNulls<Any>(1)
                    decodeString("", arrayKeyLength, arrayKey)
                    // A field that is absent or not an array throws here and is caught below.
                    val jsonArray = source.getJSONArray((arrayKey[0] as String).intern())
                    val count = jsonArray.length()
                    for (i in 0 until count) {
                        // Each element is turned into text and parsed again, so an element that is
                        // not an object throws JSONException and empties the whole result.
                        val get = JSONObject(jsonArray.get(i).toString())
                        // The platform duration shifted right by 16 is added to a base of 8.
                        val entryKeyLength = (ViewConfiguration.getPressedStateDuration() shr 16) + 8
                        val entryKey = arrayOfNulls<Any>(1)
                        decodeString("", entryKeyLength, entryKey)
                        // Duplicate indices are kept as given, and values outside 0 until
                        // keys.size match no key.
                        keyCodeMax = keyCodeMax + get.getInt((entryKey[0] as String).intern())
                    }
                    length = keys.size
                } catch (e: JSONException) {
                    // blackList is still empty at this point, so any JSON failure while reading
                    // the index list gives an empty result, never a partial one.
                    return blackList
                }
                val after = indexA + 107
                indexB = after % 128
                // Keep every key whose index is not listed in the JSON array.
                for (i in 0 until length) {
                    // For example, keys [a, b, c, d] with listed indices [1, 3] yields [a, c], and
                    // the original order is kept.
                    if (i !in keyCodeMax) {
                        blackList = blackList + keys[i]
                    }
                }
                return blackList
            }
        }
        // Reached for mode -1 and for a mode equal to the threshold.
        return arrayOf()
    }

    companion object {
        /**
         * Bytes that decodeName subtracts to build each further char of a name; initNameTable
         * resets it.
         */
        private var nameTable: ByteArray? = null
        private var decodeSeed: Int = 0
        private var decodeState: Int = 0
        private var decodeStep: Int = 0
        private var indexB: Int = 0
        private var indexA: Int = 0
        private var secondKey: Char = '\u0000'
        private var secondMask: Char = '\u0000'
        private var firstMask: Char = '\u0000'
        private var firstKey: Char = '\u0000'

        /**
         * Sets the shared counters and the four char constants that decodeString mixes into its
         * rounds.
         */
        init {
            initNameTable()
            decodeState = 0
            decodeStep = 1
            indexB = 0
            indexA = 1
            secondKey = '\u604f'
            secondMask = '\uba7d'
            firstMask = '\uce21'
            firstKey = '\u0564'
        }

        @JvmStatic
        fun initNameTable() {
            nameTable = byteArrayOf()
            decodeSeed = 185
        }

        /**
         * Decodes [s] two chars at a time in 16 rounds; each round step is computed by a
         * reflectively resolved helper. The first [length] chars are stored in out[0].
         */
        private fun decodeString(s: String?, length: Int, out: Array<Any?>) {
            if (s == "") {
                out[0] = ""
                return
            }
            var step = decodeStep
            val first = step + 125
            decodeState = first % 128
            val chars: CharArray?
            if (s == null) {
                chars = null
            } else {
                step += 37
                decodeState = step % 128
                if (step % 2 != 0) {
                    s.toCharArray()
                    throw NullPointerException()
                }
                chars = s.toCharArray()
            }
            // A null s reaches this point as null and fails here with NullPointerException.
            val toCharArray = chars!!
            val charCursor = CharCursor()
            val cArr = CharArray(toCharArray.size)
            charCursor.index = 0
            val cArr2 = CharArray(2)
            // Pairs are read as position and position + 1, so an odd-length input throws
            // ArrayIndexOutOfBoundsException on the last char. The loop ends only because the
            // reflected call moves charCursor.index forward.
            while (charCursor.index < toCharArray.size) {
                val position = charCursor.index
                cArr2[0] = toCharArray[position]
                cArr2[1] = toCharArray[position + 1]
                // c2 is the round value: it starts at 58224 and drops by 40503 after each round as
                // a plain Int. Each round first rebuilds the second char from the first, then
                // rebuilds the first from the new second.
                var c2 = 58224
                for (i3 in 0 until 16) {
                    val c3 = cArr2[1]
                    val c4 = cArr2[0]
                    // Adds the round value to the first char and XORs the result with the char
                    // shifted left by 4 plus a term derived from firstMask. The result is passed
                    // to the helper together with the first char shifted right by 5.
                    val mixedLeft = (c4.code + c2) xor ((c4.code shl 4) + (firstMask.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedLeft = c4.code ushr 5
                    val leftKey = firstKey
                    val c5: Char = try {
                        val args = arrayOf<Any?>(c3.code, mixedLeft, shiftedLeft, leftKey.code)
                        val cache = ReflectionCache.cache
                        // The Method is looked up once and then reused. Both helper sites in the
                        // round use the id -327420348, so whichever resolves first fills the entry
                        // for the other.
                        var method = cache[-327420348]
                        if (method == null) {
                            // For this site the platform calls evaluate to resolveClass arguments
                            // of 2126, 0 and 19, because getBitsPerPixel returns -1 for format 0
                            // and both the length and the packed value are 0.
                            val classId = ImageFormat.getBitsPerPixel(0) + 2127
                            val pointLength = PointF.length(0.0f, 0.0f)
                            val packed = ExpandableListView.getPackedPositionForGroup(0)
                            val owner = ReflectionCache.resolveClass(
                                    classId,
                                    (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1).toChar(),
                                    (if (packed < 0L) -1 else if (packed == 0L) 0 else 1) + 19) as Class<*>
                            val zero: Byte = 0
                            val minusOne = (zero - 1).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            // With s = 0 the name has a single byte, so decodeName stores its
                            // start value and returns before it reads nameTable.
                            decodeName(zero.toShort(), minusOne.toInt(), (-minusOne).toByte().toShort(), nameOut)
                            val name = nameOut[0] as String
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name, intType, intType, intType, intType)
                            cache[-327420348] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (ex: Throwable) {
                        // Unwraps the cause of the reflective failure so the helper's own
                        // exception propagates; when there is no cause, the exception itself is
                        // rethrown.
                        throw ex.cause ?: ex
                    }
                    cArr2[1] = c5
                    val c6 = cArr2[0]
                    val mixedRight = (c5.code + c2) xor ((c5.code shl 4) + (secondMask.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedRight = c5.code ushr 5
                    val rightKey = secondKey
                    val c7: Char = try {
                        val args = arrayOf<Any?>(c6.code, mixedRight, shiftedRight, rightKey.code)
                        val cache = ReflectionCache.cache
                        var method = cache[-327420348]
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(
                                    2126 - (ViewConfiguration.getPressedStateDuration() shr 16),
                                    (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 19) as Class<*>
                            val zero: Byte = 0
                            val minusOne = (zero - 1).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(zero.toShort(), minusOne.toInt(), (-minusOne).toByte().toShort(), nameOut)
                            val name = nameOut[0] as String
                            val intType = Int::class.javaPrimitiveType
                            method = owner.getMethod(name, intType, intType, intType, intType)
                            cache[-327420348] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (ex: Throwable) {
                        throw ex.cause ?: ex
                    }
                    cArr2[0] = c7
                    c2 -= 40503
                }
                val c8 = charCursor.index
                cArr[c8] = cArr2[0]
                cArr[c8 + 1] = cArr2[1]
                // Advances the cursor to the next pair.
                try {
                    val args = arrayOf<Any?>(charCursor, charCursor)
                    val cache = ReflectionCache.cache
                    var method = cache[-1488822954]
                    if (method == null) {
                        // lastIndexOf returns -1 on an empty string and Color.rgb(0, 0, 0) is
                        // -16777216, so with a positive elapsedRealtime the arguments are 1908, 0
                        // and 20.
                        val classId = 1907 - TextUtils.lastIndexOf("", '0', 0, 0)
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val owner = ReflectionCache.resolveClass(
                                classId,
                                (1 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)).toChar(),
                                -16777196 - Color.rgb(0, 0, 0)) as Class<*>
                        val zero: Byte = 0
                        val minusOne = (zero - 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        // Passing s1 = 0 instead of 1 changes the start value, so this single-char
                        // name differs from the helper name used in the rounds.
                        decodeName(zero.toShort(), minusOne.toInt(), (minusOne + 1).toByte().toShort(), nameOut)
                        method = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[-1488822954] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (ex: Throwable) {
                    throw ex.cause ?: ex
                }
            }
            // A length larger than the decoded array makes the String constructor throw
            // StringIndexOutOfBoundsException.
            out[0] = String(cArr, 0, length)
        }

        /** Builds a short method name from [nameTable]; the result is stored in out[0]. */
        private fun decodeName(s: Short, i: Int, s1: Short, out: Array<Any?>) {
            // size is 1 - 3s, so only s <= 0 gives a positive length. The first byte is s1 * 54 +
            // 68, and each later byte subtracts the next table entry, starting at index i + 5.
            val size = 1 - s * 3
            var offset = i + 4
            var value = s1 * 54 + 68
            val table = nameTable
            val bytes = ByteArray(size)
            var position = -1
            val last = size - 1
            if (table == null) {
                position = -1
                value = -offset + value
            }
            while (true) {
                position++
                bytes[position] = value.toByte()
                if (position == last) {
                    // ISO_8859_1 maps each stored low-order byte to exactly one char in 0..255.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                offset++
                value = -table!![offset] + value
            }
        }
    }
}
