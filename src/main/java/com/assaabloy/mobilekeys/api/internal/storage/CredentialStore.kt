/*
 * Migrates a stored credential from one set of shared-preference entries to another and reports
 * the outcome as a KeyProvisioner.Status. getStatus enters dispatch, which sends the call to
 * migrate. migrate reads the old encrypted bytes with a cipher chosen from what the preferences
 * hold, and cuts them into fixed-size blocks. It then writes the blocks back re-encrypted with a
 * checksum, and removes the old entries only once that write has committed. Preference names and
 * log messages are not literals: the companion decodes them at class load through reflectively
 * resolved helpers. Counters in the companion are stepped modulo 128 on most paths.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.migration.KeyProvisioner
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharCursor
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharState
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import java.io.IOException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.zip.Adler32

/**
 * Works as the KeyProvisioner for one Context, and holds no state of its own beyond that context
 * and its logger.
 */
class CredentialStore(private val context: Context) : KeyProvisioner {

    // The logger factory is looked up reflectively and cached
    private val logger: Log4KeysLogger = try {
        val args = arrayOf<Any?>(CredentialStore::class.java)
        val cache = ReflectionCache.cache
        // The resolved Method is stored in ReflectionCache.cache under a fixed int key, so only
        // the first CredentialStore built does the class and method lookup.
        var method = cache[-697036319]
        if (method == null) {
            method = (ReflectionCache.loadClass(752 - View.getDefaultSize(0, 0),
                    TextUtils.getTrimmedLength("").toChar(), TextUtils.getTrimmedLength("") + 43) as Class<*>)
                    .getMethod("", Class::class.java)
            cache[-697036319] = method
        }
        (method as Method).invoke(null, *args) as Log4KeysLogger
    } catch (th: Throwable) {
        // Reflective failures arrive wrapped, so the cause is rethrown when there is one. Any
        // failure here aborts construction of the store.
        throw th.cause ?: th
    }

    /**
     * The first and second values add up to 0, which dispatch's test sends to migrate. The store
     * itself goes in as args[0], which migrate casts back to CredentialStore.
     */
    override fun getStatus(): KeyProvisioner.Status {
        return dispatch(arrayOf<Any?>(this), 2083341981, -2083341981,
                System.identityHashCode(this)) as KeyProvisioner.Status
    }

    companion object {
        /**
         * Read by decodeMethodName, which takes the null-table path only while this is null.
         * initNameTable sets it to a non-null array before any name is decoded.
         */
        private var nameTable: ByteArray? = null
        private var nameTableSeed = 0
        /**
         * charKey and the four Char keys feed the string decoders, so they must be set before
         * decryptString or decodeReversibleString runs.
         */
        private var charKey = 0
        private var lowerShiftKey = '\u0000'
        private var lowerAddKey = '\u0000'
        private var upperAddKey = '\u0000'
        private var upperShiftKey = '\u0000'

        // Counters driving the control-flow checks
        private var decodeCounter = 0
        private var decodeState = 0
        private var flowCounter = 0
        private var flowState = 0

        /**
         * These names are filled once in init from decoded strings and interned, and are then used
         * as shared-preference keys and the preferences file name.
         */
        private val PREFS_FILE_NAME: String
        private val keyBytesName: String
        private val keySaltName: String
        private val countName: String
        private val signatureName: String
        /**
         * Holds three fallback values that readCredentialBytes tries, in this order, when
         * decryption with the stored signature fails.
         */
        private val candidateKeys: Array<String>
        private val CHUNK_SIZE: Int
        private val MAX_BUFFER_SIZE: Int
        private val HEADER_LENGTH: Short

        /**
         * The order matters here. The name table and decoder keys are set first, because every
         * decode call below reads them, and the counters start from 0 and 1.
         */
        init {
            initNameTable()
            decodeCounter = 0
            decodeState = 1
            flowCounter = 0
            flowState = 1
            initDecoderKeys()
            val fileNameOut = arrayOfNulls<Any>(1)
            // Each decoder writes its result into slot 0 of a one-element array, and that slot is
            // read back at once and interned.
            decryptString("", 7 - TextUtils.indexOf("", ""), fileNameOut)
            PREFS_FILE_NAME = (fileNameOut[0] as String).intern()
            val bytesNameOut = arrayOfNulls<Any>(1)
            decodeReversibleString(false, KeyEvent.getDeadChar(0, 0) + 287,
                    8 - (ViewConfiguration.getLongPressTimeout() shr 16), Color.blue(0) + 10, "", bytesNameOut)
            keyBytesName = (bytesNameOut[0] as String).intern()
            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
            val saltNameOut = arrayOfNulls<Any>(1)
            decodeReversibleString(false, ExpandableListView.getPackedPositionGroup(0L) + 284,
                    currentThreadTimeMillis.compareTo(-1L) + 5, Process.getGidForName("") + 16, "", saltNameOut)
            keySaltName = (saltNameOut[0] as String).intern()
            val scrollFriction = ViewConfiguration.getScrollFriction()
            val countNameOut = arrayOfNulls<Any>(1)
            decodeReversibleString(false, 286 - scrollFriction.compareTo(0.0f), Drawable.resolveOpacity(0, 0) + 3,
                    AndroidCharacter.getMirror('0').code - 34, "", countNameOut)
            countName = (countNameOut[0] as String).intern()
            val signatureNameOut = arrayOfNulls<Any>(1)
            decryptString("", ((Process.getThreadPriority(0) + 20) shr 6) + 11, signatureNameOut)
            signatureName = (signatureNameOut[0] as String).intern()
            val firstKeyOut = arrayOfNulls<Any>(1)
            // The three fallback values are decoded with reverse set to true, so each one is
            // rotated and then reversed before it is stored.
            decodeReversibleString(true, TextUtils.getOffsetBefore("", 0) + 254, -TextUtils.indexOf("", '0', 0),
                    14 - Color.alpha(0), "", firstKeyOut)
            val firstKey = (firstKeyOut[0] as String).intern()
            val secondKeyOut = arrayOfNulls<Any>(1)
            decodeReversibleString(true, 254 - (ViewConfiguration.getScrollBarSize() shr 8),
                    13 - (ViewConfiguration.getTapTimeout() shr 16), 14 - TextUtils.indexOf("", ""), "", secondKeyOut)
            val secondKey = (secondKeyOut[0] as String).intern()
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val thirdKeyOut = arrayOfNulls<Any>(1)
            decodeReversibleString(true, zoomControlsTimeout.compareTo(0L) + 253,
                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 7,
                    14 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), "", thirdKeyOut)
            val thirdKey = (thirdKeyOut[0] as String).intern()
            candidateKeys = arrayOf(firstKey, secondKey, thirdKey)
            // CHUNK_SIZE is the size of the header block, and MAX_BUFFER_SIZE is the size of every
            // container block built by splitIntoBlocks. HEADER_LENGTH is the number of leading
            // data bytes copied into the header block.
            CHUNK_SIZE = 512
            MAX_BUFFER_SIZE = 32767
            HEADER_LENGTH = 134
            val step = flowCounter + 37
            flowState = step % 128
        }

