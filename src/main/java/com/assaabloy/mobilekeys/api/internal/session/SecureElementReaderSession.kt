/*
 * Adapts a secure element connection into a reader session. The constructor selects an application
 * by AID, optionally on a new channel, and marks the session open. process forwards APDU commands
 * to the connection, and close shuts it. isSessionOpen needs both the local flag and the
 * connection to be open; ensureOpen uses it to guard process. A transport failure becomes a result
 * carrying the UNKNOWN status word instead of an exception. The companion holds counters shared by
 * every instance, a logger found through a cached reflective lookup, and helpers that build
 * message text and method names at runtime.
 */
package com.assaabloy.mobilekeys.api.internal.session

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharState
import java.lang.reflect.Method

/**
 * The session is usable only between construction and close; after close, process always fails in
 * ensureOpen, and a new session must be built to send more commands.
 */
internal class SecureElementReaderSession(private val connection: SecureElementConnection, aid: ByteArray?, openChannel: Boolean) : ReaderSession {
    /**
     * Set only after select returns, so a select that throws leaves no half-open object behind.
     */
    private var open = false

    init {
        connection.select(aid, openChannel)
        open = true
    }

    /**
     * Precondition for process: it returns only when isSessionOpen reports both the flag and the
     * connection open; otherwise it logs a warning and throws IllegalStateException.
     */
    private fun ensureOpen() {
        // Each counter update is reduced modulo 128, so both counters stay within 0 to 127.
        val step = flowSeed + 3
        flowCounter = step % 128
        val sessionOpen = if (step % 2 != 0) {
            val opened = isSessionOpen()
            val trap = 92 / 0
            opened
        } else {
            isSessionOpen()
        }
        if (sessionOpen) {
            val openStep = flowSeed + 111
            flowCounter = openStep % 128
            if (openStep % 2 != 0) {
                throw NullPointerException()
            }
            return
        }
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        val warning = decodeString(
            false,
            166 - java.lang.Long.signum(zoomControlsTimeout),
            (ViewConfiguration.getFadingEdgeLength() shr 16) + 83,
            83 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
            ""
        ).intern()
        // The warning is logged before the throw, so the failure is recorded even if the caller
        // catches the exception.
        logger.warn(warning)
        val message = decodeString(
            false,
            (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 163,
            Drawable.resolveOpacity(0, 0) + 8,
            Color.argb(0, 0, 0, 0) + 18,
            ""
        ).intern()
        throw IllegalStateException(message)
    }

    /**
     * Repeat calls do nothing because the flag guards the body. The connection is closed only if
     * it still reports open. If connection.close throws, the flag stays true.
     */
    override fun close() {
        if (open) {
            val step = flowCounter + 9
            flowSeed = step % 128
            if (connection.isConnectionOpen) {
                val closeStep = flowCounter + 65
                flowSeed = closeStep % 128
                if (closeStep % 2 == 0) {
                    connection.close()
                    throw NullPointerException()
                }
                connection.close()
            }
            // Clearing the flag makes isSessionOpen false from here on, whatever state the
            // connection reports later.
            open = false
        }
    }

    /**
     * The flag alone is not enough, because the connection can close on its own; both must hold
     * for true.
     */
    override fun isSessionOpen(): Boolean {
        val step = flowCounter + 85
        flowSeed = step % 128
        val opened = if (step % 2 == 0) {
            val sessionFlag = open
            val trap = 16 / 0
            sessionFlag
        } else {
            open
        }
        if (opened && connection.isConnectionOpen) {
            val openStep = flowSeed + 17
            flowCounter = openStep % 128
            return true
        }
        val closedStep = flowCounter + 97
        flowSeed = closedStep % 128
        if (closedStep % 2 == 0) {
            throw NullPointerException()
        }
        return false
    }

    override fun process(command: ApduCommand): ApduResult {
        val step = flowSeed + 55
        flowCounter = step % 128
        // The check comes first, so a closed session throws IllegalStateException instead of
        // reaching the connection.
        ensureOpen()
        val result: ApduResult
        try {
            result = connection.send(command)
        } catch (e: Exception) {
            val warning = decodeString(
                true,
                TextUtils.indexOf("", "", 0) + 161,
                3 - (ViewConfiguration.getEdgeSlop() shr 16),
                29 - TextUtils.indexOf("", '0', 0),
                ""
            ).intern()
            // Only Exception is caught; an Error from send still propagates. Callers must inspect
            // the status word, because the failure is reported in the returned result rather than
            // thrown.
            logger.warn(warning, e)
            return ApduResult(StatusWord.UNKNOWN.toBytes())
        }
        val resultStep = flowSeed + 53
        flowCounter = resultStep % 128
        if (resultStep % 2 != 0) {
            val trap = 29 / 0
        }
        return result
    }

    companion object {
        /**
         * Holds the byte offsets that decodeMethodName adds step by step; it is filled by
         * initTables.
         */
        private var methodNameTable: ByteArray? = null
        private var tableSeed = 0
        /**
         * Passed as the second argument to the reflective mixing call in decodeString; it is set
         * by initKey.
         */
        private var cipherKey = 0

        // Counters stepped along every path; their parity picks branches that throw.
        private var decodeCounter = 0
        private var decodeSeed = 0
        private var flowCounter = 0
        private var flowSeed = 0

        /**
         * Shared by all sessions; it is assigned once in the companion init through a reflective
         * static call that receives this class.
         */
        private val logger: Log4KeysLogger

        init {
            // The tables and key are set before the logger lookup, because any string or name
            // decoding during that lookup reads them.
            initTables()
            decodeCounter = 0
            decodeSeed = 1
            flowCounter = 0
            flowSeed = 1
            initKey()
            logger = try {
                val cache = ReflectionCache.methodCache
                // Resolved methods are cached under integer keys, so the class lookup and
                // getMethod run only on the first use of each key.
                var method = cache[-697036319]
                if (method == null) {
                    method = (ReflectionCache.resolveClass(
                        KeyEvent.getModifierMetaStateMask().toByte() + 753,
                        (ViewConfiguration.getScrollBarSize() shr 8).toChar(),
                        43 - Color.blue(0)
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, SecureElementReaderSession::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // A reflective invoke wraps failures; rethrowing the cause surfaces the original
                // exception, or the wrapper itself when it has no cause.
                throw e.cause ?: e
            }
            val initStep = flowSeed + 91
            flowCounter = initStep % 128
        }

        @JvmStatic
        fun initKey() {
            cipherKey = 1656209846
        }

        @JvmStatic
        fun initTables() {
            methodNameTable = byteArrayOf()
            tableSeed = 97
        }

        // Decodes an obfuscated string literal: shifts and mixes each char, then undoes the rotation and optional reversal.
        private fun decodeString(reverse: Boolean, offset: Int, rotation: Int, length: Int, encoded: String?): String {
            // Null or empty input returns before any counter or state changes.
            if (encoded.isNullOrEmpty()) {
                return ""
            }
            val step = decodeSeed + 75
            decodeCounter = step % 128
            val source = encoded?.toCharArray()
            val charState = CharState()
            // The output holds length chars, so encoded must have at least length chars or
            // indexing fails.
            var decoded = CharArray(length)
            charState.index = 0
            while (charState.index < length) {
                val index = charState.index
                charState.sourceChar = source!![index].code
                // Each char is first offset by the offset argument, then replaced at 215 by the
                // result of the mixing call with cipherKey.
                val shifted = (offset + charState.sourceChar).toChar()
                decoded[index] = shifted
                val key = cipherKey
                val mixed = try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-858023218]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            View.MeasureSpec.getSize(0) + 2624,
                            (31792 - Drawable.resolveOpacity(0, 0)).toChar(),
                            View.resolveSize(0, 0) + 17
                        ) as Class<*>
                        method = owner.getMethod("", Integer.TYPE, Integer.TYPE)
                        cache[-858023218] = method
                    }
                    (method as Method).invoke(null, shifted.code, key) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                decoded[index] = mixed
                // The loop body never advances charState.index itself, so the loop ends only if
                // this call changes it.
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1912469676]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            (android.os.Process.myTid() shr 22) + 1908,
                            View.resolveSize(0, 0).toChar(),
                            ExpandableListView.getPackedPositionChild(0L) + 21
                        ) as Class<*>
                        method = owner.getMethod(decodeMethodName(0, 0.toShort(), 0), Any::class.java, Any::class.java)
                        cache[-1912469676] = method
                    }
                    (method as Method).invoke(null, charState, charState)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates the chars left by rotation, which must not exceed length. Example: length 5,
            // shift 2, "abcde" gives "cdeab", since copy[2..5) goes to the front and copy[0..2) to
            // the end.
            if (rotation > 0) {
                val rotationStep = decodeSeed + 51
                decodeCounter = rotationStep % 128
                charState.shift = rotation
                val copy = CharArray(length)
                System.arraycopy(decoded, 0, copy, 0, length)
                System.arraycopy(copy, 0, decoded, length - charState.shift, charState.shift)
                System.arraycopy(copy, charState.shift, decoded, 0, length - charState.shift)
            }
            // Reverses after rotating, so "cdeab" becomes "baedc"; as in the first loop, only the
            // reflective call advances the index.
            if (reverse) {
                val reversed = CharArray(length)
                charState.index = 0
                while (charState.index < length) {
                    val index = charState.index
                    val reverseStep = decodeCounter + 111
                    decodeSeed = reverseStep % 128
                    reversed[index] = decoded[length - index - 1]
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1912469676]
                        if (method == null) {
                            val owner = ReflectionCache.resolveClass(
                                1907 - TextUtils.indexOf("", '0', 0),
                                (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                                (ViewConfiguration.getJumpTapTimeout() shr 16) + 20
                            ) as Class<*>
                            method = owner.getMethod(decodeMethodName(0, 0.toShort(), 0), Any::class.java, Any::class.java)
                            cache[-1912469676] = method
                        }
                        (method as Method).invoke(null, charState, charState)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                decoded = reversed
            }
            return String(decoded)
        }

        // Builds a method name from the byte table; each byte is widened as an unsigned char.
        private fun decodeMethodName(offset: Int, start: Short, lengthParam: Int): String {
            // Starts from 66 - 2*offset and builds 1 - 3*lengthParam bytes, each one the previous
            // value plus the next table byte, starting at position start*4+4.
            var value = 66 - offset * 2
            val table = methodNameTable
            var position = start * 4 + 4
            // With the arguments (0, 0, 0) used in decodeString, length is 1 and last is 0, so the
            // loop stores one byte and returns before it reads the table.
            val length = 1 - lengthParam * 3
            val out = ByteArray(length)
            val last = length - 1
            var index: Int
            if (table == null) {
                value += last
                position++
                index = 0
            } else {
                index = 0
            }
            while (true) {
                // The running sum is cut to a byte at each step, so values wrap modulo 256.
                out[index] = value.toByte()
                if (index == last) {
                    return String(CharArray(out.size) { (out[it].toInt() and 0xFF).toChar() })
                }
                val next = table!![position]
                index++
                value += next
                position++
            }
        }
    }
}
