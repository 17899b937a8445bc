/*
 * Defines an abstract BLE scan driver that subclasses complete by supplying the availability
 * check, the scanning check and the finish hook. Starting a scan posts a runnable to the shared
 * TaskScheduler, but only while BLE is enabled, and stopping removes that runnable. The companion
 * obtains a logger reflectively once, when the class loads. It also holds the key and name data
 * that its decoding helpers read to build debug messages. getContext and reset share one static
 * dispatcher: the sum of its two integer arguments decides whether it returns the context or
 * restarts scanning.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.server

import android.bluetooth.BluetoothManager
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.connection.DeviceInfo
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher
import java.lang.reflect.Method

abstract class BleScanner2(
    private val scanHandler: TaskScheduler,
    private val context: Context,
    private val scanCallback: BleServerConfig,
    private val bleStateListener: DeviceInfo
) {
    /**
     * Whatever isBluetoothAvailable returns is thrown away, so this task only runs the subclass
     * check for its side effects.
     */
    private val scanTask: Runnable = Runnable { isBluetoothAvailable() }
    /**
     * The scheduler cancels this task on stop, but no code here ever posts it.
     */
    private val callbackTask: Runnable = Runnable { isScanning() }

    abstract fun isScanning(): Boolean

    abstract fun onScanFinished()

    abstract fun isBluetoothAvailable(): Boolean

    fun getScanHandler(): TaskScheduler {
        return scanHandler
    }

    /**
     * The two constants sum to 1, so invoke takes the loadContext branch and returns this
     * scanner's context.
     */
    fun getContext(): Context {
        return invoke(
            arrayOf(this),
            -309662126,
            309662127,
            System.identityHashCode(this)
        ) as Context
    }

    /**
     * The constants sum to 0, which is not 1, so invoke logs, unregisters and reschedules the
     * scan, then returns null.
     */
    fun reset() {
        invoke(
            arrayOf(this),
            -148615134,
            148615134,
            System.identityHashCode(this)
        )
    }

    fun getBleStateListener(): DeviceInfo {
        return bleStateListener
    }

    fun getScanCallback(): BleServerConfig {
        return scanCallback
    }

    fun stopScanning() {
        logger.debug(decrypt(intArrayOf(), 7).intern())
        unregisterCallbacks()
    }

    fun startScanning() {
        logger.debug(decrypt(intArrayOf(), 6).intern())
        scheduleScan()
    }

    /**
     * "bluetooth" is the system service name for BluetoothManager, and the cast keeps a null
     * result as null.
     */
    fun getBluetoothManager(): BluetoothManager? {
        return context.getSystemService("bluetooth") as BluetoothManager?
    }

    /**
     * Stop work goes through the same scheduler that scheduleScan posts to, so the runnable is
     * removed from the queue it was added to.
     */
    private fun unregisterCallbacks() {
        scanHandler.remove(scanTask)
        scanHandler.cancel(callbackTask)
    }

    private fun scheduleScan() {
        // When BLE is disabled, startScanning and reset both end up doing nothing here after any
        // earlier cleanup.
        if (!BleSupportHelper.isBleEnabled(context)) {
            return
        }
        // A zero delay queues scanTask to run on the scheduler's next turn instead of on the
        // caller's thread.
        scanHandler.postDelayed(scanTask, 0L)
    }

    companion object {
        private var methodNameData: ByteArray? = null
        private var keyData: IntArray? = null
        private val logger: Log4KeysLogger

        /**
         * The name and key data are set before anything can call decrypt or decodeName, since both
         * read these fields.
         */
        init {
            initNameData()
            initKeys()
            // The logger comes from a reflectively found static method that takes this class as
            // its argument, and the Method is cached under a fixed key.
            logger = unwrapping {
                cachedMethod(-697036319) {
                    (ReflectionCache.loadClass(752, '\u0000', 43) as Class<*>)
                        .getMethod("", Class::class.java)
                }.invoke(null, BleScanner2::class.java) as Log4KeysLogger
            }
        }

        internal fun initNameData() {
            methodNameData = byteArrayOf()
        }

        @JvmStatic
        fun initKeys() {
            keyData = intArrayOf()
        }

        /**
         * Selects the hidden body by the sum of [first] and [second]:
         * 1 returns the scanner's context, anything else restarts the scan.
         */
        @JvmStatic
        fun invoke(args: Array<Any?>, first: Int, second: Int, seed: Int): Any? {
            // These terms simplify so that the check below equals first + second, and seed falls
            // out of the result. For example, -309662126 and 309662127 give 1.
            val secondOnly = (second.inv() or first).inv()
            val neitherFirstNorSeed = (first or seed).inv()
            if (first * 659 + second * -657 +
                ((first.inv() or second).inv() or secondOnly or neitherFirstNorSeed) * -658 +
                secondOnly * 658 + (neitherFirstNorSeed or secondOnly) * 658 != 1
            ) {
                // Restart path: it logs, clears pending tasks and posts the scan again, in that
                // order, so at most the one new scanTask is left queued.
                val scanner = args[0] as BleScanner2
                logger.debug(decrypt(intArrayOf(), 8).intern())
                scanner.unregisterCallbacks()
                scanner.scheduleScan()
                return null
            }
            return loadContext(args)
        }

        private fun loadContext(args: Array<Any?>): Any {
            return (args[0] as BleScanner2).context
        }

        // Reflective failures surface with their underlying cause.
        private inline fun <T> unwrapping(block: () -> T): T {
            // A reflective call wraps a thrown exception in InvocationTargetException, so its
            // cause is rethrown instead, and any other Throwable is rethrown as is.
            try {
                return block()
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * Methods are memoized by integer key in a shared cache, and lookup runs only when that
         * key has no entry yet.
         */
        private fun cachedMethod(key: Int, lookup: () -> Method): Method {
            val cache = ReflectionCache.methodCache
            var method = cache[key]
            if (method == null) {
                method = lookup()
                cache[key] = method
            }
            return method as Method
        }

        /**
         * Each key is mapped through a reflectively loaded static int method into a new array of
         * the same length, and the input array is left unchanged.
         */
        private fun transformKeys(keys: IntArray): IntArray {
            val result = IntArray(keys.size)
            for (i in keys.indices) {
                result[i] = unwrapping {
                    cachedMethod(463610232) {
                        (ReflectionCache.loadClass(922, '\u0000', 17) as Class<*>)
                            .getMethod("", Int::class.javaPrimitiveType)
                    }.invoke(null, keys[i]) as Int
                }
            }
            return result
        }

        // Decodes an encrypted string of the given length, two chars per int.
        private fun decrypt(data: IntArray, length: Int): String {
            if (data.isEmpty()) {
                return ""
            }
            val state = BlockCipher()
            val block = CharArray(4)
            val out = CharArray(data.size * 2)
            var transformed = keyData
            if (transformed != null) {
                transformed = transformKeys(transformed)
            }
            // roundKeys is read at indices 0 through 17 below, so the transformed key data must
            // have at least 18 entries.
            val keyCount = transformed!!.size
            val roundKeys = IntArray(keyCount)
            var source = keyData
            if (source != null) {
                source = transformKeys(source)
            }
            System.arraycopy(source, 0, roundKeys, 0, keyCount)
            state.index = 0
            // Each pass packs two ints, data[index] and data[index + 1], into four 16-bit chars,
            // and the reflective call at the end moves state.index forward.
            while (state.index < data.size) {
                val index = state.index
                val first = data[index]
                block[0] = (first shr 16).toChar()
                block[1] = first.toChar()
                block[2] = (data[index + 1] shr 16).toChar()
                block[3] = data[index + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // swapKeys runs on roundKeys once before the rounds and again after the output
                // whitening, so it is applied twice for every block.
                BlockCipher.swapKeys(roundKeys)
                // This is a 16-round Feistel network: the left half is XORed with the round key
                // and mixed, the halves swap, and the reflective call works out the new right
                // half.
                for (round in 0 until 16) {
                    state.left = state.left xor roundKeys[round]
                    val mixed = BlockCipher.roundFunction(state.left)
                    val result = unwrapping {
                        cachedMethod(-1767166647) {
                            (ReflectionCache.loadClass(181, 18064.toChar(), 53) as Class<*>)
                                .getMethod(
                                    "",
                                    Any::class.java,
                                    Int::class.javaPrimitiveType,
                                    Any::class.java,
                                    Any::class.java
                                )
                        }.invoke(null, state, mixed, state, state) as Int
                    }
                    state.left = state.right
                    state.right = result
                }
                val left = state.left
                val right = state.right
                // After the rounds the halves are swapped back and whitened with keys 16 and 17.
                val newRight = left xor roundKeys[16]
                state.right = newRight
                val newLeft = right xor roundKeys[17]
                state.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                BlockCipher.swapKeys(roundKeys)
                val position = state.index
                out[position * 2] = block[0]
                out[position * 2 + 1] = block[1]
                out[position * 2 + 2] = block[2]
                out[position * 2 + 3] = block[3]
                // Advances the state to the next block.
                unwrapping {
                    cachedMethod(-1262417949) {
                        val owner = ReflectionCache.loadClass(1761, '\u0000', 19) as Class<*>
                        owner.getMethod(decodeName(0, 0, 0), Any::class.java, Any::class.java)
                    }.invoke(null, state, state)
                }
            }
            // out holds data.size * 2 chars, and length cuts it down to the real string length.
            // For example, 4 ints give 8 chars, and a length of 7 drops the last one.
            return String(out, 0, length)
        }

        /**
         * Builds a string of seed * 2 + 1 chars, where each char after the first adds the next
         * methodNameData byte to a running sum. For example, seed 0 gives one char from the
         * starting value alone, without reading any data.
         */
        private fun decodeName(seed: Byte, step: Int, offset: Int): String {
            val length = seed * 2 + 1
            val data = methodNameData
            var index = 4 - offset * 3
            var value = 117 - step * 2
            val out = ByteArray(length)
            var position = -1
            val last = length - 1
            // With no name data, the starting value is moved up by last and the read position by
            // one.
            if (data == null) {
                index++
                position = -1
                value = last + value
            }
            while (true) {
                position++
                out[position] = value.toByte()
                if (position == last) {
                    return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
                }
                val next = data!![index]
                index++
                value = next + value
            }
        }
    }
}
