/*
 * Moves stored key material in SharedPreferences from one storage cipher to another. The
 * companion's static initializer sets table, key and the step counters, then gets a logger through
 * a method fetched by reflection and cached in ReflectionCache. save reads the public key and the
 * primary certificate and key-parameter entries, decrypts them with the first cipher, encrypts
 * them with the second and stages the data, IV and alias on one editor. Client entries are handled
 * only when a client certificate entry exists. Every preference name and log message comes from
 * decodeString at run time, which depends on key and on names built by decodeName.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as StringDecoder
import java.lang.reflect.Method

/**
 * The private constructor means there are no instances; all state lives in the companion for the
 * life of the process.
 */
class KeyStoreWriter private constructor() {
    companion object {
        /**
         * This is the byte source for decodeName, where each byte after the first is the previous
         * value plus table[index]. tableSize feeds the second reflective name lookup in
         * decodeString.
         */
        private var table: ByteArray? = null
        private var tableSize = 0
        /**
         * This is the seed for decodeString, set by initKey. It is XORed with a fixed constant
         * before decoding and is also passed as-is to the per-character routine.
         */
        private var key: Long = 0
        /**
         * Each counter update adds a constant and keeps the result modulo 128, so after the first
         * update the counters stay in 0..127.
         */
        private var flagB: Int = 0
        private var indexB: Int = 0
        private var flagA: Int = 0
        private var indexA: Int = 0
        private val logger: Log4KeysLogger

        init {
            tableSize = 0
            // table and key are set here, before the logger lookup and before any call to save,
            // because decodeString reads both.
            initTable()
            flagB = 0
            indexB = 1
            flagA = 0
            indexA = 1
            initKey()
            logger = try {
                val args = arrayOf<Any?>(KeyStoreWriter::class.java)
                val cache = ReflectionCache.cache
                // The lookup is keyed by a fixed integer id. On a miss, the class comes from
                // ReflectionCache.loadClass, and a public method taking one Class is fetched,
                // stored and invoked statically with a null receiver.
                var method = cache[-697036319]
                if (method == null) {
                    // With usual platform values the arguments are 752 (the trimmed length of an
                    // empty string is 0), char 0 (a long-press timeout under 65536 ms shifted
                    // right by 16 is 0) and 43 (a thread id under 4194304 shifted right by 22 is
                    // 0).
                    method = (ReflectionCache.loadClass(752 - TextUtils.getTrimmedLength(""),
                        (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                        43 - (Process.myTid() shr 22)) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // unwrap the reflective invocation failure
                throw e.cause ?: e
            }
            // Starting from flagA = 0, this gives 51, so indexA becomes 51.
            val step = flagA + 51
            indexA = step % 128
        }

        @JvmStatic
        fun initKey() {
            // Changing this value or the constant in decodeString changes the XOR result, and with
            // it every string that decodeString produces.
            key = 4504508968420270660L
        }

        @JvmStatic
        fun initTable() {
            // The table is empty and tableSize is 85; decodeString uses 3 and 85, which is 1, to
            // build the arguments for its second name lookup.
            table = ByteArray(0)
            tableSize = 85
        }

        /**
         * Re-encrypts the stored values read with [cipherA] using [cipherB] and commits them.
         */
        @JvmStatic
        fun save(cipherA: AbstractStorageCipher, cipherB: AbstractStorageCipher, preferences: SharedPreferences): Boolean {
            // Each decodeString call puts its result in element 0 of a one-element array, which is
            // then cast to String and interned.
            val message = arrayOfNulls<Any>(1)
            // getTouchSlop() shifted right by 8 is 0 for a slop under 256 pixels, so the seed is
            // 1. The other seeds in save reduce to 1 in the same way with usual platform values.
            decodeString("", (ViewConfiguration.getTouchSlop() shr 8) + 1, message)
            logger.debug((message[0] as String).intern(), cipherA.javaClass.simpleName, cipherB.javaClass.simpleName)
            val publicKeyName = arrayOfNulls<Any>(1)
            decodeString("", 1 - Drawable.resolveOpacity(0, 0), publicKeyName)
            val publicKeyAsString = preferences.getString((publicKeyName[0] as String).intern(), null)
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            // convertQuartSecToDecDegrees(0) is 0.0, so the sign term is 0 and the seed is 0 + 1 =
            // 1.
            val certificatesSeed = (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 1
            val certificatesName = arrayOfNulls<Any>(1)
            decodeString("", certificatesSeed, certificatesName)
            val certificatesAsString = preferences.getString((certificatesName[0] as String).intern(), null)
            val primaryMode = CipherInput.CipherMode.PRIMARY
            val maxVolume = AudioTrack.getMaxVolume()
            val keyParametersSeed = if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1
            val keyParametersName = arrayOfNulls<Any>(1)
            decodeString("", keyParametersSeed, keyParametersName)
            val keyParametersAsString = preferences.getString((keyParametersName[0] as String).intern(), null)
            // Both the decryption and the encryption take the same public key string. cipherA
            // reads the primary certificates and key parameters, and cipherB's result supplies the
            // three values written below.
            val reEncrypted = cipherB.encryptBlocks(
                cipherA.decryptBlocks(
                    CipherInput(certificatesAsString, primaryMode,
                        keyParametersAsString, primaryMode,
                        publicKeyAsString)),
                publicKeyAsString
            )
            // All writes are staged on this single editor and nothing is stored until commit, so
            // an exception before then leaves the existing entries unchanged.
            val preferenceEditor = preferences.edit()
            val firstOutName = arrayOfNulls<Any>(1)
            decodeString("", 1 - (Process.myPid() shr 22), firstOutName)
            preferenceEditor.putString((firstOutName[0] as String).intern(), reEncrypted.encodedData(primaryMode))
            val secondOutName = arrayOfNulls<Any>(1)
            decodeString("", 1 - ExpandableListView.getPackedPositionType(0L), secondOutName)
            preferenceEditor.putString((secondOutName[0] as String).intern(), reEncrypted.encodedIv(primaryMode))
            val thirdOutName = arrayOfNulls<Any>(1)
            decodeString("", 1 - (ViewConfiguration.getFadingEdgeLength() shr 16), thirdOutName)
            preferenceEditor.putString((thirdOutName[0] as String).intern(), reEncrypted.alias())
            val clientCertificatesName = arrayOfNulls<Any>(1)
            // TextUtils.indexOf on an empty range returns -1, so the negated seed is 1.
            decodeString("", -TextUtils.indexOf("", '0', 0, 0), clientCertificatesName)
            val clientCertificatesAsString = preferences.getString((clientCertificatesName[0] as String).intern(), null)

            // Client data is optional: without a client certificate entry, only the primary data,
            // IV and alias are rewritten.
            if (clientCertificatesAsString != null) {
                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                val clientKeysSeed = if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1
                val clientKeysName = arrayOfNulls<Any>(1)
                decodeString("", clientKeysSeed, clientKeysName)
                val clientKeysAsString = preferences.getString((clientKeysName[0] as String).intern(), null)
                val dispatchArgs = arrayOfNulls<Any>(1)
                val clientMode = CipherInput.CipherMode.CLIENT
                // This is the same decrypt-then-encrypt round trip in CLIENT mode, reusing the
                // public key read above.
                val clientReEncrypted = cipherB.encryptBlocks(
                    cipherA.decryptBlocks(
                        CipherInput(clientCertificatesAsString, clientMode,
                            clientKeysAsString, clientMode,
                            publicKeyAsString)),
                    publicKeyAsString
                )
                // The client result goes to CipherInput.dispatch through this array, with its
                // identity hash alongside. The returned String is stored as a second client entry.
                dispatchArgs[0] = clientReEncrypted
                val clientOutName = arrayOfNulls<Any>(1)
                decodeString("", Drawable.resolveOpacity(0, 0) + 1, clientOutName)
                preferenceEditor.putString((clientOutName[0] as String).intern(), clientReEncrypted.serialize())
                val clientDataOutName = arrayOfNulls<Any>(1)
                decodeString("", 1 - View.resolveSizeAndState(0, 0, 0), clientDataOutName)
                preferenceEditor.putString((clientDataOutName[0] as String).intern(),
                    CipherInput.dispatch(dispatchArgs, 396866750, -396866750,
                        System.identityHashCode(clientReEncrypted)) as String)
                val step = indexA + 11
                flagA = step % 128
            }

            // commit writes synchronously and reports success. cipherA is cleared after it
            // whatever the result, but not when an earlier step throws.
            val storeSuccess = preferenceEditor.commit()
            cipherA.clear()
            return storeSuccess
        }

        /**
         * Produces a string in out[0]. StringDecoder.decode turns the XORed key, the input chars
         * and the seed into a buffer whose first four chars act as a mask. Each later char is
         * XORed with the mask char at position % 4, resolved through a reflected static routine
         * together with its output index and key, and written back. decoder.position is read
         * afresh on each pass, so only the second reflected call, which receives the decoder, can
         * move the loop forward.
         */
        private fun decodeString(encoded: String?, seed: Int, out: Array<Any?>) {
            var step = flagB
            val firstStep = step + 33
            indexB = firstStep % 128
            val chars: CharArray?
            if (encoded != null) {
                step += 25
                indexB = step % 128
                // control-flow counter check; never true in practice
                if (step % 2 == 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                chars = encoded.toCharArray()
            } else {
                chars = null
            }
            val decoder = StringDecoder()
            val decoded = StringDecoder.decode(key xor 0xedac819e3fe01fd9uL.toLong(), chars, seed)
            decoder.position = 4
            while (true) {
                val position = decoder.position
                if (position >= decoded.size) {
                    // The output skips the four mask chars, so a buffer of 9 chars uses mask
                    // indices 0, 1, 2, 3, 0 for positions 4 to 8 and yields 5 chars.
                    out[0] = String(decoded, 4, decoded.size - 4)
                    return
                }
                val outputIndex = position - 4
                decoder.outputIndex = outputIndex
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
                            ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 30774).toChar(),
                            TextUtils.getOffsetBefore("", 0) + 19) as Class<*>
                        // first = 0, second = -1 and third = 0 give decodeName a length of 0 * 4 +
                        // 1 = 1, so it writes one byte and returns before reading table.
                        val first: Byte = 0
                        val second = (first - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(first.toInt(), second.toInt(), (second + 1).toByte().toShort(), name)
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
                        val owner = ReflectionCache.loadClass(1597 - ExpandableListView.getPackedPositionType(0L),
                            (TextUtils.indexOf("", '0', 0) + 30775).toChar(),
                            (ViewConfiguration.getPressedStateDuration() shr 16) + 19) as Class<*>
                        // With tableSize 85, first is 1 and second is -1, so third is again 0 and
                        // the resulting name is one byte long.
                        val first = (3 and tableSize).toByte()
                        val second = (-first).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(first.toInt(), second.toInt(), (second + 1).toByte().toShort(), name)
                        method = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1186416078] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        /**
         * Builds an ISO-8859-1 name of third * 4 + 1 bytes. The first byte is 119 - first * 54,
         * truncated to a byte, and each later byte adds table[index] to the previous value, with
         * index starting at second + 4 and rising before each read. A null table adds the last
         * position to the start value.
         */
        private fun decodeName(first: Int, second: Int, third: Short, out: Array<Any?>) {
            val source = table
            val length = third * 4 + 1
            var value = 119 - first * 54
            var index = second + 4
            val bytes = ByteArray(length)
            val last = length - 1
            var position = 0
            if (source == null) {
                value += last
            }
            while (true) {
                bytes[position] = value.toByte()
                index++
                if (position == last) {
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                position++
                value = source!![index] + value
            }
        }
    }
}