        // Routes either to the migration or to the preferences lookup, depending on the argument mix
        fun dispatch(args: Array<Any?>, first: Int, second: Int, third: Int): Any? {
            // The mixed bitwise sum below works out to first + second. For example, first=1 and
            // second=-1 give 0, and first=0 and second=1 give 1. So getStatus's pair (sum 0)
            // reaches migrate, and the pair -409366462, 409366463 (sum 1) opens the preferences
            // file.
            val mask = (first.inv() or second).inv()
            val result: Any?
            if (first * 71 + second * -69 + ((second or third).inv() or mask) * -140 + (first or second or third).inv() * 70
                    + ((first or third).inv() or ((second.inv() or first).inv() or mask)) * 70 != 1) {
                result = migrate(args)
            } else {
                // On this branch args[0] must be a Context. The preferences file is opened under
                // PREFS_FILE_NAME, with the mode taken from the parity of the counter step.
                val context = args[0] as Context
                val step = flowState + 3
                flowCounter = step % 128
                result = if (step % 2 != 0) {
                    context.getSharedPreferences(PREFS_FILE_NAME, 1)
                } else {
                    context.getSharedPreferences(PREFS_FILE_NAME, 0)
                }
                val doneStep = flowCounter + 101
                flowState = doneStep % 128
            }
            return result
        }

