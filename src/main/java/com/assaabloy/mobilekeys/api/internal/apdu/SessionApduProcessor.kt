/*
 * Bridges APDU byte arrays from a transport layer to a MobileKeys reader session and returns the
 * reader's response with its status word. The transport calls getKeyData first, which opens the
 * reader session once through openSession. encrypt then forwards each command to transmit, which
 * parses it, answers select-AID commands itself after selecting the Seos applet, and passes every
 * other command to the session. readerSession and opened are the only per-instance state and are
 * set together by openSession; close releases the session and asks MobileKeys to schedule a
 * readback.
 */
package com.assaabloy.mobilekeys.api.internal.apdu

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.transport.BluetoothException
import com.assaabloy.mobilekeys.api.ble.transport.CryptoSession
import com.assaabloy.mobilekeys.api.ble.transport.SessionProvider
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.MobileKeysImpl
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.StatisticsReporter
import com.assaabloy.mobilekeys.api.internal.statistics.ApduErrorEvent
import com.assaabloy.mobilekeys.api.internal.util.ApduCommandUtil
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.internal.util.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharState
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex

import java.io.Closeable
import java.lang.reflect.Method

class SessionApduProcessor(
    private val mobileKeys: MobileKeys,
    private val statistics: StatisticsReporter
) : CryptoSession, SessionProvider, Closeable {
    /**
     * Null until openSession obtains a session from mobileKeys; while it is null, transmit throws
     * a StatusWordException.
     */
    private var readerSession: ReaderSession? = null
    /**
     * Becomes true only after openReaderSession returns, and nothing in this class sets it back,
     * so a later openSession call returns early even after close.
     */
    private var opened = false

    // The logger is obtained through a cached reflective factory lookup
    private val logger: Log4KeysLogger = try {
        // The Method is resolved once and cached under this key in the shared cache, so later
        // constructions skip class resolution and the getMethod lookup.
        val cache = ReflectionCache.methodCache
        var method = cache.get(-697036319)
        if (method == null) {
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
            method = (ReflectionCache.resolveClass(
                    752 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                    (packedPosition.compareTo(0L) + 1).toChar(),
                    KeyEvent.getDeadChar(0, 0) + 43) as Class<*>).getMethod("", Class::class.java)
            cache.put(-697036319, method)
        }
        (method as Method).invoke(null, SessionApduProcessor::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Reflective invoke wraps failures in InvocationTargetException; rethrowing the cause
        // surfaces the underlying exception, and constructing the processor fails with it.
        throw e.cause ?: e
    }

    /**
     * Returns a fresh processor that shares mobileKeys and statistics but has no reader session
     * and opened set to false, rather than returning this instance.
     */
    override fun getSession(): CryptoSession {
        return SessionApduProcessor(mobileKeys, statistics)
    }

    override fun isReady(): Boolean {
        // True only when the reader session reports open and openSession has completed; with no
        // session yet, isAuthenticated is false and so is this.
        return if (isAuthenticated()) opened else false
    }

    /**
     * Processing failures come back from transmit as status-word responses, not exceptions; only
     * the missing-session StatusWordException is converted, into a BluetoothException with the
     * same message.
     */
    override fun encrypt(apdu: ByteArray): ByteArray {
        try {
            return transmit(apdu).bytes
        } catch (e: StatusWordException) {
            throw BluetoothException(e.message)
        }
    }

    // Opens the reader session; no key data is provided
    override fun getKeyData(): ByteArray? {
        // A StatusWordException from opening is rethrown as BluetoothException; a second call
        // after success does nothing because openSession checks opened.
        openSessionChecked(this)
        return null
    }

    fun transmit(apdu: ByteArray): ApduResponse {
        // The command is logged in hex before any check, so commands sent without a session are
        // logged too.
        logger.debug(decodeString(false, intArrayOf(), "").intern() + HexUtils.toHex(apdu))
        val session = readerSession
        if (session != null) {
            try {
                val command = ApduCommand.parse(apdu)
                var result: ApduResult
                // Select-AID commands never reach the reader as sent: their AID is checked
                // locally, and the reader only sees a select of the Seos applet AID.
                if (command.isSelectAid) {
                    val data = command.data
                    // An AID that ApduCommandUtil does not know is refused with FILE_NOT_FOUND
                    // without touching the reader.
                    if (!ApduCommandUtil.isKnownAid(data)) {
                        logger.warn(decodeString(false, intArrayOf(), "").intern(), HexUtils.toHex(data))
                        val word = StatusWord.FILE_NOT_FOUND
                        return ApduResponse(word.toBytes(), word)
                    }
                    // Select the Seos applet before answering the selected AID
                    result = session.process(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()))
                    // Only a NO_ERROR answer from the applet is replaced by the locally built
                    // select response for the requested AID; any other status is returned as the
                    // applet sent it.
                    if (result.status() == StatusWord.NO_ERROR) {
                        result = ApduCommandUtil.selectResponse(data)
                    }
                } else {
                    // Every command other than select-AID is passed to the reader session as the
                    // parsed ApduCommand.
                    result = session.process(command)
                }

                val minVolume = AudioTrack.getMinVolume()
                // Logs the result after any select substitution, so the logged response is the one
                // returned.
                logger.debug(decodeChars(true,
                        (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 108,
                        (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1,
                        (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 10,
                        "").intern() + result.toHexString())

                // bytes holds what result.toBytes() yields, and status keeps the result's status
                // word next to it so callers need not parse the bytes.
                return ApduResponse(result.toBytes(), result.status())
            } catch (e: RuntimeException) {
                // Parse errors from ApduCommand.parse and runtime failures from the session end up
                // here: the command is logged with the exception, and an ApduErrorEvent is
                // reported. The report step casts mobileKeys to MobileKeysImpl, so this path
                // expects that implementation.
                logger.error(decodeString(true, intArrayOf(), "").intern(), HexUtils.toHex(apdu), e)
                (mobileKeys as MobileKeysImpl).reporter().report(ApduErrorEvent(statistics, e))
                // WRONG_LENGTH is returned for every runtime failure, whatever its actual cause.
                val word = StatusWord.WRONG_LENGTH
                return ApduResponse(word.toBytes(), word)
            }
        }
        // Reached only when no reader session exists; the FILE_NOT_FOUND word travels inside the
        // exception rather than as a response.
        throw StatusWordException(decodeChars(false,
                110 - View.MeasureSpec.getMode(0),
                MotionEvent.axisFromString("") + 5,
                21 - Drawable.resolveOpacity(0, 0),
                "").intern(), StatusWord.FILE_NOT_FOUND)
    }

    fun openSession() {
        // Once opening has succeeded, further calls do nothing; a failed attempt leaves opened
        // false, so the next call retries.
        if (opened) {
            return
        }
        logger.debug(decodeChars(false,
                112 - ExpandableListView.getPackedPositionType(0L),
                -ImageFormat.getBitsPerPixel(0),
                View.MeasureSpec.getSize(0) + 19,
                "").intern())
        try {
            // opened is assigned after the session is obtained, so if openReaderSession throws,
            // neither field changes.
            readerSession = mobileKeys.openReaderSession()
            opened = true
        } catch (e: MobileKeysException) {
            // Both failure kinds are wrapped with StatusWord.UNKNOWN and keep the original
            // exception as the cause.
            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
            throw StatusWordException(decodeChars(true,
                    ExpandableListView.getPackedPositionChild(0L) + 107,
                    Color.alpha(0) + 24,
                    35 - timeout.compareTo(0L),
                    "").intern(), e, StatusWord.UNKNOWN)
        } catch (e: RuntimeException) {
            // Runtime failures get the same UNKNOWN status, so callers cannot tell the two failure
            // kinds apart by status word.
            throw StatusWordException(decodeString(true, intArrayOf(), "").intern(), e, StatusWord.UNKNOWN)
        }

    }

    override fun isAuthenticated(): Boolean {
        // False when no session has been opened; otherwise it mirrors the session's own
        // isSessionOpen.
        return readerSession?.isSessionOpen == true
    }

    override fun close() {
        logger.debug(decodeChars(false,
                113 - ExpandableListView.getPackedPositionForGroup(0).compareTo(0L),
                10 - KeyEvent.keyCodeFromString(""),
                TextUtils.indexOf("", "") + 18,
                "").intern())

        // The session is closed only if one was opened, but readerSession and opened keep their
        // values.
        if (readerSession != null) {
            readerSession!!.close()
        }
        // Runs on every close, including when no session was ever opened.
        mobileKeys.scheduleReadback()
    }

    /**
     * Pairs the raw response bytes with their status word; the byte array is stored as given.
     */
    class ApduResponse(@JvmField val bytes: ByteArray, @JvmField val status: StatusWord)

    companion object {
        /**
         * When non-null, decodeString maps every entry through a reflected method before taking
         * the slice chosen by params.
         */
        private val charTable: CharArray? = charArrayOf()
        /**
         * Passed as the second argument of the per-character transform in decodeChars.
         */
        private val charKey = 1656209919
        /**
         * Read by decodeAscii as the source of its running sum, and by decodeString for the seeds
         * of two method lookups.
         */
        private val keyBytes: ByteArray? = byteArrayOf()

        // Decodes a string by per-character reflective transforms, then rotation and optional reversal
        private fun decodeChars(reverse: Boolean, charOffset: Int, shiftIndex: Int, length: Int, source: String): String {
            // An empty source ends decoding at once with an empty string, before length is used.
            if (source.isEmpty()) {
                return ""
            }
            val sourceChars = source.toCharArray()
            // state.index drives the loop but is only read in this function, so the loop ends only
            // when the reflected call below advances it to length.
            val state = CharState()
            var charArray = CharArray(length)
            state.index = 0
            while (true) {
                val position = state.index
                if (position >= length) {
                    break
                }
                // source must hold at least length characters, because every position below length
                // is read.
                state.current = sourceChars[position]
                // Each character is first offset by charOffset and then replaced by the reflected
                // transform of that shifted code and charKey.
                val shifted = (charOffset + state.current.code).toChar()
                charArray[position] = shifted
                val cache = ReflectionCache.methodCache
                charArray[position] = try {
                    var method = cache.get(-858023218)
                    if (method == null) {
                        val target = ReflectionCache.resolveClass(View.getDefaultSize(0, 0) + 2624,
                                (31792 - (android.os.Process.myTid() shr 22)).toChar(),
                                16 - ImageFormat.getBitsPerPixel(0)) as Class<*>
                        method = target.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache.put(-858023218, method)
                    }
                    (method as Method).invoke(null, shifted.code, charKey) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // This second reflected method receives the shared state twice, and it is what
                // moves state.index forward.
                try {
                    var method = cache.get(-1912469676)
                    if (method == null) {
                        val packedPosition = ExpandableListView.getPackedPositionForChild(0, 0)
                        val target = ReflectionCache.resolveClass(1908 - TextUtils.getOffsetBefore("", 0),
                                Color.alpha(0).toChar(),
                                19 - packedPosition.compareTo(0L)) as Class<*>
                        method = target.getMethod(decodeAscii(0, 0, 0), Any::class.java, Any::class.java)
                        cache.put(-1912469676, method)
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            // Rotates left by shiftIndex: with length 5 and shift 2, abcde becomes cdeab, because
            // the first copy puts the two leading chars at the end and the second moves the rest
            // to the front. shiftIndex must not exceed length, or arraycopy throws.
            if (shiftIndex > 0) {
                state.shift = shiftIndex
                val shiftBuffer = CharArray(length)
                System.arraycopy(charArray, 0, shiftBuffer, 0, length)
                System.arraycopy(shiftBuffer, 0, charArray, length - state.shift, state.shift)
                System.arraycopy(shiftBuffer, state.shift, charArray, 0, length - state.shift)
            }

            // Reversal runs after rotation, so the rotation is applied to the unreversed text.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (true) {
                    val position = state.index
                    if (position >= length) {
                        charArray = reversed
                        break
                    }
                    // Fills from the end; the loop has no counter of its own, so the reflected
                    // call below again has to advance state.index.
                    reversed[position] = charArray[length - position - 1]
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-1912469676)
                        if (method == null) {
                            val scrollFriction = ViewConfiguration.getScrollFriction()
                            val target = ReflectionCache.resolveClass(Color.rgb(0, 0, 0) + 16779124,
                                    (1 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1)).toChar(),
                                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 20) as Class<*>
                            method = target.getMethod(decodeAscii(0, 0, 0), Any::class.java, Any::class.java)
                            cache.put(-1912469676, method)
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            return String(charArray)
        }

        // Decodes a slice of the character table, guided by the bytes of the source string
        private fun decodeString(reverse: Boolean, params: IntArray, source: String): String {
            // An empty params array ends decoding at once; otherwise params must hold start,
            // length, subtract and rotation, in that order.
            if (params.isEmpty()) {
                return ""
            }
            // source is read byte by byte below and must encode to at least length bytes; a byte
            // equal to 1 selects the first transform for that position.
            val sourceBytes = source.toByteArray(charset(""))
            val decodeIndex = DecodeIndex()
            val start = params[0]
            val length = params[1]
            val subtract = params[2]
            val rotation = params[3]
            var table = charTable
            if (table != null) {
                // The results go into a new array, so charTable itself is left unchanged.
                val mapped = CharArray(table.size)
                for (index in table.indices) {
                    mapped[index] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-960256294)
                        if (method == null) {
                            val target = ReflectionCache.resolveClass(2165 - (ViewConfiguration.getEdgeSlop() shr 16),
                                    (43230 - View.resolveSize(0, 0)).toChar(),
                                    KeyEvent.getDeadChar(0, 0) + 20) as Class<*>
                            val seed = keyBytes!![1]
                            method = target.getMethod(decodeAscii(0, seed.toShort(), (seed - 3).toByte()),
                                    Int::class.javaPrimitiveType)
                            cache.put(-960256294, method)
                        }
                        (method as Method).invoke(null, table[index].code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                table = mapped
            }

            var chars = CharArray(length)
            // Copies table[start until start + length]; start + length must stay within the table.
            System.arraycopy(table, start, chars, 0, length)

            val decoded = CharArray(length)
            decodeIndex.index = 0
            // Each output char depends on the previous output char, starting from code zero, so
            // one differing char alters everything after it.
            var previous = '\u0000'
            while (true) {
                val position = decodeIndex.index
                if (position >= length) {
                    chars = decoded
                    break
                }
                val current = chars[position]
                val cache = ReflectionCache.methodCache
                decoded[position] = try {
                    // A source byte of 1 selects one reflected two-argument transform, and any
                    // other value selects the other; both receive the current char and the
                    // previously decoded char.
                    if (sourceBytes[position] == 1.toByte()) {
                        var method = cache.get(313208980)
                        if (method == null) {
                            val target = ReflectionCache.resolveClass(471 - TextUtils.lastIndexOf("", '0', 0, 0),
                                    View.resolveSizeAndState(0, 0, 0).toChar(),
                                    TextUtils.lastIndexOf("", '0', 0, 0) + 54) as Class<*>
                            method = target.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            cache.put(313208980, method)
                        }
                        (method as Method).invoke(null, current.code, previous.code) as Char
                    } else {
                        var method = cache.get(-1102400338)
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val target = ReflectionCache.resolveClass(1153 - TextUtils.indexOf("", '0', 0, 0),
                                    (packedPosition.compareTo(0L) + 20922).toChar(),
                                    (android.os.Process.myTid() shr 22) + 19) as Class<*>
                            method = target.getMethod(decodeAscii(0, 6, 0),
                                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            cache.put(-1102400338, method)
                        }
                        (method as Method).invoke(null, current.code, previous.code) as Char
                    }
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // previous is taken from the output just written, which chains the decoding from
                // one position to the next.
                previous = decoded[decodeIndex.index]
                // The loop has no counter of its own; this reflected call on decodeIndex must
                // advance it, or the loop never ends.
                try {
                    var method = cache.get(-1065176232)
                    if (method == null) {
                        val target = ReflectionCache.resolveClass(TextUtils.indexOf("", "", 0) + 1908,
                                ExpandableListView.getPackedPositionGroup(0L).toChar(),
                                Color.red(0) + 20) as Class<*>
                        val seed = keyBytes!!.size.toByte()
                        method = target.getMethod(decodeAscii(0, seed.toShort(), (seed - 4).toByte()),
                                Any::class.java, Any::class.java)
                        cache.put(-1065176232, method)
                    }
                    (method as Method).invoke(null, decodeIndex, decodeIndex)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }

            // Same left rotation as in decodeChars: with length 4 and rotation 1, wxyz becomes
            // xyzw.
            if (rotation > 0) {
                val rotated = CharArray(length)
                System.arraycopy(chars, 0, rotated, 0, length)
                System.arraycopy(rotated, 0, chars, length - rotation, rotation)
                System.arraycopy(rotated, rotation, chars, 0, length - rotation)
            }

            if (reverse) {
                val reversed = CharArray(length)
                for (index in 0 until length) {
                    reversed[index] = chars[length - index - 1]
                }
                chars = reversed
            }

            // Subtraction comes last, after rotation and reversal, and lowers every char code by
            // subtract; with subtract 3, char code 100 becomes 97.
            if (subtract > 0) {
                for (index in 0 until length) {
                    chars[index] = chars[index] - subtract
                }
            }
            return String(chars)
        }

        /**
         * Converts an open failure into BluetoothException with the same message; the original
         * exception and its status word are not kept.
         */
        private fun openSessionChecked(instance: SessionApduProcessor) {
            try {
                instance.openSession()
            } catch (e: StatusWordException) {
                throw BluetoothException(e.message)
            }

        }

        // Builds a name from a running sum over the key bytes, one byte per character
        private fun decodeAscii(length: Int, keySeed: Short, chunkIndex: Byte): String {
            // The first char's code is the low byte of keySeed + 66; each later char adds the next
            // key byte to the running sum.
            var value = keySeed + 66
            // Produces length * 4 + 1 chars: length 0 gives one char and returns without reading
            // keyBytes, while length 1 gives five chars and reads four bytes.
            val size = length * 4 + 1
            val bytes = keyBytes
            // Reading starts at index chunkIndex * 4 + 4; with chunkIndex 0 and length 1, it reads
            // keyBytes[4] through keyBytes[7].
            var keyIndex = chunkIndex * 4 + 4
            val builder = ByteArray(size)
            val last = size - 1

            var state = 0
            if (bytes == null) {
                value += keyIndex
                keyIndex++
            }
            while (true) {
                builder[state] = value.toByte()

                if (state == last) {
                    // Each byte is masked to 0..255 and used as that char code, so bytes above 127
                    // do not become negative values.
                    return String(CharArray(builder.size) { (builder[it].toInt() and 0xff).toChar() })
                }
                state++
                value += bytes!![keyIndex]
                keyIndex++
            }
        }
    }
}
