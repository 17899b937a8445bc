/*
 * Opens the encrypted preferences store and builds a secure element session on top of it.
 * createConnection calls openPreferences first, because SecretKeyStorage and KeyCache both take
 * the returned SharedPreferences, and then wraps a SeosSession over the storage together with the
 * cache. openPreferences passes the context, the preferences name and a master key alias to
 * AppPreferenceStore.dispatch. Security and I/O failures are reported to the optional
 * StatisticsRecorder and rethrown as ApiException with INTERNAL_ERROR. The companion's initializer
 * sets key, table, the step counters and the logger before any of this runs.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.credentials.AppPreferenceStore
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as StringDecoder
import java.io.IOException
import java.lang.reflect.Method
import java.security.GeneralSecurityException

/**
 * The class is declared open and holds only the Context that is passed to openPreferences.
 */
open class SecureElementConnectionFactory(
    private val context: Context
) {

    /**
     * If opening the preferences fails, the ApiException leaves this method before any storage,
     * cache or session is built.
     */
    fun createConnection(statisticsRecorder: StatisticsRecorder?): SecureElementConnection {
        val sharedPreferences = openPreferences(context, statisticsRecorder)
        val message = arrayOfNulls<Any>(1)
        decodeString("", (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1, message)
        // decodeString returns an empty string for empty input, and every call in this file passes
        // "", so this logs an empty message.
        logger.debug((message[0] as String).intern())
        val secretKeyStorage = SecretKeyStorage(context, sharedPreferences)
        val keyCache = KeyCache(sharedPreferences, statisticsRecorder)
        // SecretKeyStorage and KeyCache share one SharedPreferences instance, so both see the same
        // stored entries.
        val session = SecureElementSession(SeosSession(secretKeyStorage), keyCache)
        // control-flow counters; the throwing branch is never taken in practice
        val step = flagA + 91
        indexA = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return session
    }

    companion object {
        /**
         * table feeds decodeName, key feeds decodeString, and the flag and index counters are
         * updated modulo 128.
         */
        private var table: ByteArray? = null
        private var tableSize = 0
        private var key: Long = 0
        private var flagB: Int = 0
        private var indexB: Int = 0
        private var flagA: Int = 0
        private var indexA: Int = 0
        private val logger: Log4KeysLogger

        init {
            initTable()
            flagB = 0
            indexB = 1
            flagA = 0
            indexA = 1
            initKey()
            logger = try {
                val args = arrayOf<Any?>(SecureElementConnectionFactory::class.java)
                val cache = ReflectionCache.cache
                var method = cache[-697036319]
                if (method == null) {
                    // Color.red(0) and Color.argb(0, 0, 0, 0) are both 0, so the arguments are
                    // 752, char 0 and 43. The method is then invoked with this class to produce
                    // the logger.
                    method = (ReflectionCache.loadClass(752 - TextUtils.getTrimmedLength(""),
                        Color.red(0).toChar(), 43 - Color.argb(0, 0, 0, 0)) as Class<*>)
                        .getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // unwrap the reflective invocation failure
                throw e.cause ?: e
            }
            // Starting from indexA = 1, this gives 122, an even step, so the division below is
            // skipped and flagA becomes 122.
            val step = indexA + 121
            flagA = step % 128
            if (step % 2 != 0) {
                55 / 0
            }
        }

        @JvmStatic
        fun initKey() {
            key = -2874696351770417570L
        }

        @JvmStatic
        fun initTable() {
            table = ByteArray(0)
            // tableSize is 31 here; decodeString in this class builds its name arguments from
            // literals and does not read it.
            tableSize = 31
        }

        /**
         * Both branches build the same three arguments and make the same dispatch call, so the
         * counter parity only picks which block runs. With flagA still 122 from the initializer,
         * the step is 163, which is odd, so the first block runs.
         */
        private fun openPreferences(context: Context, statisticsRecorder: StatisticsRecorder?): SharedPreferences {
            val step = flagA + 41
            indexA = step % 128
            val branch = if (step % 2 == 0) 23 else 78
            try {
                if (branch != 23) {
                    // Color.argb(0, 0, 0, 0) and normalizeMetaState(0) are both 0, so both seeds
                    // here are 1.
                    val firstSeed = 1 - Color.argb(0, 0, 0, 0)
                    val args = arrayOfNulls<Any>(3)
                    args[0] = context
                    val firstArgument = arrayOfNulls<Any>(1)
                    decodeString("", firstSeed, firstArgument)
                    args[1] = StorageKeys.PREFERENCES
                    val secondSeed = 1 - KeyEvent.normalizeMetaState(0)
                    val secondArgument = arrayOfNulls<Any>(1)
                    decodeString("", secondSeed, secondArgument)
                    args[2] = "_androidx_security_master_key_"
                    // The call passes the argument array, two selector ints and the low 32 bits of
                    // the current time, and its result is cast to SharedPreferences.
                    return AppPreferenceStore.dispatch(args, 678421630, -678421623,
                        System.currentTimeMillis().toInt()) as SharedPreferences
                }
                // Color.argb(1, 1, 0, 0) is nonzero, so 0 % it is 0, and 0 ushr anything is 0, so
                // both seeds in this block are 0.
                val firstSeed = 0 % Color.argb(1, 1, 0, 0)
                val args = arrayOfNulls<Any>(3)
                args[0] = context
                val firstArgument = arrayOfNulls<Any>(1)
                decodeString("", firstSeed, firstArgument)
                args[1] = StorageKeys.PREFERENCES
                val secondSeed = 0 ushr KeyEvent.normalizeMetaState(0)
                val secondArgument = arrayOfNulls<Any>(1)
                decodeString("", secondSeed, secondArgument)
                args[2] = "_androidx_security_master_key_"
                return AppPreferenceStore.dispatch(args, 678421630, -678421623,
                    System.currentTimeMillis().toInt()) as SharedPreferences
            } catch (e: GeneralSecurityException) {
                if (statisticsRecorder != null) {
                    statisticsRecorder.record(StatisticsEvent(e, StatisticsEvent.Category.ERROR))
                    val next = indexA + 123
                    flagA = next % 128
                }
                throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
            } catch (e: IOException) {
                if (statisticsRecorder != null) {
                    statisticsRecorder.record(StatisticsEvent(e, StatisticsEvent.Category.ERROR))
                    val next = indexA + 123
                    flagA = next % 128
                }
                throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
            }
        }

        /**
         * Null or empty input yields "" at once, without touching key or the reflective routines.
         * Otherwise the decoded buffer's first four chars serve as a mask. Each later char is
         * XORed with the mask char at position % 4, resolved by a reflected static routine with
         * its output index and key, and written back. The second reflected call, which receives
         * the decoder, is the only step that can move decoder.position on.
         */
        private fun decodeString(encoded: String?, seed: Int, out: Array<Any?>) {
            if (encoded.isNullOrEmpty()) {
                out[0] = ""
                return
            }
            val chars: CharArray?
            if (encoded == null) {
                chars = null
            } else {
                chars = encoded.toCharArray()
                val step = indexB + 63
                flagB = step % 128
            }
            val decoder = StringDecoder()
            val decoded = StringDecoder.decode(key xor 0xedac819e3fe01fd9uL.toLong(), chars, seed)
            decoder.position = 4
            while (true) {
                val position = decoder.position
                // A buffer of 7 chars gives positions 4, 5 and 6 and a 3-char result once the mask
                // chars are dropped.
                if (position >= decoded.size) {
                    break
                }
                val loopStep = indexB + 107
                flagB = loopStep % 128
                val outputIndex = position - 4
                decoder.outputIndex = outputIndex
                // For position 5 the mask char is decoded[1]; both values are widened to Long for
                // the routine's three long parameters.
                val mixed = (decoded[position].code xor decoded[position % 4].code).toLong()
                val index = outputIndex.toLong()
                val currentKey = key
                val cache = ReflectionCache.cache
                // each character is resolved through a reflectively looked-up routine
                val decodedChar = try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = currentKey
                    args[1] = index
                    args[0] = mixed
                    var method = cache[-1549887684]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(1597 - TextUtils.getTrimmedLength(""),
                            (Color.red(0) + 30774).toChar(),
                            ((Process.getThreadPriority(0) + 20) shr 6) + 19) as Class<*>
                        val first: Byte = 0
                        val second: Byte = first
                        val name = arrayOfNulls<Any>(1)
                        // decodeName(0, 0, 0) gives a length of 0 * 2 + 1 = 1, so the name is a
                        // single byte and table is never read.
                        decodeName(first, second, second.toInt(), name)
                        method = owner.getMethod(name[0] as String,
                            Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
                        cache[-1549887684] = method
                    }
                    (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                decoded[position] = decodedChar
                try {
                    val args = arrayOf<Any?>(decoder, decoder)
                    var method = cache[-1186416078]
                    if (method == null) {
                        val owner = ReflectionCache.loadClass(1597 - TextUtils.indexOf("", ""),
                            (30773 - ImageFormat.getBitsPerPixel(0)).toChar(),
                            TextUtils.getTrimmedLength("") + 19) as Class<*>
                        val first: Byte = 0
                        val second: Byte = first
                        val name = arrayOfNulls<Any>(1)
                        // Here third is 1, which changes the starting byte value, but the length
                        // is still 1.
                        decodeName(first, second, (second + 1).toByte().toInt(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1186416078] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val endStep = flagB + 25
                indexB = endStep % 128
            }
            out[0] = String(decoded, 4, decoded.size - 4)
        }

        /**
         * Builds an ISO-8859-1 name of first * 2 + 1 bytes. The start value is 119 - third * 54,
         * and each later byte adds table[index] to the previous one, with index starting at 3 -
         * second * 4 and rising before each read. A null table replaces the start value with
         * length + index.
         */
        private fun decodeName(first: Byte, second: Byte, third: Int, out: Array<Any?>) {
            val source = table
            var value = 119 - third * 54
            val length = first * 2 + 1
            var index = 3 - second * 4
            val bytes = ByteArray(length)
            var position = 0
            if (source == null) {
                value = length + index
            }
            while (true) {
                val next = position + 1
                index++
                bytes[position] = value.toByte()
                if (next == length) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                val delta = source!![index]
                position = next
                value += delta
            }
        }
    }
}