        /**
         * Returns NOT_REQUIRED when there is nothing to migrate. It returns COMPLETED only when
         * the new entries are committed and the old ones are removed, and FAILED on every other
         * path it returns from.
         */
        private fun migrate(args: Array<Any?>): Any? {
            val store = args[0] as CredentialStore
            val step = flowState + 45
            flowCounter = step % 128
            val sharedPreferences: SharedPreferences
            if (step % 2 != 0) {
                sharedPreferences = dispatch(arrayOf<Any?>(store.context), -409366462, 409366463,
                        System.currentTimeMillis().toInt()) as SharedPreferences
                // A stored count of zero, or no count at all (the default is 0), means there is no
                // old credential, so nothing is read or written.
                if (sharedPreferences.getInt(countName, 0) <= 0) {
                    return KeyProvisioner.Status.NOT_REQUIRED
                }
            } else {
                sharedPreferences = dispatch(arrayOf<Any?>(store.context), -409366462, 409366463,
                        System.currentTimeMillis().toInt()) as SharedPreferences
                if (sharedPreferences.getInt(countName, 0) <= 0) {
                    return KeyProvisioner.Status.NOT_REQUIRED
                }
            }
            // The cipher is chosen once and then used for both reading the old bytes and writing
            // the new ones.
            val storageCipher: AbstractStorageCipher = store.selectProvider(sharedPreferences)
            val warnOut = arrayOfNulls<Any>(1)
            decodeReversibleString(true, 267 - MotionEvent.axisFromString(""), View.MeasureSpec.getMode(0) + 18,
                    22 - KeyEvent.normalizeMetaState(0), "", warnOut)
            store.logger.warn((warnOut[0] as String).intern())
            // Gives null when neither the stored signature nor any of the candidate values
            // decrypts the data.
            val credentialBytes = store.readCredentialBytes(sharedPreferences, storageCipher)

            val message: Any?
            if (credentialBytes == null) {
                // When nothing decrypted, one of two decoded messages is picked by the counter
                // parity and is logged after the branch.
                val missingStep = flowCounter + 53
                flowState = missingStep % 128
                val out = arrayOfNulls<Any>(1)
                if (missingStep % 2 == 0) {
                    decryptString("", 60 ushr TextUtils.lastIndexOf("", 'q'), out)
                } else {
                    decryptString("", 62 - TextUtils.lastIndexOf("", '0'), out)
                }
                message = out[0]
            } else {
                // An empty result is how splitIntoBlocks reports a parse failure. It has already
                // logged the cause and cleared its list.
                val blocks = store.splitIntoBlocks(credentialBytes)

                if (blocks.isEmpty()) {
                    val out = arrayOfNulls<Any>(1)
                    decryptString("", 66 - (ViewConfiguration.getScrollDefaultDelay() shr 16), out)
                    store.logger.error((out[0] as String).intern())
                    val failure = KeyProvisioner.Status.FAILED
                    val failureStep = flowState + 15
                    flowCounter = failureStep % 128
                    if (failureStep % 2 != 0) {
                        throw NullPointerException()
                    }
                    return failure
                }
                val blockStep = flowCounter + 95
                flowState = blockStep % 128

                // Old entries are cleared only after the new ones have committed. If storing
                // fails, the source data stays in place and a later call can try again.
                if (store.storeCredentials(blocks, sharedPreferences, storageCipher)) {
                    val storeStep = flowCounter + 85
                    flowState = storeStep % 128
                    if (store.clearStoredCredentials(sharedPreferences)) {
                        val clearStep = flowCounter + 45
                        flowState = clearStep % 128
                        if (clearStep % 2 == 0) {
                            throw NullPointerException()
                        }
                        return KeyProvisioner.Status.COMPLETED
                    }
                    // The new entries were written, but removing the old ones did not commit. This
                    // path returns FAILED without logging.
                    return KeyProvisioner.Status.FAILED
                }
                // storeCredentials returned false, meaning the editor commit failed. A decoded
                // error message is logged below.
                val minVolume = AudioTrack.getMinVolume()
                val out = arrayOfNulls<Any>(1)
                decryptString("", 61 - minVolume.compareTo(0.0f), out)
                message = out[0]
            }
            // Shared exit for the two logged failure cases: no decryptable bytes, or a failed
            // store.
            store.logger.error((message as String).intern())
            return KeyProvisioner.Status.FAILED
        }

        /**
         * Uses the same argument pair as migrate, so the call always takes dispatch's preferences
         * branch.
         */
        private fun getPreferences(context: Context): SharedPreferences {
            return dispatch(arrayOf<Any?>(context), -409366462, 409366463,
                    System.currentTimeMillis().toInt()) as SharedPreferences
        }

        /**
         * Sets the fixed values used by both string decoders. decryptString masks the add keys
         * with a 64-bit constant before using them.
         */
        fun initDecoderKeys() {
            charKey = 1656209730
            lowerShiftKey = '\u1501'
            lowerAddKey = '\u93c6'
            upperAddKey = '\u4e4a'
            upperShiftKey = '\ub9c4'
        }

        /**
         * Sets an empty table and a seed. decodeMethodName never reads past the first value when
         * the length it computes is 1.
         */
        fun initNameTable() {
            nameTable = byteArrayOf()
            nameTableSeed = 186
        }

