/*
 * Provides the shared wrapping around a subclass's decrypt and encrypt. decryptBlocks and
 * encryptBlocks use ByteBlocks to turn a list of byte blocks into one buffer and back, while
 * decryptToBytes passes the raw buffer through. When the subclass call fails, the wrapper records
 * a statistic on the current MobileKeys instance and, depending on the exception, logs a message
 * that decode assembles from a character table, then rethrows as or with an ApiException. The
 * logger and the helper functions used by decode are found through ReflectionCache at run time and
 * cached under fixed integer keys, so only the first lookup pays the reflection cost. All counters
 * and tables live in the companion object and are shared by every instance and thread.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.StatisticsProvider
import com.assaabloy.mobilekeys.api.internal.statistics.ErrorStatistic
import com.assaabloy.mobilekeys.api.internal.statistics.InvalidKeyStatistic
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.util.ByteBlocks
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex
import ph.BlockCipherException
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.security.InvalidKeyException

/**
 * A superclass which handles all parts which are common between different implementations of its subclasses.
 */
abstract class AbstractStorageCipher : CipherStorage {

    /**
     * Set once in the init block below, then used on the failure paths to log the exception
     * together with a decoded message.
     */
    private val logger: Log4KeysLogger

    init {
        // Looks up a static method taking a Class, stores it under its key in the shared method
        // cache, and calls it with this class to obtain the logger; because the cache is shared,
        // only the first instance constructed does the class load and the getMethod lookup.
        logger = try {
            val cache = ReflectionCache.methodCache
            var method = cache[-697036319]
            if (method == null) {
                method = (ReflectionCache.loadClass(
                    TextUtils.getOffsetAfter("", 0) + 752,
                    Drawable.resolveOpacity(0, 0).toChar(),
                    (android.os.Process.myTid() shr 22) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                cache[-697036319] = method
            }
            (method as Method).invoke(null, AbstractStorageCipher::class.java) as Log4KeysLogger
        } catch (th: Throwable) {
            // Reflection wraps anything the invoked method throws in an InvocationTargetException,
            // so the cause is rethrown to surface the real error; construction fails if the logger
            // cannot be obtained.
            throw th.cause ?: th
        }
    }

    /**
     * Decrypts the whole input in one subclass call and splits the plaintext into blocks; every
     * caught failure type records an error statistic before leaving.
     */
    final override fun decryptBlocks(input: CipherInput): Array<ByteArray> {
        val m2 = callCount + 121
        callState = m2 % 128
        val blocks: Array<ByteArray>
        try {
            blocks = ByteBlocks.split(decrypt(input))
        } catch (e: UnsupportedEncodingException) {
            // Encoding and block-cipher failures are logged and wrapped in an ApiException with
            // the storage decryption error code, keeping the original exception as its cause.
            recordStatistic(ErrorStatistic(ErrorStatistic.ErrorKind.ENCRYPTION_FAILED))
            val message = arrayOfNulls<Any>(1)
            // decode writes its output into the single slot of the array passed last, which is why
            // a one-element array is created and its slot is then cast to String.
            decode(true, IntArray(0), "", message)
            logger.error((message[0] as String).intern(), e)
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e2: BlockCipherException) {
            recordStatistic(ErrorStatistic(ErrorStatistic.ErrorKind.ENCRYPTION_FAILED))
            val message2 = arrayOfNulls<Any>(1)
            decode(true, IntArray(0), "", message2)
            logger.error((message2[0] as String).intern(), e2)
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e2)
        } catch (e3: ApiException) {
            // An ApiException from the subclass is already in the API's error form, so it is only
            // counted and rethrown unchanged, without logging.
            recordStatistic(ErrorStatistic(ErrorStatistic.ErrorKind.ENCRYPTION_FAILED))
            throw e3
        }
        val i3 = callState + 41
        callCount = i3 % 128
        if (i3 % 2 != 0) {
            throw NullPointerException()
        }
        return blocks
    }

    /**
     * Mirror of decryptBlocks: joins the blocks into one buffer, encrypts it under the optional
     * alias and returns the subclass's CipherInput.
     */
    final override fun encryptBlocks(blocks: Array<ByteArray>, alias: String?): CipherInput {
        val i = callState + 23
        callCount = i % 128
        val result: CipherInput
        try {
            result = encrypt(ByteBlocks.join(blocks), alias)
        } catch (e: UnsupportedEncodingException) {
            val message = arrayOfNulls<Any>(1)
            decode(true, IntArray(0), null, message)
            logger.error((message[0] as String).intern(), e)
            // Both caught failure kinds are logged and counted; only the encoding failure is
            // wrapped, with the storage encryption error code, while an ApiException is rethrown
            // as is.
            recordStatistic(ErrorStatistic(ErrorStatistic.ErrorKind.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e2: ApiException) {
            val message2 = arrayOfNulls<Any>(1)
            decode(true, IntArray(0), null, message2)
            logger.error((message2[0] as String).intern(), e2)
            recordStatistic(ErrorStatistic(ErrorStatistic.ErrorKind.DECRYPTION_FAILED))
            throw e2
        }
        val s = callCount + 79
        callState = s % 128
        if (s % 2 == 0) {
            51 / 0
        }
        return result
    }

    /**
     * Returns the subclass's plaintext unsplit, for callers that need the raw bytes rather than
     * blocks.
     */
    final override fun decryptToBytes(input: CipherInput): ByteArray {
        val s = callCount + 45
        callState = s % 128
        try {
            return decrypt(input)
        } catch (e: ApiException) {
            // Only an ApiException caused by an InvalidKeyException is counted, as an
            // InvalidKeyStatistic; every ApiException is rethrown either way, and other exception
            // types pass through untouched.
            if (e.cause is InvalidKeyException) {
                recordStatistic(InvalidKeyStatistic())
                val i2 = callState + 53
                callCount = i2 % 128
            }
            throw e
        }
    }

    companion object {
        /**
         * Read by decodeName and by decode's method lookups; initDecodeData must have run first,
         * because those reads use the non-null assertion.
         */
        private var decodeData: ByteArray? = null
        private var decodeSeed: Int = 0

        // Counters that only steer the opaque branches of the methods.
        private var decodeCount: Int = 0
        private var decodeState: Int = 1
        private var callCount: Int = 0
        private var callState: Int = 1

        /**
         * Source characters for decode; it is never replaced, since decode maps each character
         * into a fresh array and copies its slice out of that.
         */
        private var charTable: CharArray? = CharArray(0)

        init {
            // Runs when the companion is first touched, so decodeData is set before any decode
            // call can reach it.
            initDecodeData()
        }

        fun initDecodeData() {
            decodeData = byteArrayOf()
            decodeSeed = 19
        }

        /**
         * Hands the event to the statistics recorder of the current [MobileKeys] instance, if it has one.
         */
        private fun recordStatistic(event: StatisticEvent) {
            val i = callCount + 61
            callState = i % 128
            val mobileKeys: MobileKeys?
            if (i % 2 == 0) {
                mobileKeys = MobileKeysApi.getInstance().getMobileKeys()
                48 / 0
            } else {
                mobileKeys = MobileKeysApi.getInstance().getMobileKeys()
            }
            // The current MobileKeys instance counts only if it also implements
            // StatisticsProvider; otherwise, or when it has no recorder, the event is dropped
            // silently.
            var statisticsProvider: StatisticsProvider? = null
            if (mobileKeys is StatisticsProvider) {
                val i2 = callCount + 115
                callState = i2 % 128
                statisticsProvider = mobileKeys
            }
            if (statisticsProvider != null) {
                val i3 = callCount + 125
                callState = i3 % 128
                val statisticsRecorder: StatisticsRecorder? = statisticsProvider.getStatisticsRecorder()
                if (statisticsRecorder != null) {
                    val i5 = callState + 105
                    callCount = i5 % 128
                    statisticsRecorder.record(event)
                }
            }
            val i7 = callState + 47
            callCount = i7 % 128
        }

        /**
         * Decodes an obfuscated string and stores it in the first slot of [result].
         */
        private fun decode(reverse: Boolean, params: IntArray, data: String?, result: Array<Any?>) {
            val i = decodeCount + 45
            decodeState = i % 128
            if (i % 2 == 0) {
                55 / 0
            }
            // ISO-8859-1 maps each char of data to exactly one byte, so bytes[i] lines up with
            // chars[i]; a null data skips the mixing stage entirely.
            val bytes: ByteArray? = data?.toByteArray(Charsets.ISO_8859_1)
            val counter = DecodeIndex()
            // params holds, in order, the offset into the table, the output length, a
            // per-character subtraction and a rotation count.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            // Each table character is passed through a one-argument static function found by
            // reflection and cached under its key; the results go into a new array, so the shared
            // charTable keeps its original contents.
            if (table != null) {
                val decodedTable = CharArray(table.size)
                for (position in table.indices) {
                    val original = table[position]
                    decodedTable[position] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-960256294]
                        if (method == null) {
                            val first = (android.os.Process.myPid() shr 22) + 2165
                            val second = (43229 - TextUtils.indexOf("", '0')).toChar()
                            val maxVolume = AudioTrack.getMaxVolume()
                            val cls = ReflectionCache.loadClass(
                                first,
                                second,
                                (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 19
                            ) as Class<*>
                            // The method name is not a literal: decodeName builds it from
                            // decodeData, with all three arguments derived from its first byte.
                            val b = decodeData!![0]
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b, b1.toShort(), (b1 + 4).toByte(), name)
                            method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-960256294] = method
                        }
                        (method as Method).invoke(null, original.code) as Char
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                }
                table = decodedTable
            }
            // Takes length characters starting at offset; offset plus length must lie within the
            // table, or arraycopy throws.
            var chars = CharArray(length)
            System.arraycopy(table, offset, chars, 0, length)
            if (bytes != null) {
                val mixed = CharArray(length)
                counter.index = 0
                var previous = '\u0000'
                // Each output character depends on the current input character and on the previous
                // output character, starting from the zero character, so the result must be built
                // strictly left to right.
                while (true) {
                    val position = counter.index
                    if (position >= length) {
                        chars = mixed
                        break
                    }
                    val i5 = decodeState + 119
                    decodeCount = i5 % 128
                    val current = chars[position]
                    // A byte of 1 at this position selects one two-argument helper, and any other
                    // value selects the second; both receive the current and previous character
                    // codes.
                    if (bytes[position].toInt() == 1) {
                        mixed[position] = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[313208980]
                            if (method == null) {
                                val cls = ReflectionCache.loadClass(
                                    472 - (android.os.Process.myTid() shr 22),
                                    TextUtils.getOffsetBefore("", 0).toChar(),
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16) + 53
                                ) as Class<*>
                                method = cls.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[313208980] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (th: Throwable) {
                            throw th.cause ?: th
                        }
                    } else {
                        mixed[position] = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache[-1102400338]
                            if (method == null) {
                                val first = (android.os.Process.myTid() shr 22) + 1154
                                val second = (20922 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar()
                                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                                val cls = ReflectionCache.loadClass(
                                    first,
                                    second,
                                    20 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
                                ) as Class<*>
                                val b = decodeData!![0]
                                val name = arrayOfNulls<Any>(1)
                                decodeName(b, (b - 1).toByte().toShort(), b, name)
                                method = cls.getMethod(
                                    name[0] as String,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                cache[-1102400338] = method
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (th: Throwable) {
                            throw th.cause ?: th
                        }
                    }
                    // The loop never increments counter.index itself; it relies on this reflective
                    // call, which receives the counter, to advance it, and it exits only once the
                    // index reaches length.
                    previous = mixed[counter.index]
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1065176232]
                        if (method == null) {
                            val first = TextUtils.indexOf("", '0', 0, 0) + 1909
                            val second = Color.red(0).toChar()
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val cls = ReflectionCache.loadClass(
                                first,
                                second,
                                21 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
                            ) as Class<*>
                            val b = decodeData!![0]
                            val b1 = (b - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(b, b1.toShort(), (b1 + 3).toByte(), name)
                            method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1065176232] = method
                        }
                        (method as Method).invoke(null, counter, counter)
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                }
            }
            // Rotates left by rotation places: with length 5 and rotation 2, split is 3, so
            // "abcde" becomes "cdeab". A rotation above length would make split negative, and
            // arraycopy would throw.
            if (rotation > 0) {
                val i6 = decodeState + 83
                decodeCount = i6 % 128
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal runs after rotation, so the earlier example "cdeab" becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                var position = 0
                while (true) {
                    counter.index = position
                    if (position >= length) {
                        break
                    }
                    reversed[position] = chars[length - position - 1]
                    position++
                }
                chars = reversed
            }
            // Subtracts params[2] from each character code; with a shift of 3, "d" becomes "a".
            // Char minus Int wraps on underflow rather than failing.
            if (shift > 0) {
                var position = 0
                while (true) {
                    counter.index = position
                    if (position >= length) {
                        break
                    }
                    chars[position] = chars[position] - params[2]
                    position++
                }
            }
            // The caller reads the result from slot 0.
            result[0] = String(chars)
        }

        /**
         * Builds a method name from [decodeData] and stores it in the first slot of [result].
         */
        private fun decodeName(b: Byte, s: Short, b2: Byte, result: Array<Any?>) {
            // The name has 1 - 4*b bytes, so b must be zero or negative; the first byte is 72 -
            // b2, and each later byte is the previous one minus the next decodeData entry, read
            // from indices s + 5 through s + size + 3. With b = -1, for example, size is 5.
            val data = decodeData
            var value = 72 - b2
            val size = 1 - b * 4
            var position = s + 4
            val name = ByteArray(size)
            var count = 0
            if (data == null) {
                value = size - position
            }
            while (true) {
                position++
                val next = count + 1
                name[count] = value.toByte()
                if (next == size) {
                    // The bytes are turned back into characters with ISO-8859-1, one char per
                    // byte, so each computed value counts only by its low eight bits.
                    result[0] = String(name, Charsets.ISO_8859_1)
                    return
                }
                count = next
                value -= data!![position]
            }
        }
    }
}
