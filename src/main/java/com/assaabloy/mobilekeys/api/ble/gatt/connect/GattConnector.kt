/*
 * Opens a GATT connection for BaseGattConnection and then reflectively calls a public no-argument
 * method named refresh on the returned BluetoothGatt, logging a warning if that call fails.
 * Bonding is reported as not needed, and priority and MTU requests are only logged. The companion
 * object holds static counters, mask chars, a key byte array and a char table, all shared by every
 * instance. Its text helpers fetch their worker methods through ReflectionCache under fixed
 * integer keys, so each one is resolved once and then reused. The companion init must run initKeys
 * before any helper reads keyBytes or keyOffset.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.connect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.graphics.Color
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ble.gatt.BaseGattConnection
import com.assaabloy.mobilekeys.api.ble.gatt.BleEventListener
import com.assaabloy.mobilekeys.api.ble.gatt.GattCallbackLogger
import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharCursor
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex
import java.lang.reflect.Method

/**
 * Open subclass that passes every constructor argument unchanged to BaseGattConnection and
 * overrides only the connection, bonding, priority and MTU hooks.
 */
open class GattConnector(
    context: Context,
    taskScheduler: TaskScheduler,
    uuids: Map<Int, UuidPair>,
    bleEventListener: BleEventListener,
    deviceContext: BleDeviceContext,
    connectionMode: BleDeviceContext.ConnectionMode
) : BaseGattConnection(context, taskScheduler, uuids, bleEventListener, deviceContext, connectionMode) {
    /**
     * Assigned exactly once in init, from a factory method that is found by reflection and invoked
     * with this class.
     */
    private val logger: Log4KeysLogger

    init {
        // The logger factory is resolved reflectively and cached
        val resolved: Log4KeysLogger = try {
            // The Method is cached under a fixed key in the shared ReflectionCache, so only the
            // first GattConnector built pays for the lookup and later instances reuse it.
            val cache = ReflectionCache.methodCache
            var method = cache.get(-697036319)
            if (method == null) {
                // The class is found through ReflectionCache.resolveClass with three values
                // computed from ViewConfiguration and View calls, and the method fetched from it
                // takes a single Class parameter.
                method = (ReflectionCache.resolveClass(
                    (ViewConfiguration.getScrollBarSize() shr 8) + 752,
                    View.resolveSizeAndState(0, 0, 0).toChar(),
                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                cache.put(-697036319, method)
            }
            (method as Method).invoke(null, GattConnector::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflective calls wrap failures in an exception whose cause is the real error, so the
            // cause is rethrown when there is one and the construction of the connector fails.
            throw e.cause ?: e
        }
        logger = resolved
    }

    /**
     * Invokes refresh on the runtime class of gatt; any Exception from the lookup or the call is
     * logged as a warning and ends the method early, skipping the last counter update.
     */
    private fun invokeGattMethod(gatt: BluetoothGatt) {
        val i = stateB2 + 63
        // Each counter write keeps the shared state in 0..127, for example stateB2 = 1 gives (1 +
        // 63) % 128 = 64.
        stateA2 = i % 128
        try {
            val cls = gatt.javaClass
            val length = 7 - TextUtils.indexOf("", "", 0)
            val out = arrayOfNulls<Any>(1)
            decodeString("", length, out)
            // Found by name on the concrete class at run time, so a platform build without a
            // public refresh method lands in the catch block instead of crashing the connect.
            cls.getMethod("refresh").invoke(gatt)
        } catch (e: Exception) {
            val out = arrayOfNulls<Any>(1)
            decodeMessage(true, intArrayOf(), "", out)
            // The decoded text is cast to String and interned before it goes to the logger.
            logger.warn((out[0] as String).intern())
            return
        }
        val i2 = stateB2 + 65
        stateA2 = i2 % 128
    }

    /**
     * Always returns false, so the base connection is never asked to bond for this device; the
     * counter writes are the only side effects.
     */
    override fun isBondRequired(gatt: BluetoothGatt): Boolean {
        val i = stateA2 + 41
        stateB2 = i % 128
        val i2 = stateA2 + 95
        stateB2 = i2 % 128
        return false
    }

    /**
     * A priority of -1 logs nothing, and any other value logs one warning; the value is not passed
     * on to the BluetoothGatt in this method.
     */
    override fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        if (priority != -1) {
            val i = stateB2 + 103
            stateA2 = i % 128
            val length = 74 - KeyEvent.normalizeMetaState(0)
            val out = arrayOfNulls<Any>(1)
            decodeString("", length, out)
            logger.warn((out[0] as String).intern())
            val i2 = stateB2 + 91
            stateA2 = i2 % 128
        }
    }

    /**
     * Connects with the app context and the autoConnect flag from connectionSettings(), and uses
     * the GattCallbackLogger as the callback that receives GATT events.
     */
    override fun connectGatt(device: BluetoothDevice, e: GattCallbackLogger): BluetoothGatt? {
        val i = stateB2 + 33
        stateA2 = i % 128
        // The declared non-null type makes Kotlin check the platform result, so a null from
        // connectGatt throws here instead of reaching the caller as null.
        val gatt: BluetoothGatt = device.connectGatt(appContext(), connectionSettings().autoConnect(), e)
        // Refresh runs straight after the connect call on the same handle, before the caller sees
        // it.
        invokeGattMethod(gatt)
        val i2 = stateA2 + 49
        stateB2 = i2 % 128
        return gatt
    }

    /**
     * Only logs a warning made of a decoded prefix, the mtu value and a closing parenthesis; the
     * value is not sent to the device here.
     */
    override fun setMtu(mtu: Int) {
        val sb = StringBuilder()
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        // The length depends on the sign of the zoom controls timeout: a positive value gives 49,
        // zero gives 50 and a negative one gives 51.
        val length = 50 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)
        val out = arrayOfNulls<Any>(1)
        decodeString("", length, out)
        logger.warn(sb.append((out[0] as String).intern()).append(mtu).append(')').toString())
        val i = stateB2 + 9
        stateA2 = i % 128
        // The method finishes normally only when stateB2 + 9 is even, so the starting stateB2 of 1
        // gives 10 and no exception.
        if (i % 2 != 0) {
            throw NullPointerException()
        }
    }

    /**
     * All of this state is static, so every connector shares it, and none of the reads or writes
     * are synchronized.
     */
    companion object {
        /**
         * Source bytes for buildName; it stays null until initKeys runs from the companion init.
         */
        private var keyBytes: ByteArray? = null
        private var keyOffset = 0
        private var counterA = 0
        private var counterB = 1
        /**
         * These two counters are written by the instance methods as (the other counter + a
         * constant) % 128, so they always stay in 0..127.
         */
        private var stateA2 = 0
        private var stateB2 = 1
        /**
         * Mask chars used as key inputs for the mixing rounds in decodeString; each one is set
         * once in the companion init.
         */
        private var maskB: Char = '\u0000'
        private var maskE: Char = '\u0000'
        private var maskD: Char = '\u0000'
        private var maskA: Char = '\u0000'
        /**
         * Source for the slices that decodeMessage takes by offset and length.
         */
        private var charTable: CharArray? = null

        /**
         * keyOffset is set to 0 and then to 3 by initKeys, so every name build below starts at
         * keyOffset - 4 = -1.
         */
        init {
            keyOffset = 0
            initKeys()
            counterA = 0
            counterB = 1
            stateA2 = 0
            stateB2 = 1
            maskB = '\u2c35'
            maskE = '\u3b7a'
            maskD = '\u8473'
            maskA = '\u90c9'
            charTable = charArrayOf()
        }

        private fun initKeys() {
            keyBytes = byteArrayOf()
            keyOffset = 3
        }

        // Builds a reflective method name from the key bytes into out[0]
        private fun buildName(start: Short, seed: Short, base: Short, out: Array<Any?>) {
            // The name has 1 - seed * 4 bytes, so seed 0 gives one byte and seed -2 gives nine,
            // and a positive seed makes ByteArray throw NegativeArraySizeException. The first byte
            // is base + 68 and each later byte adds keyBytes[readIndex] to the running value,
            // reading from start + 5 upwards, so start = -1 reads from keyBytes[4].
            val source = keyBytes
            var value = base + 68
            var readIndex = start + 4
            val size = 1 - seed * 4
            val name = ByteArray(size)
            val last = size - 1
            var pos: Int
            // Without key bytes the first value also gets readIndex added, and only a one-byte
            // name can be built, because any later step dereferences source.
            if (source == null) {
                pos = 0
                value = readIndex + value
            } else {
                pos = 0
            }
            while (true) {
                readIndex++
                name[pos] = value.toByte()
                if (pos == last) {
                    // each byte becomes one char with a zero high byte
                    out[0] = String(CharArray(name.size) { (name[it].toInt() and 0xFF).toChar() })
                    return
                }
                pos++
                value += source!![readIndex]
            }
        }

        // Decodes char pairs in 16 mixing rounds, each step done by a reflectively resolved helper
        private fun decodeString(encoded: String?, length: Int, out: Array<Any?>) {
            // Null or empty input stores an empty string and returns at once, ignoring length.
            if (encoded.isNullOrEmpty()) {
                out[0] = ""
                return
            }
            val chars: CharArray?
            if (encoded == null) {
                chars = null
            } else {
                val t = counterA + 51
                counterB = t % 128
                chars = encoded.toCharArray()
            }
            val decodeIndex = DecodeIndex()
            // The work buffer matches the input size, and only its first length chars are
            // returned, so a length larger than the input makes the String constructor throw.
            val result = CharArray(chars!!.size)
            decodeIndex.index = 0
            val pair = CharArray(2)
            // This loop only ends when decodeIndex.index reaches the input size, and the shown
            // code never moves the index itself; the reflective helper at the end of each pass
            // does.
            while (true) {
                val pos = decodeIndex.index
                if (pos >= chars.size) {
                    out[0] = String(result, 0, length)
                    return
                }
                val t = counterB + 43
                counterA = t % 128
                // sum drops by 40503 after each round, so it runs 58224, 17721, -22782 and
                // onwards, and every pair starts again from 58224.
                var sum = 58224
                var round: Int
                if (t % 2 != 0) {
                    pair[0] = chars[pos]
                    pair[0] = chars[pos shr 1]
                    round = 1
                } else {
                    // On an even counter sum the input is read two chars at a time, chars[pos] and
                    // chars[pos + 1], and all 16 rounds run.
                    pair[0] = chars[pos]
                    pair[1] = chars[pos + 1]
                    round = 0
                }
                while (round < 16) {
                    val low = pair[1]
                    val high = pair[0]
                    // The mask is XORed with a 64-bit constant, then narrowed to Int and to Char,
                    // so only its low 16 bits take part in the mix.
                    val mixedHigh = (high.code + sum) xor
                        ((high.code shl 4) + (maskD.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val shiftedHigh = high.code ushr 5
                    val keyA = maskA
                    val first: Char = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-327420348)
                        if (method == null) {
                            val cls = ReflectionCache.resolveClass(
                                (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 2126,
                                View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                                19 - Color.argb(0, 0, 0, 0)
                            ) as Class<*>
                            val nameStart = (keyOffset - 4).toByte()
                            val nameSeed = keyBytes!![0]
                            val nameOut = arrayOfNulls<Any>(1)
                            buildName(nameStart.toShort(), nameSeed.toShort(), (nameSeed.toInt() or 0x36).toByte().toShort(), nameOut)
                            val name = nameOut[0] as String
                            val intType = Int::class.javaPrimitiveType
                            method = cls.getMethod(name, intType, intType, intType, intType)
                            cache.put(-327420348, method)
                        }
                        (method as Method).invoke(null, low.code, mixedHigh, shiftedHigh, keyA.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    pair[1] = first
                    val high2 = pair[0]
                    // The second half mirrors the first: it mixes the new low char with maskE and
                    // passes maskB as the key.
                    val mixedLow = ((first.code shl 4) + (maskE.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code) xor
                        (first.code + sum)
                    val shiftedLow = first.code ushr 5
                    val keyB = maskB
                    val second: Char = try {
                        val cache = ReflectionCache.methodCache
                        // It uses the same cache key as the first half, so both halves call one
                        // Method, and whichever half misses first fills the cache.
                        var method = cache.get(-327420348)
                        if (method == null) {
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            val cls = ReflectionCache.resolveClass(
                                (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 2125,
                                KeyEvent.getDeadChar(0, 0).toChar(),
                                TextUtils.indexOf("", "", 0, 0) + 19
                            ) as Class<*>
                            val nameStart = (keyOffset - 4).toByte()
                            val nameSeed = keyBytes!![0]
                            val nameOut = arrayOfNulls<Any>(1)
                            buildName(nameStart.toShort(), nameSeed.toShort(), (nameSeed.toInt() or 0x36).toByte().toShort(), nameOut)
                            val name = nameOut[0] as String
                            val intType = Int::class.javaPrimitiveType
                            method = cls.getMethod(name, intType, intType, intType, intType)
                            cache.put(-327420348, method)
                        }
                        (method as Method).invoke(null, high2.code, mixedLow, shiftedLow, keyB.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    pair[0] = second
                    sum -= 40503
                    round++
                }
                val at = decodeIndex.index
                // The finished pair is written back at the current index before the index is
                // advanced.
                result[at] = pair[0]
                result[at + 1] = pair[1]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(-1488822954)
                    if (method == null) {
                        val classId = 1908 - (ViewConfiguration.getKeyRepeatDelay() shr 16)
                        val classKey = (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar()
                        val maxVolume = AudioTrack.getMaxVolume()
                        val cls = ReflectionCache.resolveClass(
                            classId,
                            classKey,
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 19
                        ) as Class<*>
                        val nameStart = (keyOffset - 4).toByte()
                        val nameSeed = keyBytes!![0]
                        val nameOut = arrayOfNulls<Any>(1)
                        // Unlike the other name builds, this one passes the raw first key byte as
                        // base instead of that byte ORed with 0x36.
                        buildName(nameStart.toShort(), nameSeed.toShort(), nameSeed.toShort(), nameOut)
                        method = cls.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1488822954, method)
                    }
                    (method as Method).invoke(null, decodeIndex, decodeIndex)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        // Decodes a slice of the char table: per-char transform, rotation, reversal and shift
        private fun decodeMessage(reverse: Boolean, params: IntArray, data: String?, out: Array<Any?>) {
            // Empty params give an empty string; otherwise params needs at least four entries,
            // offset, length, shift and rotation, or the reads below throw
            // ArrayIndexOutOfBoundsException.
            if (params.isEmpty()) {
                out[0] = ""
                return
            }
            val t = counterB + 13
            counterA = t % 128
            if (t % 2 != 0) {
                throw NullPointerException()
            }
            val bytes: ByteArray? = data?.toByteArray(charset(""))
            val cursor = CharCursor()
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            // When a table is present, each char goes through a one-argument helper into a new
            // array, and charTable itself stays unchanged.
            if (table != null) {
                val size = table.size
                val mapped = CharArray(size)
                for (k in 0 until size) {
                    val c = table[k]
                    val value: Char = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-960256294)
                        if (method == null) {
                            val classId = TextUtils.indexOf("", "", 0, 0) + 2165
                            val elapsedCpuTime = Process.getElapsedCpuTime()
                            val packedPosition = ExpandableListView.getPackedPositionForGroup(0)
                            val cls = ReflectionCache.resolveClass(
                                classId,
                                ((if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 43229).toChar(),
                                20 - (if (packedPosition < 0L) -1 else if (packedPosition == 0L) 0 else 1)
                            ) as Class<*>
                            val nameStart = (keyOffset - 4).toByte()
                            val nameSeed = keyBytes!![0]
                            val nameOut = arrayOfNulls<Any>(1)
                            buildName(nameStart.toShort(), nameSeed.toShort(), (nameSeed + 1).toByte().toShort(), nameOut)
                            method = cls.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            cache.put(-960256294, method)
                        }
                        (method as Method).invoke(null, c.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[k] = value
                }
                table = mapped
            }
            var chars = CharArray(length)
            // offset + length must lie inside the table, and a null table makes arraycopy throw.
            System.arraycopy(table, offset, chars, 0, length)
            // The per-position pass runs only when data is given, and each byte of data chooses
            // the helper used at that position.
            if (bytes != null) {
                val t2 = counterB + 33
                counterA = t2 % 128
                val decoded: CharArray
                var previous: Char
                if (t2 % 2 == 0) {
                    decoded = CharArray(length)
                    previous = '\u0000'
                    cursor.position = 0
                } else {
                    decoded = CharArray(length)
                    cursor.position = 0
                    previous = '\u0001'
                }
                while (true) {
                    val pos = cursor.position
                    if (pos >= length) {
                        chars = decoded
                        break
                    }
                    val t3 = counterA + 31
                    counterB = t3 % 128
                    // With an even counter sum a byte of 0 chooses the first helper, and with an
                    // odd sum a byte of 1 does; any other byte goes to the second helper.
                    if (if (t3 % 2 == 0) bytes[pos].toInt() == 0 else bytes[pos].toInt() == 1) {
                        val current = chars[pos]
                        val value: Char = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache.get(313208980)
                            if (method == null) {
                                val cls = ReflectionCache.resolveClass(
                                    472 - Color.alpha(0),
                                    (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                                    TextUtils.lastIndexOf("", '0') + 54
                                ) as Class<*>
                                val intType = Int::class.javaPrimitiveType
                                method = cls.getMethod("", intType, intType)
                                cache.put(313208980, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[pos] = value
                    } else {
                        val current = chars[pos]
                        val value: Char = try {
                            val cache = ReflectionCache.methodCache
                            var method = cache.get(-1102400338)
                            if (method == null) {
                                val classId = 1202 - AndroidCharacter.getMirror('0').code
                                val threadTime = SystemClock.currentThreadTimeMillis()
                                val cls = ReflectionCache.resolveClass(
                                    classId,
                                    ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 20921).toChar(),
                                    19 - (Process.myTid() shr 22)
                                ) as Class<*>
                                val nameStart = (keyOffset - 4).toByte()
                                val source = keyBytes
                                val nameSeed = source!![0]
                                val nameBase = source.size.toByte()
                                val nameOut = arrayOfNulls<Any>(1)
                                buildName(nameStart.toShort(), nameSeed.toShort(), nameBase.toShort(), nameOut)
                                val name = nameOut[0] as String
                                val intType = Int::class.javaPrimitiveType
                                method = cls.getMethod(name, intType, intType)
                                cache.put(-1102400338, method)
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decoded[pos] = value
                    }
                    // Each output char is fed into the next position, so every position depends on
                    // the one decoded before it.
                    previous = decoded[cursor.position]
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-1065176232)
                        if (method == null) {
                            val cls = ReflectionCache.resolveClass(
                                (ViewConfiguration.getWindowTouchSlop() shr 8) + 1908,
                                ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                                20 - TextUtils.getOffsetBefore("", 0)
                            ) as Class<*>
                            val nameStart = (keyOffset - 4).toByte()
                            val nameSeed = keyBytes!![0]
                            val nameOut = arrayOfNulls<Any>(1)
                            buildName(nameStart.toShort(), nameSeed.toShort(), (nameSeed + 2).toByte().toShort(), nameOut)
                            method = cls.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                            cache.put(-1065176232, method)
                        }
                        (method as Method).invoke(null, cursor, cursor)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Rotates left by rotation places: with length 5 and rotation 2, "abcde" becomes
            // "cdeab". A rotation larger than length gives a negative split and arraycopy throws.
            if (rotation > 0) {
                val t4 = counterB + 1
                counterA = t4 % 128
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            if (reverse) {
                val t5 = counterA + 45
                counterB = t5 % 128
                val reversed = CharArray(length)
                var k = 0
                while (true) {
                    cursor.position = k
                    k = cursor.position
                    if (k >= length) {
                        chars = reversed
                        break
                    }
                    // Mirrors the slice, so with length 4, position 0 takes chars[3] and position
                    // 3 takes chars[0].
                    reversed[k] = chars[length - k - 1]
                    k++
                }
            }
            if (shift > 0) {
                cursor.position = 0
                val t6 = counterA + 111
                counterB = t6 % 128
                while (true) {
                    var pos = cursor.position
                    if (pos >= length) {
                        break
                    }
                    // Subtracts params[2], the same value as shift, from every char code, and
                    // toChar wraps modulo 65536, so 'A' (65) shifted by 3 becomes '>' (62).
                    chars[pos] = (chars[pos].code - params[2]).toChar()
                    pos++
                    cursor.position = pos
                }
            }
            // The result of all the stages above is stored in out[0] as the method's only output.
            out[0] = String(chars)
        }
    }
}
