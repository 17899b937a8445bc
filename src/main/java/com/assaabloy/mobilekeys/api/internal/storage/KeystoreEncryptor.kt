/*
 * Encrypts and decrypts stored data with symmetric keys held in a lazily loaded KeyStore, one key
 * per KeyAlgorithm alias. encrypt and decrypt resolve an alias, fetch or generate its key, then
 * stream the bytes through a fresh Cipher in chunks whose size depends on the SDK level. The IV
 * and alias travel inside CipherInput, so decrypt can undo the step with the same key and IV.
 * rotateKey replaces the key under the next alias, and clear removes every alias plus one
 * preference entry. The companion's helpers build the strings passed to the key store, cipher and
 * logger from tables, calling static routines that are found by reflection and cached in
 * ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.storage.StorageKeys.KeyAlgorithm
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as IndexState
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as KeyedState
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as ShiftState
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/**
 * The preferences are used only by clear; keys live in the key store, and ciphertext is returned
 * to the caller rather than written here.
 */
internal open class KeystoreEncryptor(private val prefs: SharedPreferences) : AbstractStorageCipher() {

    companion object {

        /**
         * Source for decodeString: every entry is mapped through a cached static routine before a
         * window of it is copied out.
         */
        private val charTable: CharArray? = charArrayOf()
        /**
         * Passed unchanged as the second argument to the per-char routine in decodeShifted, so it
         * is the same for every char.
         */
        private val charKey = 1656209771
        /**
         * Deltas that decodeBytes adds up; the table is never read when the requested result is
         * one char long.
         */
        private val byteTable: ByteArray? = byteArrayOf()
        /**
         * The counterparts of charTable and byteTable, read only by decodeStoreString and
         * decodeStoreBytes.
         */
        private val storeCharTable: CharArray? = charArrayOf()
        private val storeByteTable: ByteArray? = byteArrayOf()

        /**
         * The lazy initializer runs once and its result is shared by every instance in the
         * process; if createKeyStore throws, no value is stored and the next access tries again.
         */
        private val keyStore: KeyStore by lazy { createKeyStore() }

        private fun createKeyStore(): KeyStore {
            try {
                val store = KeyStore.getInstance(decodeStoreString(false, intArrayOf(), ""))
                // load(null) must run before getKey, containsAlias or deleteEntry can be used on
                // the store.
                store.load(null)
                return store
            } catch (e: Exception) {
                // Any failure here surfaces with the decryption-failed code, even during encrypt
                // or rotateKey, because every key access goes through this one initializer;
                // encrypt wraps it once more with its own code.
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }

        /** Looks up a static method once, caches it under [key] and invokes it, rethrowing the underlying cause. */
        private fun invokeCached(key: Int, args: Array<Any?>, lookup: () -> Method): Any? {
            try {
                // The cache is keyed only by the integer, so whichever lookup runs first for a key
                // is reused; -1065176232, for instance, is shared by decodeString and
                // decodeStoreString.
                var method = ReflectionCache.cache[key]
                if (method == null) {
                    method = lookup()
                    ReflectionCache.cache[key] = method
                }
                // A null receiver is passed, so only static methods can be called this way.
                return (method as Method).invoke(null, *args)
            } catch (e: Throwable) {
                // Reflection wraps exceptions thrown by the routine in InvocationTargetException;
                // rethrowing the cause lets callers see the routine's own exception, while errors
                // with no cause pass through unchanged.
                throw e.cause ?: e
            }
        }

        /** Decodes an obfuscated string from the char table. */
        private fun decodeString(reverse: Boolean, params: IntArray, mask: String?): String {
            val flags = mask?.toByteArray(charset(""))
            val state = IndexState()
            // params holds, in order, the start index in the table, the output length, a per-char
            // subtraction and a left-rotation count; all four entries must be present.
            val start = params[0]
            val length = params[1]
            val delta = params[2]
            val rotation = params[3]
            var table = charTable
            if (table != null) {
                val mapped = CharArray(table.size)
                for (i in table.indices) {
                    mapped[i] = invokeCached(-960256294, arrayOf<Any?>(table[i].code)) {
                        (ReflectionCache.loadClass(2165, 43230.toChar(), 20) as Class<*>)
                            .getMethod(decodeBytes(0, -1, 3), Int::class.javaPrimitiveType)
                    } as Char
                }
                table = mapped
            }
            var chars = CharArray(length)
            // Copies table[start until start + length]; the window must lie inside the table, or
            // arraycopy throws.
            System.arraycopy(table, start, chars, 0, length)
            // Without a mask, the chained pass is skipped entirely.
            if (flags != null) {
                val decoded = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                // The loop body never increments state.index; the loop ends only because the
                // cached call on the state object advances it, unlike the reverse and delta loops
                // below, which use state.index++.
                while (state.index < length) {
                    val position = state.index
                    // A mask byte of 1 selects one two-argument routine and any other byte selects
                    // the other. Both receive the current char and the previously decoded one, so
                    // each output depends on the one before it, starting from char code 0.
                    if (flags[position] == 1.toByte()) {
                        decoded[position] = invokeCached(313208980, arrayOf<Any?>(chars[position].code, previous.code)) {
                            (ReflectionCache.loadClass(472, 0.toChar(), 53) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        } as Char
                    } else {
                        decoded[position] = invokeCached(-1102400338, arrayOf<Any?>(chars[position].code, previous.code)) {
                            (ReflectionCache.loadClass(1154, 20922.toChar(), 19) as Class<*>)
                                .getMethod(decodeBytes(0, -1, 0), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        } as Char
                    }
                    previous = decoded[state.index]
                    invokeCached(-1065176232, arrayOf<Any?>(state, state)) {
                        (ReflectionCache.loadClass(1908, 0.toChar(), 20) as Class<*>)
                            .getMethod(decodeBytes(0, -1, 2), Any::class.java, Any::class.java)
                    }
                }
                chars = decoded
            }
            // Rotates left by rotation: with length 5 and rotation 2, a b c d e becomes c d e a b,
            // because the first two chars are moved to index 3 onward.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal happens after rotation, so swapping the two steps would give a different
            // string whenever both are used.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = chars[length - state.index - 1]
                    state.index++
                }
                chars = reversed
            }
            // Subtracting delta is the last step; for example, delta 1 turns char code 101 into
            // 100.
            if (delta > 0) {
                state.index = 0
                while (state.index < length) {
                    chars[state.index] = chars[state.index] - delta
                    state.index++
                }
            }
            return String(chars)
        }

        /** Decodes an obfuscated string by shifting each source char by [offset]. */
        private fun decodeShifted(reverse: Boolean, offset: Int, rotation: Int, length: Int, source: String?): String {
            // source must hold at least length chars; a null source fails on the first char
            // through the non-null assertion, and a length of 0 returns an empty string.
            val sourceChars = source?.toCharArray()
            val state = ShiftState()
            var chars = CharArray(length)
            state.index = 0
            while (state.index < length) {
                val position = state.index
                state.current = sourceChars!![position]
                // Each char is first raised by offset and then combined with charKey by the cached
                // routine; for example, offset 235 on char code 10 gives 245 before the routine
                // runs.
                chars[position] = (offset + state.current.code).toChar()
                chars[position] = invokeCached(-858023218, arrayOf<Any?>(chars[position].code, charKey)) {
                    (ReflectionCache.loadClass(2624, 31792.toChar(), 17) as Class<*>)
                        .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                } as Char
                // As in decodeString, only this cached call advances state.index, which ends the
                // loop.
                invokeCached(-1912469676, arrayOf<Any?>(state, state)) {
                    (ReflectionCache.loadClass(1908, 0.toChar(), 20) as Class<*>)
                        .getMethod(decodeBytes(0, -1, 6), Any::class.java, Any::class.java)
                }
            }
            // The same left rotation as in decodeString, with the count kept in state.shift.
            if (rotation > 0) {
                state.shift = rotation
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                System.arraycopy(copy, 0, chars, length - state.shift, state.shift)
                System.arraycopy(copy, state.shift, chars, 0, length - state.shift)
            }
            // Unlike decodeString, there is no delta step here, and reversal again follows
            // rotation.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val position = state.index
                    reversed[position] = chars[length - position - 1]
                    invokeCached(-1912469676, arrayOf<Any?>(state, state)) {
                        (ReflectionCache.loadClass(1908, 0.toChar(), 20) as Class<*>)
                            .getMethod(decodeBytes(0, -1, 6), Any::class.java, Any::class.java)
                    }
                }
                chars = reversed
            }
            return String(chars)
        }

