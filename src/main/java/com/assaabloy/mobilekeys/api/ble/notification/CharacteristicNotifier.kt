/*
 * Sends characteristic notifications from a GATT server session and logs the status each send
 * returns. The constructor gets its logger from a static method found by reflection and kept in a
 * shared method cache. Each send decodes the text of its log message through decodeString, which
 * in turn calls buildName and other reflectively resolved methods. The companion object holds
 * static decode state: table, seed, key and counters. The table and seed are set when the
 * companion initializes, so they are ready before any decode runs.
 */
package com.assaabloy.mobilekeys.api.ble.notification

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.content.Context
import android.graphics.Color
import android.text.AndroidCharacter
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.connection.DeviceInfo
import com.assaabloy.mobilekeys.api.ble.gatt.server.BleServerConfig
import com.assaabloy.mobilekeys.api.ble.gatt.server2.GattServerSession
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as StringDecoder
import java.lang.reflect.Method

class CharacteristicNotifier(dispatcher: TaskScheduler, context: Context, config: BleServerConfig, deviceInfo: DeviceInfo) : GattServerSession(dispatcher, context, config, deviceInfo) {
    /**
     * Assigned once in init. Any failure there propagates out of the constructor, so an instance
     * never exists without a logger.
     */
    private val logger: Log4KeysLogger

