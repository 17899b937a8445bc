/*
 * Builds an HTTP API client for a given environment and attaches a Log4KeysLogger to it. Each
 * constructor gets that logger from a static factory method, which it looks up by reflection and
 * keeps in the shared ReflectionCache. The companion object holds static tables and counters that
 * a char-by-char decoding routine reads. The environment constructor decodes a message with that
 * routine and logs it at debug level along with the environment's name, URL and public key.
 */
package com.assaabloy.mobilekeys.api.internal.cookies

import android.graphics.Color
import android.graphics.ImageFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.commands.InternalEnvironment
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import java.lang.reflect.Method

/**
 * All three constructors build the ApiHttpClient superclass first and then fill in the logger, so
 * the logger is never read during super construction.
 */
internal class EnvironmentLogger : ApiHttpClient {

    /**
     * Set exactly once in each constructor from the reflective factory call; it is never
     * reassigned.
     */
    private val logger: Log4KeysLogger

    /**
     * Uses the default internal environment and the superclass's own defaults for its other
     * settings.
     */
    constructor(
    ) : super(
        InternalEnvironment.DEFAULT
    ) {
        // The logger factory is resolved reflectively and cached by id
        logger = try {
            val cache = ReflectionCache.methodCache
            var factory = cache[-697036319]
            // On a cache miss the class is loaded and its one-argument method taking a Class is
            // stored under the same key that the other two constructors use, so the first
            // constructor to run fills the slot and later ones reuse it.
            if (factory == null) {
                val classId = 751 - android.os.Process.getGidForName("")
                val classKey = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                factory = (ReflectionCache.loadClass(classId, classKey, degrees.compareTo(0.0) + 43) as Class<*>)
                    .getMethod("", Class::class.java)
                cache[-697036319] = factory
            }
            (factory as Method).invoke(null, EnvironmentLogger::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflective invoke wraps errors from the target in an exception whose cause is the
            // real error, so rethrowing the cause passes on the factory's own exception; a failure
            // with no cause is rethrown unchanged.
            throw e.cause ?: e
        }
    }

    /**
     * Same logger lookup as the no-argument constructor, but it passes three explicit values of
     * 1000 to the superclass instead of its defaults.
     */
    constructor(
        marker: Byte
    ) : super(
        InternalEnvironment.DEFAULT, 1000, 1000, 1000
    ) {
        logger = try {
            val cache = ReflectionCache.methodCache
            var factory = cache[-697036319]
            if (factory == null) {
                factory = (ReflectionCache.loadClass(
                    752 - KeyEvent.normalizeMetaState(0),
                    (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                    ImageFormat.getBitsPerPixel(0) + 44
                ) as Class<*>).getMethod("", Class::class.java)
                cache[-697036319] = factory
            }
            (factory as Method).invoke(null, EnvironmentLogger::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
    }

    /**
     * Builds the client for the caller's environment and then logs that environment's details once
     * the logger exists.
     */
    constructor(
        environment: Environment
    ) : super(
        environment
    ) {
        logger = try {
            val cache = ReflectionCache.methodCache
            var factory = cache[-697036319]
            if (factory == null) {
                factory = (ReflectionCache.loadClass(
                    -16776464 - Color.rgb(0, 0, 0),
                    TextUtils.indexOf("", "").toChar(),
                    Color.rgb(0, 0, 0) + 16777259
                ) as Class<*>).getMethod("", Class::class.java)
                cache[-697036319] = factory
            }
            (factory as Method).invoke(null, EnvironmentLogger::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            throw e.cause ?: e
        }

        val minVolume = AudioTrack.getMinVolume()
        val volumeSign = minVolume.compareTo(0.0f)
        val maxVolume = AudioTrack.getMaxVolume()
        val mask = (49226 - maxVolume.compareTo(0.0f)).toChar()
        // A one-slot array serves as an out parameter because decodeString returns its result
        // through out[0].
        val decoded = arrayOfNulls<Any>(1)
        decodeString("\u0000\u0000\u0000\u0000", "", volumeSign, mask, "", decoded)
        // The decoded text is interned and passed as the message, followed by the environment's
        // display name, URL and public key as arguments.
        logger.debug(
            (decoded[0] as String).intern(),
            environment.displayName(),
            environment.url(),
            environment.publicKey()
        )
    }

    companion object {
        /**
         * Each key field is XORed with this constant in decodeString just before use.
         */
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        /**
         * Holds the byte differences that decodeMethodName adds one by one to build a name; it is
         * set by initMethodNameBytes.
         */
        private var methodNameBytes: ByteArray? = null
        private var methodNameMarker = 0
        /**
         * Key material that decodeString folds into every output char after unmasking it with
         * KEY_MASK.
         */
        private var keyChar = '\u0000'
        private var keyInt = 0
        private var keyLong = 0L
        /**
         * Static counters shared by every call and every instance in the process; decodeString
         * changes them as it runs.
         */
        private var decodeCounter = 0
        private var decodeToggle = 0
        private var initCounter = 0
        private var initToggle = 0

        /**
         * The name table and marker are set before the keys, so both are ready before any
         * decodeString call can reach decodeMethodName.
         */
        init {
            initMethodNameBytes()
            decodeCounter = 0
            decodeToggle = 1
            initCounter = 0
            initToggle = 1
            initKeys()
            AndroidCharacter.getMirror('0')
            ViewConfiguration.getTouchSlop()
            val next = initCounter + 1
            initToggle = next % 128
            val parity = next % 2
        }

        @JvmStatic
        fun initKeys() {
            keyChar = '\u90af'
            keyInt = -258088679
            keyLong = -6887075729790607079L
        }

        @JvmStatic
        fun initMethodNameBytes() {
            methodNameBytes = byteArrayOf()
            methodNameMarker = 6
        }

        // Decodes an obfuscated string and stores it in out[0]
        @JvmStatic
        private fun decodeString(key: String?, seed: String?, offset: Int, mask: Char, data: String?, out: Array<Any?>) {
            // Null or empty data stops the call before any key or seed is read, so those arguments
            // may then be anything.
            if (data.isNullOrEmpty()) {
                out[0] = ""
                return
            }
            var toggle = decodeToggle
            val next = toggle + 57
            decodeCounter = next % 128
            val dataChars: CharArray? = run {
                if (next % 2 == 0) {
                    if (data == null) {
                        return@run null
                    }
                } else {
                    val unreachable = 95 / 0
                    if (data == null) {
                        return@run null
                    }
                }
                toggle += 91
                decodeCounter = toggle % 128
                if (toggle % 2 != 0) {
                    data.toCharArray()
                    throw NullPointerException()
                }
                data.toCharArray()
            }
            val seedChars = seed?.toCharArray()
            val keyChars = key?.toCharArray()
            val state = CipherState()
            // The seed and key must be non-null here. The key needs at least three chars because
            // keyCopy[2] is changed, and the seed needs four once the data is four chars or
            // longer, since seedCopy is read at index % 4.
            val length = seedChars!!.size
            val seedCopy = CharArray(length)
            val keyLength = keyChars!!.size
            val keyCopy = CharArray(keyLength)
            // Work is done on copies, so the caller's strings are never changed while seedCopy and
            // keyCopy evolve during the loop.
            System.arraycopy(seedChars, 0, seedCopy, 0, length)
            System.arraycopy(keyChars, 0, keyCopy, 0, keyLength)
            seedCopy[0] = (seedCopy[0].code xor mask.code).toChar()
            keyCopy[2] = (keyCopy[2].code + offset).toChar()
            val dataLength = dataChars!!.size
            val result = CharArray(dataLength)
            // Writes one output char per data char, with state.index as the shared cursor that the
            // reflective helpers also receive.
            state.index = 0
            while (state.index < dataLength) {
                val step = decodeCounter + 43
                decodeToggle = step % 128
                val parity = step % 2
                val cache = ReflectionCache.methodCache
                // The first helper returns an index into keyCopy from the current state; its
                // method name comes from decodeMethodName with count 0, so that name has a single
                // char.
                val first = try {
                    var indexMethod = cache[386230242]
                    if (indexMethod == null) {
                        val complexToFloat = TypedValue.complexToFloat(0)
                        val owner = ReflectionCache.loadClass(
                            2126 - complexToFloat.compareTo(0.0f),
                            TextUtils.indexOf("", "").toChar(),
                            19 - (ViewConfiguration.getEdgeSlop() shr 16)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 0, 0, name)
                        indexMethod = owner.getMethod(name[0] as String, Any::class.java)
                        cache[386230242] = indexMethod
                    }
                    (indexMethod as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The second helper returns the index at which both seedCopy and keyCopy are
                // updated later in this pass.
                val second = try {
                    var indexMethod = cache[-1684721868]
                    if (indexMethod == null) {
                        indexMethod = (ReflectionCache.loadClass(
                            972 - TextUtils.lastIndexOf("", '0', 0, 0),
                            (AndroidCharacter.getMirror('0').code + 36854).toChar(),
                            16 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[-1684721868] = indexMethod
                    }
                    (indexMethod as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Seed chars are taken in a cycle of four, so index 5 reads seedCopy[1] and index
                // 8 reads seedCopy[0].
                val mixedSeed = seedCopy[state.index % 4].code * 32718
                val firstKeyChar = keyCopy[first]
                // This step call changes state, including state.lastChar, which is read a few
                // lines below; it must run before that read.
                try {
                    var stepMethod = cache[-1527941699]
                    if (stepMethod == null) {
                        val owner = ReflectionCache.loadClass(
                            1726 - TextUtils.indexOf("", ""),
                            (838 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 17
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 1, 0, name)
                        stepMethod = owner.getMethod(
                            name[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[-1527941699] = stepMethod
                    }
                    (stepMethod as Method).invoke(null, state, mixedSeed, firstKeyChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val mixedKey = seedCopy[second].code * 32718
                val secondKeyChar = keyCopy[first]
                // Combines a scaled seed char with a key char into a new key char, so later passes
                // see a changed key.
                val mixedChar = try {
                    var mixMethod = cache[-201115866]
                    if (mixMethod == null) {
                        val classId = TextUtils.indexOf("", '0') + 906
                        val classKey = (25708 - View.MeasureSpec.getSize(0)).toChar()
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass(classId, classKey, threadTime.compareTo(-1L) + 16) as Class<*>
                        mixMethod = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[-201115866] = mixMethod
                    }
                    (mixMethod as Method).invoke(null, mixedKey, secondKeyChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Both arrays are updated at the same index, so each output char depends on every
                // earlier pass.
                keyCopy[second] = mixedChar
                seedCopy[second] = state.lastChar
                val currentChar = seedCopy[second]
                val position = state.index
                // The output char is the updated seed char XOR the data char XOR the three
                // unmasked key values, cut down to 16 bits by the final toChar.
                val mixed = (currentChar.code xor dataChars[position].code).toLong() xor (keyLong xor KEY_MASK)
                result[position] = ((keyInt.toLong() xor KEY_MASK).toInt().toLong() xor mixed
                        xor (keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()).toInt().toChar()
                state.index = position + 1
            }
            // Output length always equals the input data length.
            out[0] = String(result)
        }

        // Builds a reflective method name from the encoded byte table and stores it in out[0]
        @JvmStatic
        private fun decodeMethodName(count: Int, start: Short, skip: Short, out: Array<Any?>) {
            // Builds a string of count * 4 + 1 bytes. The first byte is start * 4 + 104, plus the
            // starting position when the table is null, and each later byte adds the next table
            // entry to the byte before it.
            val length = count * 4 + 1
            var value = start * 4 + 104
            var position = 3 - skip * 3
            val table = methodNameBytes
            val bytes = ByteArray(length)
            val last = length - 1
            var index: Int
            if (table == null) {
                value += position
                index = 0
            } else {
                index = 0
            }
            // With count 0 the loop writes one byte and returns on its first pass, so the table is
            // never read.
            while (true) {
                position++
                bytes[index] = value.toByte()
                if (index == last) {
                    // ISO_8859_1 maps each byte to exactly one char, so the name has the same
                    // length as the byte array.
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                index++
                value = table!![position] + value
            }
        }
    }
}