        /** Decodes a method name from the byte table; each byte becomes the char with the same low eight bits. */
        private fun decodeBytes(count: Byte, start: Int, seed: Short): String {
            // index starts at start + 4 and is incremented before each read, so with start -1 the
            // first delta is table[4]; result[k] is 72 - seed plus the first k deltas.
            var index = start + 4
            // length is count * 3 + 1, so count 0 gives one char and returns before the table is
            // read; every call in this class passes count 0.
            val length = count * 3 + 1
            var value = 72 - seed
            val table = byteTable
            val result = ByteArray(length)
            // With no table, the starting value becomes length + index instead of 72 - seed.
            if (table == null) {
                value = length + index
            }
            var position = 0
            while (true) {
                val next = position + 1
                index++
                result[position] = value.toByte()
                if (next == length) {
                    return String(result, Charsets.ISO_8859_1)
                }
                // toByte keeps only the low eight bits of value, so sums outside the byte range
                // wrap around.
                value += table!![index]
                position = next
            }
        }

        /** Decodes an obfuscated string from the key store char table. */
        private fun decodeStoreString(reverse: Boolean, params: IntArray, mask: String?): String {
            // Same pipeline as decodeString, but over storeCharTable and with method names taken
            // from decodeStoreBytes, so the two sets of tables can differ.
            val flags = mask?.toByteArray(charset(""))
            val state = IndexState()
            val start = params[0]
            val length = params[1]
            val delta = params[2]
            val rotation = params[3]
            var table = storeCharTable
            if (table != null) {
                val mapped = CharArray(table.size)
                for (i in table.indices) {
                    mapped[i] = invokeCached(-960256294, arrayOf<Any?>(table[i].code)) {
                        (ReflectionCache.loadClass(2165, 43230.toChar(), 20) as Class<*>)
                            .getMethod(decodeStoreBytes(0, 0, 0), Int::class.javaPrimitiveType)
                    } as Char
                }
                table = mapped
            }
            var chars = CharArray(length)
            System.arraycopy(table, start, chars, 0, length)
            if (flags != null) {
                val decoded = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                while (state.index < length) {
                    val position = state.index
                    if (flags[position] == 1.toByte()) {
                        decoded[position] = invokeCached(313208980, arrayOf<Any?>(chars[position].code, previous.code)) {
                            (ReflectionCache.loadClass(472, 0.toChar(), 53) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        } as Char
                    } else {
                        decoded[position] = invokeCached(-1102400338, arrayOf<Any?>(chars[position].code, previous.code)) {
                            (ReflectionCache.loadClass(1154, 20922.toChar(), 19) as Class<*>)
                                .getMethod(decodeStoreBytes(0, 0, 3), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        } as Char
                    }
                    previous = decoded[state.index]
                    invokeCached(-1065176232, arrayOf<Any?>(state, state)) {
                        (ReflectionCache.loadClass(1908, 0.toChar(), 20) as Class<*>)
                            .getMethod(decodeStoreBytes(0, 0, 1), Any::class.java, Any::class.java)
                    }
                }
                chars = decoded
            }
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = chars[length - state.index - 1]
                    state.index++
                }
                chars = reversed
            }
            if (delta > 0) {
                state.index = 0
                while (state.index < length) {
                    chars[state.index] = chars[state.index] - delta
                    state.index++
                }
            }
            return String(chars)
        }