        // Decodes a string pairwise in 16 rounds using reflectively resolved round functions
        private fun decryptString(str: String?, length: Int, out: Array<Any?>) {
            // str must not be null, because it is asserted non-null below. Characters are decoded
            // two at a time, so the input needs an even length, or reading the second char of the
            // last pair goes out of range.
            val chars: CharArray?
            if (str != null) {
                val step = decodeCounter + 63
                decodeState = step % 128
                chars = str.toCharArray()
                val nextStep = decodeState + 93
                decodeCounter = nextStep % 128
            } else {
                chars = null
            }
            val cursor = CharCursor()
            // The output has the same length as the input and is cut to length only when the
            // string is built at the end.
            val result = CharArray(chars!!.size)
            cursor.index = 0
            val pair = CharArray(2)
            val step = decodeState + 1
            decodeCounter = step % 128
            // cursor.index is never changed inside this loop body. Progress depends on the
            // reflectively invoked helper at the end of each pass, which receives the cursor
            // twice.
            while (cursor.index < chars.size) {
                var index = cursor.index
                pair[0] = chars[index]
                index++
                pair[1] = chars[index]
                // sum starts at 58224 and drops by 40503 after each of the 16 rounds. The rounds
                // therefore use 58224, 17721, -22782, and so on down to -549321, and the loop ends
                // at -589824.
                var sum = 58224
                for (round in 0 until 16) {
                    val high = pair[1]
                    val low = pair[0]
                    // The new high char is computed from the current low char. mixedHigh and
                    // shiftedHigh both come from low, and the helper combines them with the old
                    // high char and upperShiftKey.
                    val mixedHigh = (low.code + sum) xor ((low.code shl 4)
                            + (upperAddKey.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedHigh = low.code ushr 5
                    val decodedHigh = try {
                        val cache = ReflectionCache.cache
                        var method = cache[-327420348]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(ExpandableListView.getPackedPositionChild(0L) + 2127,
                                    (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                                    18 - TextUtils.lastIndexOf("", '0', 0)) as Class<*>
                            val zero: Byte = 0
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(zero.toInt(), (zero.toInt() or 0x1c).toByte(), zero, nameOut)
                            val intType = Int::class.javaPrimitiveType
                            // The round helper takes four ints and returns a Char. Both halves of
                            // a round resolve and cache it under the same key -327420348.
                            method = type.getMethod(nameOut[0] as String, intType, intType, intType, intType)
                            cache[-327420348] = method
                        }
                        (method as Method).invoke(null, high.code, mixedHigh, shiftedHigh, upperShiftKey.code) as Char
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                    // The high char is replaced before the low half is computed, so the low half
                    // uses the freshly decoded high char and not the old one.
                    pair[1] = decodedHigh
                    val first = pair[0]
                    val mixedLow = (decodedHigh.code + sum) xor ((decodedHigh.code shl 4)
                            + (lowerAddKey.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedLow = decodedHigh.code ushr 5
                    val decodedLow = try {
                        val cache = ReflectionCache.cache
                        var method = cache[-327420348]
                        if (method == null) {
                            val type = ReflectionCache.loadClass(ExpandableListView.getPackedPositionGroup(0L) + 2126,
                                    (-1 - Process.getGidForName("")).toChar(),
                                    ExpandableListView.getPackedPositionChild(0L) + 20) as Class<*>
                            val zero: Byte = 0
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeMethodName(zero.toInt(), (zero.toInt() or 0x1c).toByte(), zero, nameOut)
                            val intType = Int::class.javaPrimitiveType
                            method = type.getMethod(nameOut[0] as String, intType, intType, intType, intType)
                            cache[-327420348] = method
                        }
                        (method as Method).invoke(null, first.code, mixedLow, shiftedLow, lowerShiftKey.code) as Char
                    } catch (th: Throwable) {
                        throw th.cause ?: th
                    }
                    pair[0] = decodedLow
                    sum -= 40503
                }
                val position = cursor.index
                // Each decoded pair goes back to the same two positions it came from.
                result[position] = pair[0]
                result[position + 1] = pair[1]
                try {
                    val args = arrayOf<Any?>(cursor, cursor)
                    val cache = ReflectionCache.cache
                    var method = cache[-1488822954]
                    if (method == null) {
                        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                        val type = ReflectionCache.loadClass(currentThreadTimeMillis.compareTo(-1L) + 1907,
                                (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(),
                                View.MeasureSpec.getMode(0) + 20) as Class<*>
                        val zero: Byte = 0
                        val one = (zero + 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeMethodName(zero.toInt(), one, (one - 1).toByte(), nameOut)
                        method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[-1488822954] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (th: Throwable) {
                    throw th.cause ?: th
                }
            }
            // Only the first length chars are kept, so length must not exceed the input length.
            out[0] = String(result, 0, length)
        }

        // Decodes a shifted string, optionally rotated and reversed
        private fun decodeReversibleString(reverse: Boolean, offset: Int, rotation: Int, length: Int, str: String?,
                out: Array<Any?>) {
            // str must not be null, because the chars are asserted non-null when first read. Only
            // the first length chars of the input are used.
            val chars: CharArray?
            if (str != null) {
                chars = str.toCharArray()
                val step = decodeCounter + 117
                decodeState = step % 128
            } else {
                chars = null
            }
            val state = CharState()
            // The output is sized by length, not by the input, so an input shorter than length
            // fails when it is read.
            var result = CharArray(length)
            state.index = 0
            val step = decodeCounter + 123
            decodeState = step % 128
            while (true) {
                val index = state.index
                // Once all chars have been decoded, the optional rotation and reversal are
                // applied, and the result is returned through out.
                if (index >= length) {
                    // Rotates left by rotation, which must lie between 1 and length for the array
                    // copies to stay in bounds. For example, "abcde" rotated by 2: copy[0..2] "ab"
                    // goes to the tail and copy[2..5] "cde" goes to the front, giving "cdeab".
                    if (rotation > 0) {
                        val rotateStep = decodeState + 9
                        decodeCounter = rotateStep % 128
                        state.shift = rotation
                        val copy = CharArray(length)
                        System.arraycopy(result, 0, copy, 0, length)
                        val shift = state.shift
                        System.arraycopy(copy, 0, result, length - shift, shift)
                        val restShift = state.shift
                        System.arraycopy(copy, restShift, result, 0, length - restShift)
                        val rotatedStep = decodeCounter + 79
                        decodeState = rotatedStep % 128
                    }
                    // Reverses after rotating. Position p takes result[length-p-1], so "cdeab"
                    // becomes "baedc".
                    if (reverse) {
                        val reverseStep = decodeState + 111
                        decodeCounter = reverseStep % 128
                        val reversed = CharArray(length)
                        state.index = 0
                        // As in the main loop, state.index moves only through the reflective
                        // helper, which takes the state twice.
                        while (state.index < length) {
                            val position = state.index
                            reversed[position] = result[length - position - 1]
                            try {
                                val args = arrayOf<Any?>(state, state)
                                val cache = ReflectionCache.cache
                                var method = cache[-1912469676]
                                if (method == null) {
                                    val type = ReflectionCache.loadClass(1908 - View.resolveSize(0, 0),
                                            (ViewConfiguration.getPressedStateDuration() shr 16).toChar(),
                                            TextUtils.getOffsetAfter("", 0) + 20) as Class<*>
                                    val zero: Byte = 0
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeMethodName(zero.toInt(), zero, zero, nameOut)
                                    method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                                    cache[-1912469676] = method
                                }
                                (method as Method).invoke(null, *args)
                            } catch (th: Throwable) {
                                throw th.cause ?: th
                            }
                        }
                        // Replaces the rotated array so that the string below is built from the
                        // reversed chars.
                        result = reversed
                    }
                    out[0] = String(result)
                    return
                }
                state.source = chars!![index]
                // Each source char is first shifted by offset, wrapping to 16 bits through toChar,
                // and then passed with charKey to the reflective helper, whose Char replaces it.
                val shifted = (offset + state.source.code).toChar()
                result[index] = shifted
                val decoded = try {
                    val cache = ReflectionCache.cache
                    var method = cache[-858023218]
                    if (method == null) {
                        val type = ReflectionCache.loadClass((ViewConfiguration.getEdgeSlop() shr 16) + 2624,
                                (31792 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar(),
                                KeyEvent.getDeadChar(0, 0) + 17) as Class<*>
                        val intType = Int::class.javaPrimitiveType
                        method = type.getMethod("", intType, intType)
                        cache[-858023218] = method
                    }
                    (method as Method).invoke(null, shifted.code, charKey) as Char
                } catch (th: Throwable) {
                    throw th.cause ?: th
                }
                result[index] = decoded
                // The step helper advances state.index, so without it the loop would decode the
                // same position forever.
                try {
                    val args = arrayOf<Any?>(state, state)
                    val cache = ReflectionCache.cache
                    var method = cache[-1912469676]
                    if (method == null) {
                        val type = ReflectionCache.loadClass((ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 1908,
                                View.combineMeasuredStates(0, 0).toChar(),
                                20 - (ViewConfiguration.getKeyRepeatDelay() shr 16)) as Class<*>
                        val zero: Byte = 0
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeMethodName(zero.toInt(), zero, zero, nameOut)
                        method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[-1912469676] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (th: Throwable) {
                    throw th.cause ?: th
                }
            }
        }

        // Builds a method name from the name table
        private fun decodeMethodName(position: Int, seed: Byte, lengthSeed: Byte, out: Array<Any?>) {
            // With lengthSeed 0, as every call here passes, the length is 1. The loop then writes
            // value once and returns before reading the table.
            val length = 1 - lengthSeed * 3
            var index = 4 - position * 4
            val table = nameTable
            // value comes from seed alone on the first byte. For example, seed 28 gives 122, seed
            // 1 gives 68, and seed 0 gives 66.
            var value = seed * 2 + 66
            val result = ByteArray(length)
            var written: Int
            // The null-table path lowers the start value by length and moves the table index on by
            // one. It is skipped once initNameTable has run.
            if (table == null) {
                value += -length
                index++
                written = 0
            } else {
                written = 0
            }
            while (true) {
                result[written] = value.toByte()
                if (++written == length) {
                    // Uses the String(byte[], hibyte) constructor with hibyte 0, so each byte
                    // becomes one char with a zero high byte.
                    out[0] = java.lang.String(result, 0).toString()
                    return
                }
                // For longer names, each next byte is the previous value minus the next table
                // entry. This path is reached only when length is over 1.
                value += -table!![index]
                index++
            }
        }
    }

    /**
     * Returns the header block followed by one block per leading container. An empty array means a
     * parse failure, which has already been logged.
     */
    private fun splitIntoBlocks(data: ByteArray): Array<ByteArray> {
        val blocks = ArrayList<ByteArray>();
        try {
            // The header block is zero-filled to CHUNK_SIZE (512) bytes, and only its first
            // HEADER_LENGTH (134) bytes come from data.
            val headerBlock = ByteArray(CHUNK_SIZE);
            // copyOfRange pads with zeros when data is shorter than 134 bytes, so a short header
            // does not fail at this point.
            val headerBytes = Arrays.copyOfRange(data, 0, HEADER_LENGTH.toInt());

            for (i in headerBytes.indices) {
                headerBlock[i] = headerBytes[i];
            }
            blocks.add(headerBlock);

            // The body starts at offset HEADER_LENGTH + 1 (135), so the byte at index 134 is in no
            // block. Data shorter than 135 bytes makes copyOfRange throw, which the outer catch
            // handles.
            val bodyData = Arrays.copyOfRange(data, HEADER_LENGTH + 1, data.size);
            val asnInputStream = ASN1InputStream(bodyData);

            try {
                while (true) {
                    // readObject returns null at the end of the stream, which ends the loop
                    // normally.
                    val primitive = asnInputStream.readObject() ?: break;
                    val readStep = flowState + 77;
                    flowCounter = readStep % 128;
                    // Reading stops at the first object that is not application-specific or whose
                    // first encoded byte is not 0x61. Blocks gathered before that point are kept.
                    if (primitive !is ASN1ApplicationSpecific || primitive.encoded[0] != 0x61.toByte()) {
                        break;
                    }
                    // Each container gets its own zero-filled 32767-byte block, whatever its real
                    // size.
                    val containerBlock = ByteArray(MAX_BUFFER_SIZE);
                    val fluentOutput = FluentOutputStream();
                    val containerData = primitive.contents;
                    fluentOutput.write(0x61.toByte());
                    // The container is written again as tag 0x61, then its length through
                    // writeLength with a width argument of 2, then its contents.
                    fluentOutput.writeLength(containerData.size, 2);
                    fluentOutput.write(containerData);
                    val fluentBytes = fluentOutput.toByteArray();

                    // An encoding longer than MAX_BUFFER_SIZE overruns containerBlock. The
                    // resulting exception reaches the outer catch, and the whole result is
                    // dropped.
                    fluentBytes.indices.forEach { i ->
                        containerBlock[i] = fluentBytes[i];
                    }
                    blocks.add(containerBlock);
                    val addStep = flowCounter + 75;
                    flowState = addStep % 128;
                }
            } catch (ex: IOException) {
                val out = arrayOfNulls<Any>(1);
                decryptString("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 80, out);
                logger.error((out[0] as String).intern(), blocks.size, bodyData.size);
                blocks.clear();
            }
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1);
            decodeReversibleString(false, 276 - (KeyEvent.getMaxKeyCode() shr 16), TextUtils.lastIndexOf("", '0') + 16,
                    46 - (ViewConfiguration.getWindowTouchSlop() shr 8), "", out);
            logger.error((out[0] as String).intern(), e);
            blocks.clear();
        }
        val blockArray = blocks.toTypedArray();
        val step = flowCounter + 7;
        flowState = step % 128;
        return blockArray;
    }

    /**
     * Computes an Adler32 over the blocks in order, padding included. For one header block plus
     * two containers, the input is 512 + 32767 + 32767 bytes.
     */
    private fun computeChecksum(blocks: Array<ByteArray>): Long {
        val adler = Adler32();
        adler.reset();
        val length = blocks.size;
        val step = flowCounter + 89;
        flowState = step % 128;

        var index = 0;
        while (index < length) {
            val blockStep = flowState + 105;
            flowCounter = blockStep % 128;
            if (blockStep % 2 != 0) {
                val block = blocks[index];
                adler.update(block, 1, block.size);
                index += 89;
                continue;
            }
            val block = blocks[index];
            // On this branch each whole block is fed from offset 0, and index moves on by one.
            adler.update(block, 0, block.size);
            index++;
        }
        // Adler32 yields a 32-bit value, held here as a non-negative Long.
        return adler.value;
    }

    /**
     * Wraps cipher.decrypt for one signature value. An ApiException is logged and turned into
     * null, so callers can try the next value, while other exceptions pass through.
     */
    private fun decryptData(data: String?, cipher: AbstractStorageCipher, salt: String?, signature: String?): ByteArray? {
        var decrypted: ByteArray?;
        try {
            // CLIENT is used for both mode slots of CipherInput, alongside the data, the salt and
            // the signature.
            val encoding = CipherInput.CipherMode.CLIENT;
            decrypted = cipher.decrypt(CipherInput(data, encoding, salt, encoding, signature));
        } catch (ex: ApiException) {
            val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
            val out = arrayOfNulls<Any>(1);
            decodeReversibleString(true, 276 - packedPositionForChild.compareTo(0L),
                    22 - (ViewConfiguration.getScrollBarSize() shr 8), ImageFormat.getBitsPerPixel(0) + 36, "", out);
            logger.error((out[0] as String).intern(), ex);
            decrypted = null;
        }
        val step = flowCounter + 93;
        flowState = step % 128;
        if (step % 2 == 0) {
            throw NullPointerException();
        }
        return decrypted;
    }

    /**
     * Chooses the cipher by whether a decoded preference entry exists. When it is absent, a
     * KeyedCipher over SecretKeyStorage is used; when it is present, a KeystoreEncryptor over the
     * same preferences is used.
     */
    private fun selectProvider(prefs: SharedPreferences): AbstractStorageCipher {
        val out = arrayOfNulls<Any>(1);
        decryptString("", 11 - (ViewConfiguration.getTapTimeout() shr 16), out);
        if (prefs.getString((out[0] as String).intern(), null) == null) {
            return createCryptoProvider();
        }
        val keyStep = flowState + 53;
        flowCounter = keyStep % 128;
        val step = flowState + 89;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            createPreferenceProvider(prefs);
            throw NullPointerException();
        }
        return createPreferenceProvider(prefs);
    }

    /**
     * The KeystoreEncryptor is built from the preferences it will read from and write to.
     */
    private fun createPreferenceProvider(prefs: SharedPreferences): AbstractStorageCipher {
        val provider = KeystoreEncryptor(prefs);
        val step = flowState + 93;
        flowCounter = step % 128;
        return provider;
    }

    /**
     * The KeyedCipher is backed by a SecretKeyStorage built from this store's context.
     */
    private fun createCryptoProvider(): AbstractStorageCipher {
        val provider = KeyedCipher(SecretKeyStorage(context));
        val step = flowCounter + 73;
        flowState = step % 128;
        if (step % 2 == 0) {
            throw NullPointerException();
        }
        return provider;
    }

    /**
     * Tries the stored signature first, then each candidate value in order, and returns the first
     * non-null decryption. It returns null only when every attempt fails.
     */
    private fun readCredentialBytes(prefs: SharedPreferences, cipher: AbstractStorageCipher): ByteArray? {
        val data = prefs.getString(keyBytesName, null);
        val salt = prefs.getString(keySaltName, null);

        // Data, salt and signature may each be missing, giving null. How null values are handled
        // is left to the cipher.
        var credBytes = decryptData(data, cipher, salt, prefs.getString(signatureName, null));
        if (credBytes == null) {
            val step = flowCounter + 119;
            flowState = step % 128;
            for (candidate in candidateKeys) {
                val candidateStep = flowState + 7;
                flowCounter = candidateStep % 128;
                if (candidateStep % 2 != 0) {
                    decryptData(data, cipher, salt, candidate);
                    throw NullPointerException();
                }
                // Every candidate is used with the same data and salt. Only the signature value
                // changes from one attempt to the next.
                credBytes = decryptData(data, cipher, salt, candidate);
                if (credBytes != null) {
                    return credBytes;
                }
                val nextStep = flowCounter + 17;
                flowState = nextStep % 128;
            }
        }
        return credBytes;
    }

    /**
     * Returns the result of editor.commit. Exceptions thrown by the cipher are not caught here, so
     * they reach migrate's caller.
     */
    private fun storeCredentials(blocks: Array<ByteArray>, prefs: SharedPreferences, cipher: AbstractStorageCipher): Boolean {
        val step = flowState + 11;
        flowCounter = step % 128;
        // The checksum is computed over the padded blocks before any encryption, and is stored
        // next to the encrypted payload.
        val checksum = computeChecksum(blocks);
        val dataNameOut = arrayOfNulls<Any>(1);
        decryptString("", 11 - View.resolveSize(0, 0), dataNameOut);
        val dataName = (dataNameOut[0] as String).intern();
        var oldCreds: ByteArray? = null;
        val existingData = prefs.getString(dataName, null);
        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        val length = PointF.length(0.0f, 0.0f);
        val signatureNameOut = arrayOfNulls<Any>(1);
        decodeReversibleString(false, TextUtils.getOffsetAfter("", 0) + 284, packedPositionForGroup.compareTo(0L) + 2,
                length.compareTo(0.0f) + 11, "", signatureNameOut);
        val existingSignature = prefs.getString((signatureNameOut[0] as String).intern(), null);

        // Existing entries are decrypted only when the decoded signature entry is present. This
        // happens before rotateKey and encryptBlocks run.
        if (existingSignature != null) {
            val saltNameOut = arrayOfNulls<Any>(1);
            decodeReversibleString(true, (KeyEvent.getMaxKeyCode() shr 16) + 282,
                    (ViewConfiguration.getPressedStateDuration() shr 16) + 14, 16 - Color.blue(0), "", saltNameOut);
            val tempSalt = prefs.getString((saltNameOut[0] as String).intern(), null);
            val encoding = CipherInput.CipherMode.CLIENT;
            oldCreds = cipher.decrypt(CipherInput(existingSignature, encoding, tempSalt, encoding, existingData));
            val decryptStep = flowCounter + 81;
            flowState = decryptStep % 128;
        }
        // The salt returned by rotateKey is used both to encrypt the blocks and, later, to
        // re-encrypt any earlier credentials.
        val newSalt = cipher.rotateKey(existingData);
        val newResponse = cipher.encryptBlocks(blocks, newSalt);
        val editor = prefs.edit();

        val payloadNameOut = arrayOfNulls<Any>(1);
        decryptString("", (ViewConfiguration.getKeyRepeatDelay() shr 16) + 11, payloadNameOut);
        val payloadName = (payloadNameOut[0] as String).intern();
        val encoding = CipherInput.CipherMode.PRIMARY;
        // The payload and IV are written in PRIMARY mode, while the earlier reads used CLIENT.
        editor.putString(payloadName, newResponse.encodedData(encoding));
        val parametersNameOut = arrayOfNulls<Any>(1);
        decryptString("", 16 - TextUtils.getOffsetAfter("", 0), parametersNameOut);
        editor.putString((parametersNameOut[0] as String).intern(), newResponse.encodedIv(encoding));
        val elapsedCpuTime = Process.getElapsedCpuTime();
        val newSaltNameOut = arrayOfNulls<Any>(1);
        decryptString("", 12 - elapsedCpuTime.compareTo(0L), newSaltNameOut);
        editor.putString((newSaltNameOut[0] as String).intern(), newSalt);
        val checksumNameOut = arrayOfNulls<Any>(1);
        decodeReversibleString(false, (KeyEvent.getMaxKeyCode() shr 16) + 282, -TextUtils.indexOf("", '0', 0),
                TextUtils.getOffsetAfter("", 0) + 18, "", checksumNameOut);
        // Stores the Adler32 value as a long under its own decoded name.
        editor.putLong((checksumNameOut[0] as String).intern(), checksum);

        // Earlier credentials are re-encrypted under the new salt and written twice: once
        // serialized, and once through CipherInput.dispatch with the encrypted object as its only
        // argument.
        if (oldCreds != null) {
            val combined = cipher.encrypt(oldCreds, newSalt);
            val args = arrayOf<Any?>(combined);
            val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
            val keyNameOut = arrayOfNulls<Any>(1);
            decodeReversibleString(false, 284 - KeyEvent.normalizeMetaState(0), 1 - packedPositionForChild.compareTo(0L),
                    11 - (ViewConfiguration.getTouchSlop() shr 8), "", keyNameOut);
            editor.putString((keyNameOut[0] as String).intern(), combined.serialize());
            val packedPositionForChild1 = ExpandableListView.getPackedPositionForChild(0, 0);
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            val combinedNameOut = arrayOfNulls<Any>(1);
            decodeReversibleString(true, 281 - packedPositionForChild1.compareTo(0L), KeyEvent.getDeadChar(0, 0) + 14,
                    17 - zoomControlsTimeout.compareTo(0L), "", combinedNameOut);
            editor.putString((combinedNameOut[0] as String).intern(),
                    CipherInput.dispatch(args, 396866750, -396866750, System.identityHashCode(combined)) as String);
        }

        // None of the puts take effect until this commit, so if it fails the preferences are left
        // as they were before this call.
        return editor.commit();
    }

    /**
     * Removes the old data, salt and count entries in one commit. Once the count entry is gone,
     * the next migrate call returns NOT_REQUIRED.
     */
    private fun clearStoredCredentials(prefs: SharedPreferences): Boolean {
        val step = flowCounter + 75;
        flowState = step % 128;
        val editor = prefs.edit();
        val committed: Boolean;

        if (step % 2 != 0) {
            editor.remove(keyBytesName);
            editor.remove(keySaltName);
            editor.remove(countName);
            committed = editor.commit();
        } else {
            editor.remove(keyBytesName);
            editor.remove(keySaltName);
            editor.remove(countName);
            committed = editor.commit();
            throw ArithmeticException("/ by zero");
        }
        return committed;
    }
}