    init {
        // The logger is obtained through a reflectively resolved factory method
        logger = try {
            val cache = ReflectionCache.methodCache
            // Methods are cached under fixed integer keys, so the lookup runs once per process and
            // later instances reuse it.
            var method = cache[-697036319]
            if (method == null) {
                // The entry is stored only after getMethod succeeds, so a failed lookup is retried
                // on the next construction.
                method = (ReflectionCache.resolveClass((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 752, Color.red(0).toChar(), 43 - KeyEvent.getDeadChar(0, 0)) as Class<*>)
                    .getMethod("", Class::class.java)
                cache[-697036319] = method
            }
            (method as Method).invoke(null, CharacteristicNotifier::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflective calls wrap exceptions thrown inside the target, so the cause is rethrown;
            // if there is no cause, the throwable itself is rethrown.
            throw e.cause ?: e
        }
    }

    /**
     * Uses the int-returning overload with confirm set to false, which sends a notification rather
     * than an indication. Success is reported only when the status is 0, which is
     * BluetoothStatusCodes.SUCCESS.
     */
    final override fun notifyCharacteristic(server: BluetoothGattServer, device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, bArr: ByteArray): Boolean {
        val status = server.notifyCharacteristicChanged(device, characteristic, false, bArr)
        val out = arrayOfNulls<Any>(1)
        // The decoded text is written into out[0], which is read on the next line.
        decodeString("", ViewConfiguration.getTapTimeout() shr 16, out)
        logger.debug((out[0] as String).intern(), Integer.valueOf(status))
        if (status != 0) {
            // The counters are kept in the range 0..127 by taking them modulo 128.
            val next = resultCounter + 117
            resultStep = next % 128
            if (next % 2 != 0) {
                return false
            }
            val unused = 9 / 0
            return false
        }
        // On the success path, resultCounter is derived from resultStep. Neither counter affects
        // the returned value.
        val next = resultStep + 95
        resultCounter = next % 128
        return true
    }

    companion object {
        private var decodeTable: ByteArray? = null
        private var decodeSeed = 0

        /**
         * Companion initializers run in textual order. This block runs after the two fields above
         * get their defaults, so the values it writes are kept, and it runs before the fields
         * below are initialized.
         */
        init {
            initDecodeTable()
        }

        private var decodeStateOut = 0
        private var decodeStateIn = 1
        private var resultCounter = 0
        private var resultStep = 1
        private var decodeKey = 4436455095797222405L

        @JvmStatic
        fun initDecodeTable() {
            decodeTable = byteArrayOf()
            decodeSeed = 30
        }

        // Builds a name from the decode table; the result is stored in out[0]
        private fun buildName(count: Short, tableOffset: Short, seed: Int, out: Array<Any?>) {
            // With count 0, as in both calls here, length is 1 and last is 0. The loop then stores
            // one byte and returns before it reads the table.
            val length = 1 - count * 2
            var value = seed * 54 + 65
            // Each unit of tableOffset skips four table bytes, and there is one more byte of
            // offset.
            var tableIndex = tableOffset * 4 + 4
            val table = decodeTable
            val bytes = ByteArray(length)
            val last = length - 1
            var i = 0
            // When no table is present, the start index and the first value are shifted.
            if (table == null) {
                tableIndex++
                value = last + value
            }
            while (true) {
                bytes[i] = value.toByte()
                if (i == last) {
                    // ISO_8859_1 maps each byte to exactly one char, so the string length equals
                    // length.
                    out[0] = String(bytes, 0, bytes.size, Charsets.ISO_8859_1)
                    return
                }
                i++
                val b = table!![tableIndex]
                tableIndex++
                value = b + value
            }
        }

        // Decodes a protected string; the result is stored in out[0]
        private fun decodeString(encoded: String?, seed: Int, out: Array<Any?>) {
            // Null or empty input returns at once with an empty result and leaves the counters
            // untouched.
            if (encoded.isNullOrEmpty()) {
                out[0] = ""
                return
            }
            val start = decodeStateIn
            val first = start + 85
            decodeStateOut = first % 128
            val chars: CharArray? = if (encoded != null) {
                val second = start + 1
                decodeStateOut = second % 128
                val result = encoded.toCharArray()
                val third = decodeStateIn + 105
                decodeStateOut = third % 128
                result
            } else {
                null
            }
            val decoder = StringDecoder()
            // The first four chars of decoded serve as a repeating key. The payload starts at
            // index 4.
            val decoded = StringDecoder.decode(decodeKey xor -0x12537E61C01FE027L, chars, seed)
            decoder.index = 4
            while (true) {
                val index = decoder.index
                if (index >= decoded.size) {
                    break
                }
                val step = decodeStateIn + 125
                decodeStateOut = step % 128
                // offset is the position within the output. For example, at index 6 the offset is
                // 2, and the char is mixed with decoded[2].
                val offset = index - 4
                decoder.offset = offset
                val mixed = (decoded[index].code xor decoded[index % 4].code).toLong()
                val position = offset.toLong()
                val key = decodeKey
                val cache = ReflectionCache.methodCache
                val decodedChar = try {
                    var method = cache[-1549887684]
                    if (method == null) {
                        val decoderClass = ReflectionCache.resolveClass((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1597,
                            (30822 - AndroidCharacter.getMirror('0').code).toChar(),
                            19 - View.MeasureSpec.getMode(0)) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(0, 0, 1, nameOut)
                        // The target method takes three primitive longs: the mixed char, its
                        // position and the key.
                        method = decoderClass.getMethod(nameOut[0] as String, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)
                        cache[-1549887684] = method
                    }
                    (method as Method).invoke(null, mixed, position, key) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Each decoded char overwrites its source in place, so later positions see only
                // the prefix as key material.
                decoded[index] = decodedChar
                // Nothing else in the loop changes decoder.index after it is set to 4. The loop
                // therefore ends only if this call moves the index forward.
                try {
                    var method = cache[-1186416078]
                    if (method == null) {
                        val classId = 1597 - View.MeasureSpec.makeMeasureSpec(0, 0)
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        // The timeout is reduced to its sign (-1, 0 or 1) before it feeds the
                        // class lookup.
                        val timeoutSign = if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1
                        val advancerClass = ReflectionCache.resolveClass(classId,
                            (timeoutSign + 30773).toChar(),
                            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 19) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(0, 0, 0, nameOut)
                        method = advancerClass.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[-1186416078] = method
                    }
                    (method as Method).invoke(null, decoder, decoder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The four-char key prefix is dropped from the returned text.
            out[0] = String(decoded, 4, decoded.size - 4)
        }
    }
}