        /** Decodes a method name from the key store byte table. */
        private fun decodeStoreBytes(start: Short, count: Int, seed: Int): String {
            // index starts at 3 - 2 * start and is incremented before each read, so with start 0
            // the first delta is table[4]; length is count * 4 + 1, and the first char is seed +
            // 69.
            var index = 3 - start * 2
            val table = storeByteTable
            val length = count * 4 + 1
            var value = seed + 69
            val result = ByteArray(length)
            var position = -1
            val last = length - 1
            // With no table, the start value also gains index; every call passes count 0, so the
            // table is never read.
            if (table == null) {
                value = index + value
            }
            while (true) {
                position++
                result[position] = value.toByte()
                if (position == last) {
                    return String(result, Charsets.ISO_8859_1)
                }
                index++
                value += table!![index]
            }
        }
    }

    /**
     * Pairs an SDK-level test with a chunk size for processCipher; blockSize takes the size of the
     * first entry whose test passes.
     */
    class EncryptedPayload(
        val descriptor: () -> Boolean
    ) {
        /**
         * Fixed at 2048 for every instance, so equality and hashing can differ only through
         * descriptor.
         */
        val size: Int = 2048

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is EncryptedPayload) {
                return false
            }
            // Function objects compare by reference unless they override equals, so two payloads
            // built from separate lambdas with the same body are unequal.
            if (descriptor != other.descriptor) {
                return false
            }
            return size == other.size
        }

        /**
         * Equal payloads share descriptor and size, so they hash alike, which keeps this
         * consistent with equals.
         */
        override fun hashCode(): Int = descriptor.hashCode() * 31 + size.hashCode()

        /**
         * Joins decoded labels with the lambda's own toString and the size, ending with a closing
         * parenthesis.
         */
        override fun toString(): String =
            decodeLabel("", 1) + descriptor + decodeLabel("", 1) + size + ')'

        companion object {
            /**
             * Used twice: XORed with a fixed constant for KeyedState.prepare, and passed unchanged
             * to the per-char routine.
             */
            private val seed = -7236362882706603652L
            private val labelByteTable: ByteArray? = byteArrayOf()

            /** Decodes an obfuscated label string keyed by [seed]. */
            private fun decodeLabel(source: String?, count: Int): String {
                val sourceChars = source?.toCharArray()
                val state = KeyedState()
                val chars = KeyedState.prepare(seed xor 0xedac819e3fe01fd9uL.toLong(), sourceChars, count)
                // The first four chars act as a key and are not returned. Each later char is XORed
                // with chars[position % 4], then combined with its offset from index 4 and the
                // seed; position 9, for example, uses chars[1] and offset 5.
                state.index = 4
                while (state.index < chars.size) {
                    val position = state.index
                    state.offset = position - 4
                    val mixed = (chars[position].code xor chars[position % 4].code).toLong()
                    val offset = state.offset.toLong()
                    chars[position] = invokeCached(-1549887684, arrayOf<Any?>(mixed, offset, seed)) {
                        (ReflectionCache.loadClass(1597, 30774.toChar(), 19) as Class<*>)
                            .getMethod(
                                decodeLabelBytes(0, 0, 0),
                                Long::class.javaPrimitiveType,
                                Long::class.javaPrimitiveType,
                                Long::class.javaPrimitiveType
                            )
                    } as Char
                    // Only this cached call advances state.index, which ends the loop.
                    invokeCached(-1186416078, arrayOf<Any?>(state, state)) {
                        (ReflectionCache.loadClass(1597, 30774.toChar(), 19) as Class<*>)
                            .getMethod(decodeLabelBytes(0, 1, 0), Any::class.java, Any::class.java)
                    }
                }
                return String(chars, 4, chars.size - 4)
            }

            /** Decodes a method name from the label byte table. */
            private fun decodeLabelBytes(start: Int, step: Short, count: Int): String {
                // value starts at 119 - 54 * step, and each later char subtracts the next table
                // entry, reading from index 4 - 2 * start; both calls pass count 0, giving one
                // char without reading the table.
                val length = count * 3 + 1
                var value = 119 - step * 54
                var index = 3 - start * 2
                val table = labelByteTable
                val result = ByteArray(length)
                var position = -1
                val last = length - 1
                if (table == null) {
                    value = -index + last
                }
                while (true) {
                    position++
                    index++
                    result[position] = value.toByte()
                    if (position == last) {
                        return String(result, Charsets.ISO_8859_1)
                    }
                    value = -table!![index] + value
                }
            }
        }
    }

    /**
     * Fetched once per instance from a cached static factory that receives this class; it is used
     * only when deleting a key or closing the cipher stream fails.
     */
    private val logger: Log4KeysLogger = invokeCached(-697036319, arrayOf<Any?>(KeystoreEncryptor::class.java)) {
        (ReflectionCache.loadClass(752, 0.toChar(), 43) as Class<*>).getMethod("", Class::class.java)
    } as Log4KeysLogger

    /**
     * The single entry matches only below API 26 (Build.VERSION_CODES.O).
     */
    private val strategies = listOf<EncryptedPayload>(
        EncryptedPayload { Build.VERSION.SDK_INT < Build.VERSION_CODES.O }
    )
    /**
     * Example: on SDK 24 the entry's test passes and blockSize is 2048; on SDK 26 or later nothing
     * matches, so it falls back to 16384.
     */
    private val blockSize = strategies.firstOrNull { it.descriptor() }
        ?.size ?: 16384

    /**
     * No IV is passed on init, so the cipher chooses one; cipher.iv is read after processing and
     * kept in CipherInput with the ciphertext and alias, which is everything decryptBlock needs.
     */
    private fun encryptBlock(data: ByteArray, key: Key, alias: String): CipherInput {
        try {
            val cipher = getCipher()
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encrypted = processCipher(cipher, data)
            return CipherInput(encrypted, cipher.iv, alias)
        } catch (e: InvalidKeyException) {
            // The message names the alias, the key algorithm, the format and the encoded length,
            // with a fixed text when getEncoded returns null; the key bytes themselves are never
            // included.
            val message = decodeShifted(true, 235, 8, 16, "") + alias +
                decodeString(false, intArrayOf(), "") + key.algorithm +
                decodeString(false, intArrayOf(), "") + key.format +
                decodeShifted(true, 241, 7, 9, "") +
                (key.encoded?.size?.toString() ?: decodeString(true, intArrayOf(), ""))
            throw RuntimeException(message, e)
        } catch (e: GeneralSecurityException) {
            // These become plain RuntimeExceptions here, and encrypt then wraps them with the
            // encryption-failed code.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * iv must be the value that encryptBlock recorded for the same key; security and stream errors
     * are both reported with the decryption-failed code.
     */
    private fun decryptBlock(data: ByteArray, key: Key, iv: ByteArray): ByteArray {
        try {
            val cipher = getCipher()
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            return processCipher(cipher, data)
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    final override fun encrypt(data: ByteArray, alias: String?): CipherInput {
        try {
            // fromName receives DEFAULT as its fallback, and the resolved enum's name, not the
            // caller's string, becomes the key store alias stored in CipherInput.
            val algorithmAlias = KeyAlgorithm.fromName(alias, KeyAlgorithm.DEFAULT).name
            return encryptBlock(data, getOrCreateKey(algorithmAlias), algorithmAlias)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    final override fun decrypt(input: CipherInput): ByteArray {
        try {
            // alias() must not be null; a null fails the assertion and is reported as a decryption
            // failure. If no key exists under the alias, a new one is generated, so the data is
            // run through that new key instead of being reported as missing.
            val key = getOrCreateKey(input.alias()!!)
            return decryptBlock(input.data(), key, input.iv())
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    final override fun rotateKey(str: String?): String {
        try {
            // Moves to the algorithm after the given one and deletes any key left under that
            // alias, so the key returned for it is always newly generated. The old alias and its
            // key are not touched, so data encrypted under them can still be read.
            val alias = KeyAlgorithm.fromName(str, KeyAlgorithm.DEFAULT).next().name
            deleteKey(alias)
            getOrCreateKey(alias)
            return alias
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    final override fun clear() {
        try {
            // Deletes the key of every KeyAlgorithm value, then removes one preference entry.
            // commit writes synchronously, and its boolean result is ignored.
            val algorithms = KeyAlgorithm.values()
            val aliasList = algorithms.map { it.name }
            // deleteKey logs key store errors instead of throwing, so a failure on one alias does
            // not stop the others or the preference removal.
            aliasList.forEach { deleteKey(it) }
            prefs.edit().remove(decodeString(true, intArrayOf(), "")).commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    private fun getOrCreateKey(alias: String): Key {
        // Keys are read with a null password. A missing entry, or an alias that containsAlias does
        // not report, leads to a new key under that alias.
        val key = keyStore.getKey(alias, null)
        return if (key == null || !keyStore.containsAlias(alias)) {
            generateKey(alias)
        } else key
    }

    /**
     * A KeyStoreException counts as absent, so deleteKey then skips the entry.
     */
    private fun hasKey(alias: String): Boolean {
        try {
            return keyStore.containsAlias(alias)
        } catch (e: KeyStoreException) {
            return false
        }
    }

    /**
     * Errors are logged as warnings and never reach rotateKey or clear.
     */
    private fun deleteKey(alias: String) {
        try {
            if (hasKey(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (e: KeyStoreException) {
            logger.warn(decodeShifted(false, 248, 19, 20, ""), e)
        }
    }

    private fun getCipher(): Cipher {
        // A new Cipher is created on each call, so encryption and decryption never share cipher
        // state.
        return Cipher.getInstance(decodeString(false, intArrayOf(), ""))
    }

    private fun generateKey(alias: String): Key {
        // The generator takes both an algorithm and a provider name, so the key is created by that
        // provider under the given alias.
        val keyGenerator = KeyGenerator.getInstance(
            decodeString(true, intArrayOf(), ""),
            decodeString(false, intArrayOf(), "")
        )
        // The key may be used both to encrypt and to decrypt, it is 128 bits long, and using it
        // never requires user authentication.
        val keyPurposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        val parameterSpec = KeyGenParameterSpec.Builder(alias, keyPurposes)
            .setBlockModes(decodeShifted(true, 221, 1, 3, ""))
            .setEncryptionPaddings(decodeShifted(true, 242, 2, 12, ""))
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(false)
            .setKeySize(128)
        keyGenerator.init(parameterSpec.build())
        return keyGenerator.generateKey()
    }

    private fun processCipher(cipher: Cipher, data: ByteArray): ByteArray {
        val input: InputStream = ByteArrayInputStream(data)
        val output = ByteArrayOutputStream()
        // Closing cipherStream runs the cipher's final step and writes its last bytes into output,
        // so output is read only after the close.
        val cipherStream: OutputStream = CipherOutputStream(output, cipher)
        try {
            // copyTo writes at most blockSize bytes at a time, which limits how much each cipher
            // update receives.
            input.copyTo(cipherStream, blockSize)
            input.close()
            cipherStream.close()
        } catch (e: Throwable) {
            try {
                cipherStream.close()
            } catch (closeError: IOException) {
                logger.error(decodeShifted(false, 255, 20, 22, ""), closeError)
            }
            throw e
        }
        return output.toByteArray()
    }
}
