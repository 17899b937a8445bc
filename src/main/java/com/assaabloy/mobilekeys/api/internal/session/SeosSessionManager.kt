/*
 * Coordinates use of one shared secure element connection for Seos operations. Script runs,
 * session setup and reader sessions each reset the guard, wait until no one else holds the
 * connection, open it and then talk to the Seos applet. Script runs always close the connection
 * afterwards, while session setup closes it only on failure and otherwise leaves it open under the
 * returned session. Vault removal and uninstall call the connection directly without waiting for
 * it. A companion object holds the state every instance shares: counters checked by parity around
 * calls, a reflective method cache and the string decoding used for log and error messages.
 */
package com.assaabloy.mobilekeys.api.internal.session

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.credentials.Resettable
import com.assaabloy.mobilekeys.api.internal.secureelement.ApduScript
import com.assaabloy.mobilekeys.api.internal.secureelement.ApduScriptResult
import com.assaabloy.mobilekeys.api.internal.secureelement.service.SecureElementService
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.SeosConnection
import com.assaabloy.seos.access.SeosOfflineScriptExecutor
import com.assaabloy.seos.access.Session
import com.assaabloy.seos.access.SessionException
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.util.SeosConstants
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher
import java.io.IOException
import java.lang.reflect.Method
import java.util.Collections

/**
 * Takes a connection that may be shared with other users and is locked on the connection object
 * itself while its open state is checked. Also takes a Resettable that the script, session,
 * reader-session and uninstall calls reset before they touch the connection.
 */
