/*
 * Encrypts and decrypts byte arrays with a key fetched from SessionConfig on every call,
 * delegating the cipher work to CipherUtil and zeroing the fetched key array afterwards. encrypt
 * refuses a key whose contents equal SessionConfig.expectedKey by logging and throwing
 * SecurityException, with both texts built at runtime by decodeString. The companion holds state
 * shared by all instances: a byte table and four char constants used by the string builders,
 * rolling counters kept in 0..127 by % 128, and a logger. Reflective methods are resolved once per
 * fixed integer key and kept in ReflectionCache.methodCache, so later calls skip the class and
 * name lookup.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharCursor
import java.lang.reflect.Method
import java.util.Arrays

// Key based cipher
internal class KeyedCipher(private val sessionConfig: SessionConfig) : AbstractStorageCipher() {

    /**
     * Static state; it is set up once when the class initializes, before any instance method can
     * run.
     */
    companion object {
        /**
         * Byte table that decodeName reads deltas from; it is assigned by initData.
         */
        private var dataKey: ByteArray? = null
        private var keyOffset: Int = 0
        /**
         * The four key chars are round inputs in decodeString: keyC and keyE are mixed into the
         * shift term, and keyA and keyG are passed as the last argument of the round method.
         */
        private var keyA: Char = '\u0000'
        private var keyC: Char = '\u0000'
        private var keyE: Char = '\u0000'
        private var keyG: Char = '\u0000'

        // Rolling counters, advanced as the methods run
        private var decodeIndexA: Int = 0
        private var decodeIndexB: Int = 0
        private var tempIndexA: Int = 0
        private var tempIndexB: Int = 0

        /**
         * Assigned only in init, so a failure while resolving it makes the whole class fail to
         * initialize.
         */
        private val logger: Log4KeysLogger

        /**
         * The table and key chars are assigned before the logger is resolved, so they are in place
         * before any decode call can read them.
         */
        init {
            initData()
            decodeIndexA = 0
            decodeIndexB = 1
            tempIndexA = 0
            tempIndexB = 1
            initConstants()
            // The logger is obtained through a reflectively resolved factory method
            logger = try {
                // The cache key -697036319 identifies the logger factory; on a hit, no class
                // resolution is done.
                val cache = ReflectionCache.methodCache
                var method = cache[-697036319]
                if (method == null) {
                    val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    // The first argument depends on the sign of elapsedRealtimeNanos: a positive
                    // value gives 753 - 1 = 752, zero gives 753. A touch slop under 256 shifted
                    // right by 8 gives char 0, and a pid under 4194304 shifted right by 22 gives
                    // 43.
                    method = (ReflectionCache.resolveClass(
                        753 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1),
                        (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                        43 - (android.os.Process.myPid() shr 22)
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, KeyedCipher::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Reflection wraps a thrown exception, so its cause is rethrown when present;
                // otherwise the original throwable is rethrown.
                throw e.cause ?: e
            }
            tempIndexA = (tempIndexB + 17) % 128
        }

        @JvmStatic
        fun initData() {
            dataKey = byteArrayOf()
            keyOffset = 242
        }

        @JvmStatic
        fun initConstants() {
            keyA = '\uc4f1'
            keyE = '\u7f4a'
            keyC = '\u434f'
            keyG = '\u32be'
        }

        /**
         * Decodes s two chars at a time, runs 16 rounds on each pair, and stores the first count
         * decoded chars in objArray[0]. An odd-length input fails when reading charArray[index +
         * 1], and count larger than the length makes the String constructor throw.
         */
        private fun decodeString(s: String, count: Int, objArray: Array<Any?>) {
            // Empty input returns at once, whatever count is.
            if (s.isEmpty()) {
                objArray[0] = ""
                return
            }
            decodeIndexB = (decodeIndexA + 37) % 128
            val charArray = s.toCharArray()
            val cursor = CharCursor()

            // decoded output
            val newArray = CharArray(charArray.size)
            cursor.index = 0

            // pair of chars processed per step
            val decryBuff: CharArray = CharArray(2)
            decodeIndexA = (decodeIndexB + 9) % 128

            try {
                while (cursor.index < charArray.size) {
                    val cache = ReflectionCache.methodCache
                    decryBuff[0] = charArray[cursor.index]
                    decryBuff[1] = charArray[cursor.index + 1]
                    // Round constant: it starts at 58224 and drops by 40503 each round, so it is
                    // 17721 after the first round and -22782 after the second, using plain Int
                    // arithmetic.
                    var mask = 58224
                    for (i in 0 until 16) {
                        decodeIndexB = (decodeIndexA + 123) % 128
                        val first = decryBuff[0].code
                        // Both half-rounds look up the same cache key, so after the first lookup
                        // stores the method, both halves call that one method.
                        var roundMethod = cache[-327420348]
                        if (roundMethod == null) {
                            val roundClass = ReflectionCache.resolveClass(
                                KeyEvent.getDeadChar(0, 0) + 2126,
                                Color.red(0).toChar(),
                                18 - TextUtils.lastIndexOf("", '0', 0)
                            ) as Class<*>
                            val methodName = arrayOfNulls<Any>(1)
                            // A lengthSeed of 0 gives a name one byte long, so decodeName returns
                            // before reading its table.
                            decodeName(0, 0, 0, methodName)
                            roundMethod = roundClass.getMethod(
                                methodName[0] as String,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            cache[-327420348] = roundMethod
                        }
                        // This half-round updates the second char from the first; the keyC term is
                        // XORed as a Long, and only its low 16 bits are kept by toChar.
                        decryBuff[1] = (roundMethod as Method).invoke(
                            null,
                            decryBuff[1].code,
                            (first + mask) xor ((first shl 4) + (keyC.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code),
                            first ushr 5,
                            keyG.code
                        ) as Char

                        val second = decryBuff[1].code
                        var mixMethod = cache[-327420348]
                        if (mixMethod == null) {
                            val length = PointF.length(0.0f, 0.0f)
                            val mixClass = ReflectionCache.resolveClass(
                                View.resolveSizeAndState(0, 0, 0) + 2126,
                                (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1).toChar(),
                                19 - (ViewConfiguration.getScrollDefaultDelay() shr 16)
                            ) as Class<*>
                            val methodName = arrayOfNulls<Any>(1)
                            decodeName(0, 0, 0, methodName)
                            mixMethod = mixClass.getMethod(
                                methodName[0] as String,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                            cache[-327420348] = mixMethod
                        }
                        // This half-round updates the first char from the freshly updated second
                        // one, so the order of the two halves matters.
                        decryBuff[0] = (mixMethod as Method).invoke(
                            null,
                            decryBuff[0].code,
                            (second + mask) xor ((second shl 4) + (keyE.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code),
                            second ushr 5,
                            keyA.code
                        ) as Char
                        mask -= 40503
                        decodeIndexA = (decodeIndexB + 95) % 128
                    }
                    // The pair is written back at the same positions it was read from, so the
                    // output has the input's layout.
                    newArray[cursor.index] = decryBuff[0]
                    newArray[cursor.index + 1] = decryBuff[1]

                    // Advances the cursor through a reflectively resolved method
                    var advanceMethod = cache[-1488822954]
                    // The loop condition relies on this call to move cursor.index forward; if the
                    // index did not change, the while loop would never end.
                    if (advanceMethod == null) {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        val advanceClass = ReflectionCache.resolveClass(
                            KeyEvent.keyCodeFromString("") + 1908,
                            (TextUtils.indexOf("", '0', 0) + 1).toChar(),
                            (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 19
                        ) as Class<*>
                        val methodName = arrayOfNulls<Any>(1)
                        // A valueSeed of 1 lowers the starting byte by 54, which gives a different
                        // one-character name from the round method's.
                        decodeName(0, 1, 0, methodName)
                        advanceMethod = advanceClass.getMethod(methodName[0] as String, Any::class.java, Any::class.java)
                        cache[-1488822954] = advanceMethod
                    }
                    (advanceMethod as Method).invoke(null, cursor, cursor)
                }
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            objArray[0] = newArray.let {
                val string = String(it, 0, count)
                decodeIndexB = (decodeIndexA + 3) % 128
                string
            }
        }

        /**
         * Builds a string of lengthSeed * 3 + 1 bytes. The first byte is the starting offset, and
         * each later byte is the previous one minus the next table entry, starting at index 4 - 2
         * * indexSeed. Each Int is truncated to a byte, and ISO_8859_1 maps each byte to one char.
         */
        private fun decodeName(lengthSeed: Byte, valueSeed: Short, indexSeed: Byte, fragPacks: Array<Any?>) {
            val data: ByteArray? = dataKey
            var offset: Int = 122 - valueSeed * 54
            val length = lengthSeed * 3 + 1
            var dataIndex = 3 - indexSeed * 2
            val newArray = ByteArray(length)
            val last = length - 1
            var cIndex: Int = 0
            // With a null table the first byte becomes last - dataIndex, and any name longer than
            // one byte reaches data!! and throws NullPointerException.
            if (data == null) {
                offset = last + -dataIndex
            }
            while (true) {
                newArray[cIndex] = offset.toByte()
                if (cIndex == last) {
                    fragPacks[0] = String(newArray, Charsets.ISO_8859_1)
                    return
                }
                dataIndex++
                val delta = data!![dataIndex]
                cIndex++
                offset += -delta
            }
        }
    }

    override fun encrypt(data: ByteArray, keyId: String?): CipherInput {
        tempIndexA = (tempIndexB + 85) % 128

        // A fresh key is fetched per call and compared by content, not by reference.
        val key = sessionConfig.getKey()
        if (!key.contentEquals(SessionConfig.expectedKey)) {
            // The IV is created per call and returned next to the ciphertext, so decrypt can use
            // the same IV later.
            val iv = CipherUtil.generateIv(arrayOfNulls<Any>(0), -2096439649, 2096439649, System.currentTimeMillis().toInt()) as ByteArray
            val encrypted = CipherUtil.encrypt(data, key, iv)
            // The key array is cleared once the ciphertext exists, so the key bytes do not stay in
            // this array.
            Arrays.fill(key, 0)
            tempIndexA = (tempIndexB + 75) % 128
            return CipherInput(encrypted, iv)
        } else {
            // A key equal to SessionConfig.expectedKey is refused
            val minVolume = AudioTrack.getMinVolume()
            // The sign of the minimum volume picks the count: positive gives 32, zero gives 33,
            // negative gives 34.
            val logLength = 33 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
            val logMessage = arrayOfNulls<Any>(1)
            decodeString("", logLength, logMessage)
            logger.error((logMessage[0] as String).intern())
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val errorLength = 33 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
            val errorMessage = arrayOfNulls<Any>(1)
            decodeString("", errorLength, errorMessage)
            // Throwing here means no ciphertext is ever produced with the refused key.
            throw SecurityException((errorMessage[0] as String).intern())
        }
    }

    /**
     * Only advances a counter; the instance keeps no key or buffer to release.
     */
    override fun clear() {
        tempIndexB = (tempIndexA + 51) % 128
    }

    /**
     * Unlike encrypt, this path makes no comparison with expectedKey, and it uses the IV stored in
     * the input.
     */
    override fun decrypt(input: CipherInput): ByteArray {
        tempIndexB = (tempIndexA + 15) % 128
        val key = sessionConfig.getKey()
        val decoded = CipherUtil.decrypt(input.data(), key, input.iv())
        // The key array is cleared only after CipherUtil.decrypt returns.
        Arrays.fill(key, 0)
        tempIndexA = (tempIndexB + 73) % 128
        return decoded
    }

    /**
     * Always returns null; the key is not changed.
     */
    override fun rotateKey(keyId: String?): String? {
        tempIndexB = (tempIndexA + 63) % 128
        return null
    }
}
