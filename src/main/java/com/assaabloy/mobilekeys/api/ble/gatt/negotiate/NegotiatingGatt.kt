/*
 * Builds on the base GATT connection with MTU negotiation, connection priority requests and a
 * plain connectGatt, and owns a logger that is resolved reflectively when each instance is built.
 * requestMtu and requestConnectionPriority each decode a log message with decodeString, set the
 * SessionState that marks the pending operation, and then call the matching BluetoothGatt method.
 * decodeString turns pairs of encoded 32-bit words into characters through a 16-round block
 * transform. Its helpers are found by reflection and cached in ReflectionCache.methodCache under
 * fixed integer keys. The companion's tables and counters are shared by every instance, and
 * keyBytes2 is filled by initKeyBytes during companion initialisation before buildName reads it.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.negotiate

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.gatt.BleEventListener
import com.assaabloy.mobilekeys.api.ble.gatt.GattCallbackLogger
import com.assaabloy.mobilekeys.api.ble.gatt.BaseGattConnection as BleConnection
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher
import java.lang.reflect.Method

/**
 * Adds MTU size negotiation and connection priority requests to [BleConnection].
 */
@Suppress("UNUSED_VARIABLE")
open class NegotiatingGatt(context: Context,
                           taskScheduler: TaskScheduler,
                           uuidPairs: Map<Int, UuidPair>,
                           eventListener: BleEventListener,
                           deviceContext: BleDeviceContext,
                           mode: ConnectionMode) : BleConnection(context, taskScheduler, uuidPairs, eventListener, deviceContext, mode) {

    /**
     * Everything here belongs to the class, not to one connection, so all instances share these
     * tables, counters and cached helpers.
     */
    companion object {
        /**
         * Builds a method name from the byte table into output[0].
         */
        private fun buildName(offset: Short, count: Int, base: Byte, output: Array<Any?>) {
            val table = keyBytes2
            // The output holds count * 2 + 1 bytes. The first byte is the starting value and each
            // later byte is the running sum after adding the next table byte. Example: count 2
            // gives size 5, so four table entries are read.
            val size = count * 2 + 1
            // The cursor is incremented before each read, so reading starts one entry past this
            // value, and offset must keep every index inside the table.
            var cursor = 3 - offset * 2
            var current = 117 - base * 3
            val bytes = ByteArray(size)
            var index: Int
            if (table == null) {
                current = cursor + current
                index = 0
            } else {
                index = 0
            }
            while (true) {
                val next = index + 1
                // toByte keeps only the low 8 bits of the running sum, so a sum past the byte
                // range wraps instead of failing.
                bytes[index] = current.toByte()
                if (next == size) {
                    // ISO-8859-1 maps each byte to exactly one char, so the built name has exactly
                    // size characters.
                    output[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                cursor++
                current += table!![cursor]
                index = next
            }
        }

        /**
         * Read by buildName and by decodeString when it builds a helper name. Reading the third
         * byte requires at least three entries.
         */
        private var keyBytes2: ByteArray? = null
        private var keyOffset2 = 0

        init {
            initKeyBytes()
        }

        @JvmStatic
        fun initKeyBytes() {
            keyBytes2 = byteArrayOf()
            keyOffset2 = 120
        }

        // Counters that only select between equivalent branches.
        private var stateHigh = 0
        private var stateLow = 1
        private var opCounter = 0
        private var opIndex = 1
        /**
         * Encoded subkey table. When it is non-null, each entry is passed through a reflectively
         * resolved Int-to-Int helper before use. When it is null, the !! below throws
         * NullPointerException.
         */
        private var codes: IntArray? = intArrayOf()

        /**
         * Decrypts the encoded words in [keys] and stores the first [length] chars in output[0].
         */
        private fun decodeString(keys: IntArray, length: Int, output: Array<Any?>) {
            // Empty input returns before any reflection or table work, so length is ignored in
            // that case.
            if (keys.isEmpty()) {
                output[0] = ""
                return
            }
            val block = BlockCipher()
            val chunk = CharArray(4)
            // Each encoded word yields two 16-bit chars, so chars holds twice as many entries as
            // keys and length must not exceed keys.size * 2.
            val chars = CharArray(keys.size * 2)
            var keyTable = codes
            if (keyTable != null) {
                val seed = stateHigh + 85
                stateLow = seed % 128
                val parity = seed % 2
                val count = keyTable.size
                val decoded = IntArray(count)
                for (index in 0 until count) {
                    val value = keyTable[index]
                    val result = try {
                        val args = arrayOf<Any?>(value)
                        val cache = ReflectionCache.methodCache
                        // The helper is resolved once and cached under this key, and later calls
                        // reuse it without resolving the class again.
                        var method = cache[463610232]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(KeyEvent.keyCodeFromString("") + 922,
                                    KeyEvent.normalizeMetaState(0).toChar(),
                                    ImageFormat.getBitsPerPixel(0) + 18) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            cache.put(463610232, method)
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        // Method.invoke wraps the helper's exceptions in
                        // InvocationTargetException, so the cause is rethrown to surface the
                        // original error, and e itself is rethrown when there is no cause.
                        throw e.cause ?: e
                    }
                    decoded[index] = result
                }
                keyTable = decoded
            }
            // The rounds below read subkeys 0 through 17, so the decoded table needs at least 18
            // entries.
            val keyCount = keyTable!!.size
            val subkeys = IntArray(keyCount)
            var source = codes
            if (source != null) {
                val sourceCount = source.size
                val converted = IntArray(sourceCount)
                val seed = stateHigh + 125
                stateLow = seed % 128
                val parity = seed % 2
                var index = 0
                while (index < sourceCount) {
                    val branch = stateHigh + 37
                    stateLow = branch % 128
                    // Both branches pass source[index] to the same cached helper. They differ only
                    // in how the class is resolved on a cache miss and in how index moves on.
                    if (branch % 2 == 0) {
                        val value = source[index]
                        val result = try {
                            val args = arrayOf<Any?>(value)
                            val cache = ReflectionCache.methodCache
                            var method = cache[463610232]
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                method = (ReflectionCache.resolveClass((if (elapsedRealtime < 0L) -1
                                        else if (elapsedRealtime == 0L) 0 else 1) + 921,
                                        View.resolveSizeAndState(0, 0, 0).toChar(),
                                        16 - ExpandableListView.getPackedPositionChild(0L)) as Class<*>)
                                        .getMethod("", Int::class.javaPrimitiveType)
                                cache.put(463610232, method)
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        converted[index] = result
                        index = index shl 1
                    } else {
                        val value = source[index]
                        val result = try {
                            val args = arrayOf<Any?>(value)
                            val cache = ReflectionCache.methodCache
                            var method = cache[463610232]
                            if (method == null) {
                                method = (ReflectionCache.resolveClass(922 - View.combineMeasuredStates(0, 0),
                                        (TextUtils.lastIndexOf("", '0', 0, 0) + 1).toChar(),
                                        17 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>)
                                        .getMethod("", Int::class.javaPrimitiveType)
                                cache.put(463610232, method)
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        converted[index] = result
                        index++
                    }
                }
                source = converted
            }
            // keyTable and source both come from codes, so their sizes match and the copy of
            // keyCount entries stays in bounds.
            System.arraycopy(source, 0, subkeys, 0, keyCount)
            // block.index is the read position in keys. The loop ends only when it reaches
            // keys.size, and inside the loop it is changed only by the reflective call at the end
            // of each pass.
            block.index = 0
            while (true) {
                var position = block.index
                if (position >= keys.size) {
                    output[0] = String(chars, 0, length)
                    return
                }
                val seed = stateHigh + 109
                stateLow = seed % 128
                val parity = seed % 2
                // Each word supplies two chars, high half first. Example: word 0x00410042 gives
                // 0x0041 and then 0x0042, and the shifts below rebuild the same 32-bit value.
                val word = keys[position]
                val leftHigh = (word shr 16).toChar()
                chunk[0] = leftHigh
                val leftLow = word.toChar()
                chunk[1] = leftLow
                // The next word is always read as well, so keys must hold an even number of words
                // or the last block reads past the end.
                val rightHigh = (keys[position + 1] shr 16).toChar()
                chunk[2] = rightHigh
                position++
                val rightLow = keys[position].toChar()
                chunk[3] = rightLow
                block.left = (leftHigh.code shl 16) + leftLow.code
                block.right = (rightHigh.code shl 16) + rightLow.code
                // swapKeys runs on the subkeys before the rounds and again after this block's
                // output has been taken.
                BlockCipher.swapKeys(subkeys)
                // Each round XORs the left half with one subkey, feeds it through roundFunction
                // and then a reflectively resolved mixer that also receives the block, and swaps
                // the halves so that the old right becomes left and the mixer's result becomes
                // right.
                for (round in 0 until 16) {
                    block.left = block.left xor subkeys[round]
                    val roundValue = BlockCipher.roundFunction(block.left)
                    val mixed = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = block
                        args[2] = block
                        args[1] = roundValue
                        args[0] = block
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1767166647]
                        if (method == null) {
                            val classIndex = Color.argb(0, 0, 0, 0) + 181
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            method = (ReflectionCache.resolveClass(classIndex,
                                    ((if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 18064).toChar(),
                                    TextUtils.indexOf("", "") + 53) as Class<*>)
                                    .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            cache.put(-1767166647, method)
                        }
                        (method as Method).invoke(null, *args) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block.left = block.right
                    block.right = mixed
                }
                val left = block.left
                val right = block.right
                // After the sixteenth swap the halves are crossed back, and subkeys 16 and 17 are
                // XORed in, which completes the use of all 18 table entries.
                val newRight = left xor subkeys[16]
                block.right = newRight
                val newLeft = right xor subkeys[17]
                block.left = newLeft
                // The result is split back into four 16-bit chars in the same high-then-low order
                // as the input words.
                chunk[0] = (newLeft ushr 16).toChar()
                chunk[1] = newLeft.toChar()
                chunk[2] = (newRight ushr 16).toChar()
                chunk[3] = newRight.toChar()
                BlockCipher.swapKeys(subkeys)
                val offset = block.index
                // The block read at word position i writes chars 2i through 2i+3, which matches
                // two words per block and two chars per word.
                chars[offset * 2] = chunk[0]
                chars[offset * 2 + 1] = chunk[1]
                chars[offset * 2 + 2] = chunk[2]
                chars[offset * 2 + 3] = chunk[3]
                try {
                    val args = arrayOf<Any?>(block, block)
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1262417949]
                    if (method == null) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val targetClass = ReflectionCache.resolveClass((if (elapsedRealtime < 0L) -1
                                else if (elapsedRealtime == 0L) 0 else 1) + 1760, TextUtils.indexOf("", "", 0, 0).toChar(),
                                19 - Gravity.getAbsoluteGravity(0, 0)) as Class<*>
                        // The helper's name comes from buildName, with the third byte of keyBytes2
                        // plus one used as offset, count and base.
                        val nameSeed = (keyBytes2!![2] + 1).toByte()
                        val nameLength = nameSeed
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(nameSeed.toShort(), nameLength.toInt(), nameLength, nameOut)
                        method = targetClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1262417949, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }
    }

    /**
     * Assigned once in init and used only for the debug lines in the MTU and priority requests.
     */
    private val logger: Log4KeysLogger

    init {
        // The logger is obtained through a reflectively resolved factory method.
        val resolved: Log4KeysLogger
        try {
            // The factory receives this class object as its only argument.
            val args = arrayOf<Any?>(NegotiatingGatt::class.java)
            val cache = ReflectionCache.methodCache
            var method = cache[-697036319]
            if (method == null) {
                val classIndex = KeyEvent.normalizeMetaState(0) + 752
                val threadTime = SystemClock.currentThreadTimeMillis()
                method = (ReflectionCache.resolveClass(classIndex,
                        (1 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)).toChar(),
                        43 - Color.green(0)) as Class<*>).getMethod("", Class::class.java)
                cache.put(-697036319, method)
            }
            // The factory's result is cast to Log4KeysLogger, so any other return type makes
            // construction fail with ClassCastException.
            resolved = (method as Method).invoke(null, *args) as Log4KeysLogger
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        logger = resolved
    }

    /**
     * When the settings disable negotiation, this returns false without logging or changing state.
     * Otherwise it returns what BluetoothGatt.requestMtu reports, which is whether the request
     * started, not the negotiated size.
     */
    final override fun requestMtu(gatt: BluetoothGatt): Boolean {
        if (connectionSettings().shouldNegotiateMtu()) {
            val encoded = intArrayOf()
            val textLength = KeyEvent.getDeadChar(0, 0) + 25
            val message = arrayOfNulls<Any>(1)
            decodeString(encoded, textLength, message)
            logger.debug((message[0] as String).intern(), 517)
            // The state is set before the request, so it already marks the pending MTU exchange
            // when the stack answers.
            setSessionState(SessionState.REQUESTING_MTU_UPDATE)
            // 517 is the largest MTU Android accepts. The peer may settle on a smaller value,
            // which arrives later through the GATT callback.
            val requested = gatt.requestMtu(517)
            val seed = opCounter + 77
            opIndex = seed % 128
            if (seed % 2 == 0) {
                val trap = 37 / 0
            }
            return requested
        }
        val seed = opIndex + 71
        opCounter = seed % 128
        val parity = seed % 2
        return false
    }

    /**
     * Final, like requestMtu and setMtu, so subclasses can change only how the connection is
     * opened.
     */
    final override fun requestConnectionPriority(gatt: BluetoothGatt, connectionPriority: Int) {
        val seed = opIndex + 49
        opCounter = seed % 128
        val parity = seed % 2

        // -1 means no request: the method returns before logging, changing the session state or
        // touching gatt.
        if (connectionPriority == -1) {
            return
        }
        val encoded = intArrayOf()
        val textLength = 33 - TextUtils.lastIndexOf("", '0', 0, 0)
        val message = arrayOfNulls<Any>(1)
        decodeString(encoded, textLength, message)
        logger.debug(
                (message[0] as String).intern(),
                GattErrors.connectionPriorityToString(connectionPriority)
        )
        setSessionState(SessionState.REQUEST_CONNECTION_PRIORITY)
        // The boolean result is not checked, so the session state stays at
        // REQUEST_CONNECTION_PRIORITY whatever this call returns.
        gatt.requestConnectionPriority(connectionPriority)
        val endSeed = opIndex + 107
        opCounter = endSeed % 128
        val endParity = endSeed % 2
    }

    /**
     * The three-argument overload leaves the transport to the platform. BaseGatt and
     * AutoConnectGatt override this method to pass transport and PHY values.
     */
    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackLogger): BluetoothGatt? {
        val seed = opCounter + 117
        opIndex = seed % 128
        // Both branches make the same connectGatt call with the context, auto-connect setting and
        // callback.
        val branch = if (seed % 2 == 0) 21 else 68
        val gatt: BluetoothGatt?
        if (branch != 68) {
            gatt = device.connectGatt(appContext(), connectionSettings().autoConnect(), callback)
            val trap = 6 / 0
        } else {
            gatt = device.connectGatt(appContext(), connectionSettings().autoConnect(), callback)
        }
        val endSeed = opIndex + 23
        opCounter = endSeed % 128
        val endParity = endSeed % 2
        return gatt
    }

    /**
     * Passes mtu to the object returned by connect(). When connect() returns null, the value is
     * dropped without error.
     */
    final override fun setMtu(mtu: Int) {
        val seed = opIndex + 125
        opCounter = seed % 128
        val parity = seed % 2

        val gatt = connect()
        if (gatt != null) {
            gatt.setMtu(mtu)
            val endSeed = opCounter + 93
            opIndex = endSeed % 128
            if (endSeed % 2 == 0) {
                val trap = 81 / 0
            }
        }
    }

}