class SeosSessionManager(private val connection: SecureElementConnection,
                         private val sessionGuard: Resettable) : SecureElementService {
    /**
     * Seos protocol wrapper over the same connection, built once in the init block and used only
     * by establishSession.
     */
    private val seosConnection: SeosConnection
    /**
     * Milliseconds slept between open attempts in waitUntilOpen; the init block sets it to 20.
     */
    private val pollInterval: Int
    /**
     * Total milliseconds waitUntilOpen keeps polling before giving up; with a 20 ms interval, 2000
     * allows 100 attempts.
     */
    private val timeoutMillis: Int

    /**
     * Polls until the current holder has closed the connection, then opens it and returns. The
     * open check and open() sit in one synchronized block on the connection, so two callers cannot
     * both see it closed and both open it. It returns normally only after it has opened the
     * connection itself.
     */
    private fun waitUntilOpen(connection: SecureElementConnection, waitTime: Int, interval: Int) {
        var remaining = waitTime

        // The do-while runs the check at least once. If waitTime is zero or negative and the
        // connection is busy, one sleep follows and then the busy error is thrown.
        do {
            synchronized(connection) {
                if (!connection.isConnectionOpen) {
                    connection.open()
                    return
                }
            }

            // Logs each retry at debug level before sleeping for one interval.
            try {
                val message = arrayOfNulls<Any>(1)
                decryptString(intArrayOf(), 34 - ExpandableListView.getPackedPositionGroup(0L), message)
                logger.debug((message[0] as String).intern())
                Thread.sleep(interval.toLong())
            } catch (ex: InterruptedException) {
                val complex = TypedValue.complexToFloat(0)
                val message = arrayOfNulls<Any>(1)
                decryptString(intArrayOf(), 15 - (if (complex > 0.0f) 1 else if (complex == 0.0f) 0 else -1), message)
                logger.warn((message[0] as String).intern(), ex)
            }

            // Worked example: taking 20 from 2000 on each attempt reaches 0 after 100 attempts,
            // which ends the loop.
            remaining -= interval
        } while (remaining > 0)

        // Reached only when every attempt found the connection already open; the caller gets
        // SDK_BUSY.
        val message = arrayOfNulls<Any>(1)
        decryptString(intArrayOf(), (Process.myPid() shr 22) + 40, message)
        throw ApiException(InternalErrorCode.SDK_BUSY, (message[0] as String).intern())
    }

    /**
     * Runs an APDU script offline against the Seos applet. waitUntilOpen opens the connection, and
     * the finally block closes it whatever happens, so no caller receives an open connection from
     * here.
     */
    override fun executeScript(script: ApduScript): ApduScriptResult {
        sessionGuard.reset()
        waitUntilOpen(connection, timeoutMillis, pollInterval)

        val results: List<ApduResult>
        try {

            // The Seos applet must be selected before the script executor sends its commands.
            connection.select(seosAppletAid(), false)
            val scriptExecutor = SeosOfflineScriptExecutor(connection)
            // The executor gets the script's commands as a read-only view, so it cannot change the
            // script's list.
            results = scriptExecutor.execute(Collections.unmodifiableList(script.commands))
        } catch (e: IOException) {
            val message = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), 31 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), message)
            throw ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, (message[0] as String).intern())
        } finally {
            connection.close()
        }

        // This is the only place flowCounter is written after init: it becomes flowCounterMirror
        // plus 37, modulo 128. Every write to the mirror is an even flowCounter plus an odd
        // constant, so the mirror stays odd and flowCounter stays even. That keeps the parity
        // checks elsewhere from throwing.
        val next = flowCounterMirror + 37
        flowCounter = next % 128
        return ApduScriptResult(results)
    }

    /**
     * Opens the connection, selects the Seos applet and runs the Seos session handshake with the
     * given parameters. On success the connection stays open and passes to the returned
     * SeosSession; on failure it is closed before the exception leaves.
     */
    fun establishSession(parameters: SessionParameters): Session {
        sessionGuard.reset()
        waitUntilOpen(connection, timeoutMillis, pollInterval)
        val session: SeosSession
        try {
            connection.select(SeosConstants.getSeosAppletAid(), false)
            session = SeosSession(connection, seosConnection.establishSession(parameters))
        } catch (e: SessionException) {
            connection.close()
            throw e
        } catch (e: IOException) {
            connection.close()
            val message = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), (ViewConfiguration.getTouchSlop() shr 8) + 27, message)
            throw SecureElementConnectionException((message[0] as String).intern(), e)
        }

        // With flowCounter even, next is odd, for example 0 + 11 = 11, so the session is returned
        // and the throw below is not reached.
        val next = flowCounter + 11
        flowCounterMirror = next % 128
        if (next % 2 != 0) {
            return session
        }
        throw ArithmeticException("/ by zero")
    }

    /**
     * Opens the connection and builds a reader session on it, passing the optional tag and the
     * skipSelect flag through unchanged. As with establishSession, the connection stays open on
     * success and is closed only if construction fails with an IOException.
     */
    fun openReaderSession(tag: ByteArray?, skipSelect: Boolean): ReaderSession {
        sessionGuard.reset()
        waitUntilOpen(connection, timeoutMillis, pollInterval)
        val session: SecureElementReaderSession
        try {
            session = SecureElementReaderSession(connection, tag, skipSelect)
        } catch (e: IOException) {
            connection.close()
            val length = PointF.length(0.0f, 0.0f)
            val message = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), 29 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1), message)
            throw SecureElementConnectionException((message[0] as String).intern(), e)
        }

        // For flowCounter 0 the sum is 35, which is odd, so the branch that throws is skipped.
        val next = flowCounter + 35
        flowCounterMirror = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return session
    }

    /**
     * Routes through the companion dispatcher with this instance as the only argument, then casts
     * the result to Boolean. Unlike the other entry points, it neither resets the guard nor waits
     * for the connection.
     */
    fun removeVault(): Boolean {
        return dispatchRemoveVault(arrayOf(this), 1109861657, -1109861657, System.identityHashCode(this)) as Boolean
    }

    /**
     * Uninstalls through the connection without waiting for it to be free. Any exception, not only
     * an I/O one, is logged and turned into FAILED instead of being thrown.
     */
    override fun uninstall(uninstallParameters: AsynchronousUninstallParameters): SecureElementConnection.UninstallResult {
        val next = flowCounter + 117
        flowCounterMirror = next % 128
        sessionGuard.reset()
        val result = try {
            connection.uninstall(uninstallParameters)
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), View.getDefaultSize(0, 0) + 16, message)
            logger.error((message[0] as String).intern(), e)
            return SecureElementConnection.UninstallResult.FAILED
        }

        // Same parity pattern: for an even flowCounter, flowCounter + 61 is odd, so the result is
        // returned.
        val after = flowCounter + 61
        flowCounterMirror = after % 128
        if (after % 2 == 0) {
            throw NullPointerException()
        }
        return result
    }

    /**
     * Every manager instance shares this state, and it is read and written without locking.
     */
    companion object {
        /**
         * Byte table read by decodeName; initNameTable sets it to an empty array.
         */
        private var nameTable: ByteArray? = null
        private var nameSeed: Int = 0
        /**
         * Key material for decryptString; initCipherKey sets it to an empty array.
         */
        private var cipherKey: IntArray? = null

        // Shared counters advanced on each call; an unexpected parity aborts the call.
        private var decodeCounter = 0
        /**
         * decodeCounter and this mirror keep opposite parity through the decode steps, and no
         * branch here depends on either value.
         */
        private var decodeCounterMirror = 0
        /**
         * flowCounter stays even and flowCounterMirror odd. Each guarded step adds an odd constant
         * to flowCounter and throws only if the sum is even.
         */
        private var flowCounter = 0
        private var flowCounterMirror = 0

        /**
         * Resolved once in the static init below, before any instance exists.
         */
        private val logger: Log4KeysLogger

        /**
         * Order matters here. The name table and cipher key are set before anything can decode a
         * string, and the flow counters get their starting parity, 0 and 1, before the first check
         * at the end of this block.
         */
        init {
            initNameTable()
            decodeCounter = 0
            decodeCounterMirror = 1
            flowCounter = 0
            flowCounterMirror = 1
            initCipherKey()
            // The logger factory is resolved reflectively and cached by key.
            logger = try {
                val args = arrayOf<Any?>(SeosSessionManager::class.java)
                val cache = ReflectionCache.methodCache
                var method = cache[-697036319]
                if (method == null) {
                    val classId = 751 - TextUtils.indexOf("", '0', 0, 0)
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    method = (ReflectionCache.loadClass(classId,
                            (1 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)).toChar(),
                            MotionEvent.axisFromString("") + 44) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = method
                }
                (method as Method).invoke(null, *args) as Log4KeysLogger
            } catch (e: Throwable) {
                // Reflection wraps failures raised by the invoked method, so the underlying cause
                // is rethrown and a logger setup error surfaces as itself.
                throw e.cause ?: e
            }
            // 0 + 121 = 121 is odd, so initialization completes and the mirror becomes 121.
            val next = flowCounter + 121
            flowCounterMirror = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
        }

        /**
         * Ignores key, check and identity and forwards the argument array to removeVaultImpl.
         */
        @JvmStatic
        fun dispatchRemoveVault(args: Array<Any?>, key: Int, check: Int, identity: Int): Any? {
            return removeVaultImpl(args)
        }

        /**
         * Expects the manager as element 0. On the normal path, where flowCounter is even, the
         * connection's removeVault runs exactly once and its result is returned.
         */
        private fun removeVaultImpl(args: Array<Any?>): Any {
            val manager = args[0] as SeosSessionManager
            val next = flowCounter + 7
            flowCounterMirror = next % 128
            val connection = manager.connection
            if (next % 2 == 0) {
                connection.removeVault()
                throw NullPointerException()
            }
            val removed = connection.removeVault()
            val after = flowCounter + 5
            flowCounterMirror = after % 128
            if (after % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            return removed
        }

        /**
         * Sets cipherKey to an empty array; the static init calls it after the counters are set.
         */
        @JvmStatic
        fun initCipherKey() {
            cipherKey = intArrayOf()
        }

        /**
         * Returns the Seos applet AID from SeosConstants, wrapped in the same odd-sum checks as
         * the instance methods.
         */
        @JvmStatic
        fun seosAppletAid(): ByteArray {
            val next = flowCounter + 81
            flowCounterMirror = next % 128
            if (next % 2 == 0) {
                SeosConstants.getSeosAppletAid()
                throw NullPointerException()
            }
            val aid = SeosConstants.getSeosAppletAid()
            val after = flowCounter + 49
            flowCounterMirror = after % 128
            if (after % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            return aid
        }

        // Decodes an encrypted string with a 16-round Feistel cipher whose round keys are derived from cipherKey.
        private fun decryptString(data: IntArray, length: Int, out: Array<Any?>) {
            // Every caller in this class passes an empty array, so this branch sets the result and
            // returns. The cipher key is never touched, and the length argument is ignored.
            if (data.isEmpty()) {
                out[0] = ""
                return
            }
            val cipher = BlockCipher()
            val block = CharArray(4)
            val chars = CharArray(data.size * 2)
            // Each key element passes through an int-to-int method that is loaded reflectively and
            // cached under one key. The same transform is applied again to build source below.
            var key = cipherKey
            if (key != null) {
                val size = key.size
                val transformed = IntArray(size)
                for (index in 0 until size) {
                    val value = key[index]
                    transformed[index] = try {
                        val args = arrayOf<Any?>(value)
                        val cache = ReflectionCache.methodCache
                        var method = cache[463610232]
                        if (method == null) {
                            val classId = 922 - ExpandableListView.getPackedPositionGroup(0L)
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            method = (ReflectionCache.loadClass(classId,
                                    (1 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toChar(),
                                    65 - AndroidCharacter.getMirror('0').code) as Class<*>)
                                    .getMethod("", Int::class.javaPrimitiveType)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                // Only advances decodeCounter; nothing branches on it.
                val next = decodeCounterMirror + 29
                decodeCounter = next % 128
                key = transformed
            }
            // roundKeys takes its size from the transformed key but its contents from the
            // transformed source. It needs at least 18 entries, because the rounds use indices 0
            // to 15 and the final step uses 16 and 17.
            val size = key!!.size
            val roundKeys = IntArray(size)
            var source = cipherKey
            if (source != null) {
                val next = decodeCounter + 51
                decodeCounterMirror = next % 128
                val sourceSize = source.size
                val transformed = IntArray(sourceSize)
                for (index in 0 until sourceSize) {
                    val value = source[index]
                    transformed[index] = try {
                        val args = arrayOf<Any?>(value)
                        val cache = ReflectionCache.methodCache
                        var method = cache[463610232]
                        if (method == null) {
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            method = (ReflectionCache.loadClass(922
                                    - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1),
                                    TextUtils.indexOf("", "", 0, 0).toChar(), 17 - View.combineMeasuredStates(0, 0)) as Class<*>)
                                    .getMethod("", Int::class.javaPrimitiveType)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                source = transformed
            }
            System.arraycopy(source, 0, roundKeys, 0, size)
            // The loop has no counter of its own. cipher.index starts at 0 and the loop ends once
            // it reaches data.size. Only the reflective calls, which receive cipher, can move it;
            // nothing else in the loop writes it.
            cipher.index = 0
            while (true) {
                val index = cipher.index
                if (index >= data.size) {
                    // Only the first length chars are kept, so length must not exceed data.size *
                    // 2.
                    out[0] = String(chars, 0, length)
                    return
                }
                // Each pass reads two ints as four 16-bit chars, which form a 64-bit block split
                // into 32-bit left and right halves. data[index + 1] must therefore exist.
                val first = data[index]
                val char0 = (first shr 16).toChar()
                block[0] = char0
                val char1 = first.toChar()
                block[1] = char1
                val char2 = (data[index + 1] shr 16).toChar()
                block[2] = char2
                val char3 = data[index + 1].toChar()
                block[3] = char3
                cipher.left = (char0.code shl 16) + char1.code
                cipher.right = (char2.code shl 16) + char3.code
                BlockCipher.swapKeys(roundKeys)
                // In each round, left is XORed with the round key and passed through
                // roundFunction. A reflective call then combines the result with the cipher state
                // into the new right half, while the old right half becomes left.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor roundKeys[round]
                    val mixed = BlockCipher.roundFunction(cipher.left)
                    val value = try {
                        val args = arrayOf<Any?>(cipher, mixed, cipher, cipher)
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1767166647]
                        if (method == null) {
                            val maxVolume = AudioTrack.getMaxVolume()
                            val cpuTime = Process.getElapsedCpuTime()
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            method = (ReflectionCache.loadClass((if (maxVolume > 0.0f) 1
                                    else if (maxVolume == 0.0f) 0 else -1) + 180,
                                    ((if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 18063).toChar(),
                                    53 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)) as Class<*>)
                                    .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            cache[-1767166647] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    cipher.left = cipher.right
                    cipher.right = value
                }
                // After the 16 rounds the halves are exchanged and XORed with roundKeys[16] and
                // roundKeys[17].
                val left = cipher.left
                val right = cipher.right
                val newRight = left xor roundKeys[16]
                cipher.right = newRight
                val newLeft = right xor roundKeys[17]
                cipher.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                BlockCipher.swapKeys(roundKeys)
                // Output chars are written starting at twice the block index. If the index is at
                // most data.size - 2, all four writes stay within chars.
                val position = cipher.index
                chars[position * 2] = block[0]
                chars[position * 2 + 1] = block[1]
                chars[position * 2 + 2] = block[2]
                chars[position * 2 + 3] = block[3]
                // This cached method is looked up by a name from decodeName and called with the
                // cipher state.
                try {
                    val args = arrayOf<Any?>(cipher, cipher)
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1262417949]
                    if (method == null) {
                        val classId = Color.argb(0, 0, 0, 0) + 1761
                        val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val target = ReflectionCache.loadClass(classId,
                                ((if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) - 1).toChar(),
                                -16777197 - Color.rgb(0, 0, 0)) as Class<*>
                        val offset: Byte = -1
                        val seed = (offset + 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        // With offset -1, seed 0 and length 0, decodeName produces a one-byte name
                        // and never reads nameTable.
                        decodeName(offset.toShort(), seed.toInt(), seed.toInt(), name)
                        method = target.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1262417949] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        /**
         * The static init calls this first, so decodeName sees a non-null table.
         */
        @JvmStatic
        fun initNameTable() {
            nameTable = byteArrayOf()
            nameSeed = 7
        }

        /**
         * Produces length * 2 + 1 bytes. The first is seed * 4 + 117, and each later byte
         * subtracts the next nameTable entry, starting at index offset + 5. The
         * java.lang.String(bytes, hibyte) constructor turns each byte into a char with a zero high
         * byte.
         */
        private fun decodeName(offset: Short, seed: Int, length: Int, out: Array<Any?>) {
            val size = length * 2 + 1
            var value = seed * 4 + 117
            val table = nameTable
            var position = offset + 4
            val bytes = ByteArray(size)
            val last = size - 1
            var index: Int
            // A null table lowers the start value by last. Unless length is 0, the loop would then
            // fail on its first table read.
            if (table == null) {
                value += -last
                index = 0
            } else {
                index = 0
            }
            while (true) {
                position++
                bytes[index] = value.toByte()
                // This is checked before the table is read, so with length 0 the single byte is
                // written and the table is never indexed.
                if (index == last) {
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                index++
                value += -table!![position]
            }
        }
    }

    /**
     * Runs after the property declarations; these timing values give waitUntilOpen 100 polls of 20
     * ms.
     */
    init {
        seosConnection = SeosConnection(connection)
        pollInterval = 20
        timeoutMillis = 2000
    }
}
