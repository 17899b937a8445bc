/*
 * Runs Bluetooth scanning as an Android started service, optionally in the foreground. Each start
 * command first decides on foreground state from the intent and the remembered notification. It
 * then checks SDK initialization, BLE permission and BLE support, and only then starts a
 * BluetoothModeController on its own LooperExecutor. The process-wide `running` flag lets at most
 * one scan session start at a time; internalStopScanning and the onDestroy stop callback clear it.
 * Log and event text comes from companion helpers that rebuild strings from tables and keys,
 * calling helpers that are looked up reflectively once and kept in ReflectionCache.methodCache.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.LooperExecutor
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as PairCursor
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as TableCursor
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as WordCursor
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

abstract class ScanForegroundService : Service() {
    /**
     * Resolved lazily on first use, which is normally onCreate. internalStopScanning runs with no
     * instance, so it reads BleHandlerHolder.handler directly instead of this field.
     */
    private val crashTracker: ReaderCallback by lazy { BleHandlerHolder.handler }

    /**
     * Assigned only at the end of a successful start in onStartCommand. While it is null,
     * onDestroy has no controllers to stop and leaves `running` untouched.
     */
    private var bluetoothManager: BluetoothModeController? = null
    /**
     * Executor created for the scan session; onDestroy queues cancelAll on it once the controllers
     * have stopped.
     */
    private var workThread: LooperExecutor? = null
    /**
     * Remembered across start commands, so a later intent without a notification extra can put the
     * service back into the foreground. stopForegroundWithLog clears it.
     */
    private var notification: Notification? = null

    companion object {
        /**
         * XORed with table entries and keys in tableDecrypt. Only the low bits survive the later
         * toInt/toByte/toShort narrowing.
         */
        private const val TABLE_MASK = -0x231448eb11ffe92L
        /**
         * XORed with the two mix keys in teaDecrypt before they are narrowed to Char.
         */
        private const val TEA_MASK = 0x443eee5a59870eedL

        // Tables and keys used to decode the obfuscated string constants
        private val nameTable: ByteArray? = byteArrayOf()
        /**
         * stepKey goes to the first-character helper, lengthKey to the length helper and
         * arithmetic, and tableOffsetKey to the index helper and the start offset.
         */
        private val stepKey = -1918249646
        private val lengthKey = 1323303287
        private val tableOffsetKey = -1409714362
        /**
         * Read only in the short-table branches of tableDecrypt.
         */
        private val shortTable: ShortArray? = null
        private val byteTable: ByteArray? = byteArrayOf()
        /**
         * The first pair of keys updates the right half of each teaDecrypt block, and the second
         * pair updates the left half.
         */
        private val secondRoundKey = '\u6b50'
        private val secondMixKey = '\uc24a'
        private val firstMixKey = '\u9edd'
        private val firstRoundKey = '\uf217'

        /**
         * Shared by every instance and by internalStopScanning. It is set only by the
         * compareAndSet in onStartCommand and cleared in internalStopScanning and in the onDestroy
         * stop callback.
         */
        private val running = AtomicBoolean()
        /**
         * Resolved once, when the companion is initialized, through a reflective static method
         * that receives the Companion class. A failure in that call surfaces as its cause because
         * of unwrapped.
         */
        private val logger: Log4KeysLogger = unwrapped {
            cachedMethod(-697036319) {
                (ReflectionCache.loadClass(
                    751 - ExpandableListView.getPackedPositionChild(0L),
                    View.MeasureSpec.getSize(0).toChar(),
                    (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
            }.invoke(null, ScanForegroundService.Companion::class.java) as Log4KeysLogger
        }

        /**
         * Intent extra key for a Notification parcelable. When present, onStartCommand stores the
         * notification and enters the foreground with it.
         */
        @JvmField
        val FOREGROUND_NOTIFICATION: String = "foregroundNotification"

        /**
         * Intent extra key that is only tested for presence. When it is set and no notification
         * extra is given, the service leaves the foreground.
         */
        @JvmField
        val EXPLICIT_INTENT_KEY: String = "explicitIntent"
        /**
         * Both startForeground branches use this same id, so re-entering the foreground replaces
         * the notification instead of adding a second one.
         */
        private const val FOREGROUND_NOTIFICATION_ID = 432

        /**
         * Inputs to wordDecrypt and wordMethodName; wordNameTable[2] seeds the method-name
         * arguments there.
         */
        private val wordNameTable: ByteArray? = byteArrayOf()
        private val wordTable = charArrayOf()
        private val wordKey = -4315626209078550362L

        /**
         * Only the caller whose compareAndSet flips `running` from true to false goes on to stop
         * anything. Concurrent or repeated callers just log a warning, so the stop event is
         * reported once per session.
         */
        @JvmStatic
        fun internalStopScanning(context: Context) {
            if (!running.compareAndSet(true, false)) {
                logger.warn(
                    wordDecrypt(
                        TextUtils.indexOf("", "", 0, 0) + 20,
                        PointF.length(0.0f, 0.0f).compareTo(0.0f),
                        Color.argb(0, 0, 0, 0).toChar()
                    ).intern()
                )
                return
            }
            logger.debug(
                wordDecrypt(
                    13 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                    TextUtils.getOffsetAfter("", 0) + 20,
                    (50281 - TextUtils.lastIndexOf("", '0')).toChar()
                ).intern()
            )
            // Reports the stop through the handler's onError channel before the service is
            // stopped.
            BleHandlerHolder.handler.onError(
                wordDecrypt(
                    14 - Process.getElapsedCpuTime().compareTo(0L),
                    (ViewConfiguration.getTapTimeout() shr 16) + 33,
                    (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar()
                ).intern()
            )
            // stopService comes first, and the call that passes false to toggleComponent for
            // BleScanService follows it.
            context.stopService(Intent(context, BleScanService::class.java))
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
        }

        // Runs a reflective call and rethrows the underlying cause, if there is one.
        private inline fun <T> unwrapped(block: () -> T): T {
            // Method.invoke wraps exceptions thrown by the target in InvocationTargetException, so
            // rethrowing the cause gives callers the helper's own exception.
            try {
                return block()
            } catch (failure: Throwable) {
                throw failure.cause ?: failure
            }
        }

        // Resolves a reflective helper once and keeps it in the shared cache under the given key.
        private inline fun cachedMethod(key: Int, lookup: () -> Method): Method {
            // Entries are keyed only by the Int. Two call sites with the same key, such as
            // -64891814 in tableDecrypt, share whichever Method was looked up first, even though
            // their loadClass arguments differ.
            val cache = ReflectionCache.methodCache
            var method = cache.get(key)
            if (method == null) {
                method = lookup()
                cache.put(key, method)
            }
            return method as Method
        }

        /**
         * Gets a length from a reflective helper, gets the first character from another helper,
         * and then builds each further character from the previous one plus a masked table value.
         * The table is read backwards from a computed start index.
         */
        private fun tableDecrypt(step: Int, lengthSeed: Int, xorKey: Byte, shift: Short, offset: Int): String {
            // A null or empty byteTable gives an empty string before any helper is called.
            if (byteTable?.isEmpty() != false) return ""
            val cursor = TableCursor()
            val builder = StringBuilder()
            var length = unwrapped {
                cachedMethod(-64891814) {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getJumpTapTimeout() shr 16) + 2047,
                        (64427 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toChar(),
                        (ViewConfiguration.getTapTimeout() shr 16) + 19
                    ) as Class<*>
                    owner.getMethod(methodName(0, 0, 2), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                }.invoke(null, lengthSeed, lengthKey) as Int
            }
            // A helper result of -1 means the length is stored in the table and not derived from
            // lengthSeed.
            val fromTable = length == -1
            if (fromTable) {
                var bytes = byteTable
                if (bytes != null) {
                    // Each byte goes through a single-argument reflective helper. The resulting
                    // copy only decides whether the byte-table branch is taken.
                    val decoded = ByteArray(bytes.size)
                    for (index in bytes.indices) {
                        val value = bytes[index]
                        decoded[index] = unwrapped {
                            cachedMethod(-1635358463) {
                                val owner = ReflectionCache.loadClass(
                                    TextUtils.lastIndexOf("", '0', 0) + 1390,
                                    (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                    24 - TextUtils.getCapsMode("", 0, 0)
                                ) as Class<*>
                                owner.getMethod(methodName(0, 0, 1), Int::class.javaPrimitiveType)
                            }.invoke(null, value.toInt()) as Byte
                        }
                    }
                    bytes = decoded
                }
                if (bytes != null) {
                    val table = byteTable
                    val index = unwrapped {
                        cachedMethod(-64891814) {
                            val owner = ReflectionCache.loadClass(
                                2047 - (KeyEvent.getMaxKeyCode() shr 16),
                                (View.MeasureSpec.getSize(0) + 64427).toChar(),
                                20 - SystemClock.elapsedRealtime().compareTo(0L)
                            ) as Class<*>
                            owner.getMethod(
                                methodName(0, 0, 2),
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                        }.invoke(null, offset, tableOffsetKey) as Int
                    }
                    // The length byte is read from the original byteTable at the index the helper
                    // returns, masked and offset by lengthKey, then narrowed to a byte. The length
                    // therefore falls in -128..127, and anything up to 0 yields an empty string.
                    length = ((table!![index].toLong() xor TABLE_MASK).toInt().toByte() +
                            (lengthKey.toLong() xor TABLE_MASK).toInt()).toByte().toInt()
                } else {
                    length = ((shortTable!![offset + (tableOffsetKey.toLong() xor TABLE_MASK).toInt()].toLong()
                            xor TABLE_MASK).toInt().toShort() +
                            (lengthKey.toLong() xor TABLE_MASK).toInt()).toShort().toInt()
                }
            }
            if (length > 0) {
                // The start index accounts for the length and the masked tableOffsetKey. The
                // table-stored-length case starts one entry further on, because that entry held
                // the length.
                val start = offset + length - 2 + (tableOffsetKey.toLong() xor TABLE_MASK).toInt()
                cursor.position = start + if (fromTable) 1 else 0
                // The helper receives the cursor and the builder and must leave the first
                // character in cursor.current, because that character is appended from there.
                val result = unwrapped {
                    cachedMethod(466111261) {
                        val owner = ReflectionCache.loadClass(
                            View.combineMeasuredStates(0, 0) + 2535,
                            (-16766637 - Color.rgb(0, 0, 0)).toChar(),
                            19 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)
                        ) as Class<*>
                        owner.getMethod(
                            "",
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Any::class.java
                        )
                    }.invoke(null, cursor, step, stepKey, builder)
                }
                (result as StringBuilder).append(cursor.current)
                // Every later character is computed relative to `previous`, so it must be updated
                // after each append.
                cursor.previous = cursor.current
                var bytes = byteTable
                if (bytes != null) {
                    val decoded = ByteArray(bytes.size)
                    for (index in bytes.indices) {
                        decoded[index] = (bytes[index].toLong() xor TABLE_MASK).toInt().toByte()
                    }
                    bytes = decoded
                }
                val useBytes = bytes != null
                // The count starts at 1 because the first character is already appended; the loop
                // adds length - 1 more.
                cursor.count = 1
                while (cursor.count < length) {
                    if (useBytes) {
                        // Post-decrement walks the table backwards. For example, previous 'A' (65)
                        // and a value whose (value + shift) xor xorKey is 2 give 'C' (67).
                        val value = (byteTable!![cursor.position--].toLong() xor TABLE_MASK).toInt().toByte()
                        cursor.current =
                            (cursor.previous.code + ((value + shift).toByte().toInt() xor xorKey.toInt())).toChar()
                    } else {
                        val value = (shortTable!![cursor.position--].toLong() xor TABLE_MASK).toInt().toShort()
                        cursor.current =
                            (cursor.previous.code + ((value + shift).toShort().toInt() xor xorKey.toInt())).toChar()
                    }
                    builder.append(cursor.current)
                    cursor.previous = cursor.current
                    cursor.count++
                }
            }
            return builder.toString()
        }

        // Decodes pairs of characters in 16 rounds each.
        private fun teaDecrypt(encoded: String, length: Int): String {
            // An empty input returns "" before any helper is looked up.
            if (encoded.isEmpty()) return ""
            val input = encoded.toCharArray()
            val cursor = PairCursor()
            val output = CharArray(input.size)
            cursor.position = 0
            val block = CharArray(2)
            // The loop ends only because the helper invoked at the bottom with the cursor moves
            // cursor.position forward.
            while (cursor.position < input.size) {
                var index = cursor.position
                block[0] = input[index]
                index++
                block[1] = input[index]
                // The sum falls by 40503 each round: 58224 before round 1, 17721 before round 2,
                // and -589824 after all 16 rounds.
                var sum = 58224
                for (round in 0 until 16) {
                    val right = block[1]
                    val left = block[0]
                    // Mixes the left half with the running sum and with itself shifted left by 4
                    // plus the masked first mix key narrowed to a Char. The helper then combines
                    // this with the right half, the left half shifted right by 5, and
                    // firstRoundKey.
                    val mixedLeft = (left.code + sum) xor
                            ((left.code shl 4) + (firstMixKey.code.toLong() xor TEA_MASK).toInt().toChar().code)
                    block[1] = unwrapped {
                        cachedMethod(-327420348) {
                            val owner = ReflectionCache.loadClass(
                                (Process.myTid() shr 22) + 2126,
                                (1 - SystemClock.elapsedRealtimeNanos().compareTo(0L)).toChar(),
                                19 - Color.green(0)
                            ) as Class<*>
                            owner.getMethod(
                                methodName(0, 0, 0),
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                        }.invoke(null, right.code, mixedLeft, left.code ushr 5, firstRoundKey.code) as Char
                    }
                    // The left half is updated from the already updated right half, so swapping
                    // the two steps would change every output char.
                    val updatedRight = block[1]
                    val currentLeft = block[0]
                    val mixedRight = (updatedRight.code + sum) xor
                            ((updatedRight.code shl 4) + (secondMixKey.code.toLong() xor TEA_MASK).toInt().toChar().code)
                    block[0] = unwrapped {
                        cachedMethod(-327420348) {
                            val owner = ReflectionCache.loadClass(
                                2126 - Gravity.getAbsoluteGravity(0, 0),
                                (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19
                            ) as Class<*>
                            owner.getMethod(
                                methodName(0, 0, 0),
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType
                            )
                        }.invoke(
                            null,
                            currentLeft.code,
                            mixedRight,
                            updatedRight.code ushr 5,
                            secondRoundKey.code
                        ) as Char
                    }
                    sum -= 40503
                }
                val position = cursor.position
                // Each decoded pair is written back at the same positions it was read from.
                output[position] = block[0]
                output[position + 1] = block[1]
                unwrapped {
                    cachedMethod(-1488822954) {
                        val owner = ReflectionCache.loadClass(
                            1908 - ExpandableListView.getPackedPositionGroup(0L),
                            KeyEvent.normalizeMetaState(0).toChar(),
                            (Process.myTid() shr 22) + 20
                        ) as Class<*>
                        owner.getMethod(methodName(0, 0, 27), Any::class.java, Any::class.java)
                    }.invoke(null, cursor, cursor)
                }
            }
            // Only the first `length` chars are returned; a length larger than the input size
            // throws.
            return String(output, 0, length)
        }

        /**
         * Builds a string whose first char code is 122 - third * 2; each further char code adds
         * the next nameTable entry. With second = 0, length is 1, so the loop stores one value and
         * returns before reading the table. For example, third = 2 gives the single char code 118.
         */
        private fun methodName(first: Int, second: Int, third: Int): String {
            val length = 1 - second * 2
            val table = nameTable
            var value = 122 - third * 2
            var index = first * 3 + 4
            val bytes = ByteArray(length)
            var position = 0
            // Without a table, the start value becomes index + length. Any length above 1 then
            // fails at table!!.
            if (table == null) {
                value = index + length
                index++
            }
            while (true) {
                val next = position + 1
                bytes[position] = value.toByte()
                if (next == length) {
                    // Bytes are masked with 0xff, so each char code stays in 0..255.
                    return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                }
                val delta = table!![index]
                index++
                position = next
                value = delta + value
            }
        }

        /**
         * In the first pass, each char of wordTable from `offset` is expanded to a Long and
         * combined with its position, wordKey and `key`. The second pass narrows each Long to a
         * Char. An empty wordTable gives "" before wordNameTable is touched.
         */
        private fun wordDecrypt(length: Int, offset: Int, key: Char): String {
            if (wordTable.isEmpty()) return ""
            val cursor = WordCursor()
            val values = LongArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val index = cursor.index
                val encoded = wordTable[offset + index]
                val expanded = unwrapped {
                    cachedMethod(-1082056856) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1908,
                            ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            19 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>
                        // The method-name seed is wordNameTable[2] + 1 narrowed to a byte, used
                        // for all three wordMethodName arguments.
                        val seed = (wordNameTable!![2] + 1).toByte().toInt()
                        owner.getMethod(wordMethodName(seed, seed, seed), Int::class.javaPrimitiveType)
                    }.invoke(null, encoded.code) as Long
                }
                val position = cursor.index.toLong()
                values[index] = unwrapped {
                    cachedMethod(1116823229) {
                        val owner = ReflectionCache.loadClass(
                            TextUtils.indexOf("", "") + 472,
                            ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            Gravity.getAbsoluteGravity(0, 0) + 53
                        ) as Class<*>
                        owner.getMethod(
                            "",
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                    }.invoke(null, expanded, position, wordKey, key.code) as Long
                }
                // The cursor-advancing helper is what moves cursor.index; without it this loop
                // would not end.
                unwrapped {
                    cachedMethod(-1046026790) {
                        val owner = ReflectionCache.loadClass(
                            Color.rgb(0, 0, 0) + 16779243,
                            (59588 - View.resolveSizeAndState(0, 0, 0)).toChar(),
                            20 - KeyEvent.getDeadChar(0, 0)
                        ) as Class<*>
                        val base = wordNameTable!![2]
                        val negated = (-base).toByte()
                        owner.getMethod(
                            wordMethodName((base + 1).toByte().toInt(), negated.toInt(), (negated - 1).toByte().toInt()),
                            Any::class.java,
                            Any::class.java
                        )
                    }.invoke(null, cursor, cursor)
                }
            }
            val chars = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                val index = cursor.index
                // toInt().toChar() keeps only the low 16 bits of each Long.
                chars[index] = values[index].toInt().toChar()
                unwrapped {
                    cachedMethod(-1046026790) {
                        val owner = ReflectionCache.loadClass(
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 2027,
                            (ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 59588).toChar(),
                            20 - Color.green(0)
                        ) as Class<*>
                        val base = wordNameTable!![2]
                        val negated = (-base).toByte()
                        owner.getMethod(
                            wordMethodName((base + 1).toByte().toInt(), negated.toInt(), (negated - 1).toByte().toInt()),
                            Any::class.java,
                            Any::class.java
                        )
                    }.invoke(null, cursor, cursor)
                }
            }
            return String(chars)
        }

        /**
         * Same scheme as methodName, with length third * 4 + 1 and a starting code of second * 3 +
         * 107. For example, third = 0 gives a single char and no table read.
         */
        private fun wordMethodName(first: Int, second: Int, third: Int): String {
            val table = wordNameTable
            val length = third * 4 + 1
            var value = second * 3 + 107
            var index = first * 3 + 4
            val bytes = ByteArray(length)
            var position = 0
            if (table == null) {
                value = index + value
                index++
            }
            while (true) {
                val next = position + 1
                bytes[position] = value.toByte()
                if (next == length) {
                    return String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                }
                val delta = table!![index]
                index++
                position = next
                value += delta
            }
        }
    }

    /**
     * Only delegates to super, with visibility widened to public.
     */
    public override fun attachBaseContext(context: Context?) {
        super.attachBaseContext(context)
    }

    /**
     * Open so that subclasses can supply another controller. The controller is returned
     * uninitialized, and onStartCommand calls initialize and applyBluetoothMode.
     */
    internal open fun createBluetoothManager(
        configuration: ScanConfiguration,
        executor: LooperExecutor
    ): BluetoothModeController {
        val applicationContext = applicationContext
        val mobileKeysApi = getMobileKeysApi()
        val bluetoothManager = BluetoothModeController(
            applicationContext, configuration,
            executor, mobileKeysApi
        )
        return bluetoothManager
    }

    /**
     * Open hooks over the MobileKeysApi singleton that subclasses can replace.
     */
    open fun getMobileKeysApi(): MobileKeys {
        return MobileKeysApi.getInstance().mobileKeys
    }

    open fun getReaderConnectionController(): ReaderConnectionController {
        return MobileKeysApi.getInstance().readerConnectionController
    }

    /**
     * Re-read on every call, so the permission check and the controller setup in onStartCommand
     * each fetch the configuration separately.
     */
    open fun getScanConfiguration(): ScanConfiguration {
        return getReaderConnectionController().scanConfiguration
    }

    /**
     * The service cannot be bound; it logs an error and returns null, so only started use works.
     */
    override fun onBind(intent: Intent): IBinder? {
        logger.error(
            tableDecrypt(
                View.resolveSizeAndState(0, 0, 0) + 1018571782,
                (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 12,
                (-30 - AndroidCharacter.getMirror('0').code).toByte(),
                (1 - SystemClock.uptimeMillis().compareTo(0L)).toShort(),
                451316354 - TypedValue.complexToFloat(0).compareTo(0.0f)
            ).intern()
        )
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // This is typically the first access to crashTracker, which triggers its lazy lookup.
        ReaderCallback.Dispatcher.dispatchIntent(crashTracker,
            tableDecrypt(
                ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 1018571827,
                ((Process.getThreadPriority(0) + 20) shr 6) - 17,
                (AudioTrack.getMaxVolume().compareTo(0.0f) + 9).toByte(),
                (-1 - TextUtils.lastIndexOf("", '0', 0)).toShort(),
                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 451316184
            ).intern()
        )
        logger.info(teaDecrypt("", SystemClock.elapsedRealtime().compareTo(0L) + 14).intern())
    }

    /**
     * Stops only what a successful start created. The callback clears `running` and queues
     * executor.cancelAll through executor.post, not by calling it directly.
     */
    override fun onDestroy() {
        super.onDestroy()
        logger.info(teaDecrypt("", View.resolveSize(0, 0) + 28).intern())
        val manager = bluetoothManager
        if (manager != null) {
            BluetoothModeController.stopControllers(manager, analyticsEvent = {
                val executor = workThread
                if (executor != null) {
                    executor.post { executor.cancelAll() }
                }
                running.set(false)
            })
        }
    }

    /**
     * Two phases run on every call: foreground handling from the intent, then the scan-start
     * checks. The foreground phase never returns early, so the scan checks run for every intent,
     * including null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.info(teaDecrypt("", 37 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).intern(), intent)

        crashTracker.onIntentReceived(
            tableDecrypt(
                TextUtils.indexOf("", '0') + 1018571828,
                -19 - KeyEvent.getModifierMetaStateMask().toByte(),
                (-44 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f)).toByte(),
                (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toShort(),
                TextUtils.indexOf("", "") + 451316191
            ).intern(),
            intent
        )
        if (intent != null) {
            // A notification extra takes precedence over EXPLICIT_INTENT_KEY and over any
            // remembered notification.
            val n = intent.getParcelableExtra<Notification>(FOREGROUND_NOTIFICATION)
            if (n != null) {
                logger.debug(
                    teaDecrypt("", TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 30).intern()
                )
                notification = n
                crashTracker.onIntentReceived(
                    teaDecrypt("", (ViewConfiguration.getWindowTouchSlop() shr 8) + 30).intern(),
                    intent
                )
                startAsForeground(n)
            } else {
                // Only the presence of the extra matters; its value is never read.
                val hasExplicitIntent = intent.hasExtra(EXPLICIT_INTENT_KEY)
                if (hasExplicitIntent) {
                    if (notification != null) {
                        logger.debug(
                            tableDecrypt(
                                TextUtils.indexOf("", '0') + 1018571800,
                                Drawable.resolveOpacity(0, 0) + 7,
                                ((ViewConfiguration.getLongPressTimeout() shr 16) - 109).toByte(),
                                (Color.rgb(0, 0, 0) + 16777216).toShort(),
                                451316198 - SystemClock.elapsedRealtimeNanos().compareTo(0L)
                            ).intern()
                        )
                    }
                    stopForegroundWithLog(
                        tableDecrypt(
                            1018571799 - (ViewConfiguration.getLongPressTimeout() shr 16),
                            Process.getGidForName("") - 17,
                            (ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L) - 100).toByte(),
                            (Color.rgb(0, 0, 0) + 16777216).toShort(),
                            Color.blue(0) + 451316228
                        ).intern(),
                        intent
                    )
                } else if (notification != null) {
                    logger.debug(teaDecrypt("", Color.red(0) + 29).intern())
                    crashTracker.onIntentReceived(
                        tableDecrypt(
                            1018571799 - TypedValue.complexToFloat(0).compareTo(0.0f),
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 5,
                            (92 - View.combineMeasuredStates(0, 0)).toByte(),
                            (ViewConfiguration.getTapTimeout() shr 16).toShort(),
                            451316235 - SystemClock.elapsedRealtimeNanos().compareTo(0L)
                        ).intern(),
                        intent
                    )
                    startAsForeground(notification!!)
                } else {
                    // With no notification extra, no explicit-intent extra and nothing remembered,
                    // the service leaves the foreground.
                    stopForegroundWithLog(
                        teaDecrypt("", ExpandableListView.getPackedPositionForGroup(0).compareTo(0L) + 31).intern(),
                        intent
                    )
                }
            }
        } else {
            // A null intent also leaves the foreground.
            stopForegroundWithLog(
                tableDecrypt(
                    TextUtils.getTrimmedLength("") + 1018571799,
                    2 - (KeyEvent.getMaxKeyCode() shr 16),
                    (ExpandableListView.getPackedPositionType(0L) + 105).toByte(),
                    (Process.getGidForName("") + 1).toShort(),
                    TextUtils.getOffsetBefore("", 0) + 451316263
                ).intern(),
                intent
            )
        }
        // Go into scan mode: the running flag is taken only once every check has passed
        when {
            // The checks run in order: initialization, then permission for the configured
            // Bluetooth mode, then BLE support. The first failure stops the service without
            // touching `running`.
            !MobileKeysApi.getInstance().isInitialized -> {
                logger.warn(teaDecrypt("", 91 - TextUtils.indexOf("", '0', 0)).intern())
                crashTracker.onIntentReceived(
                    tableDecrypt(
                        SystemClock.currentThreadTimeMillis().compareTo(-1L) + 1018571793,
                        -13 - TextUtils.lastIndexOf("", '0', 0),
                        ((ViewConfiguration.getKeyRepeatTimeout() shr 16) - 26).toByte(),
                        Color.alpha(0).toShort(),
                        PointF.length(0.0f, 0.0f).compareTo(0.0f) + 451316289
                    ).intern(),
                    intent
                )
                stopSelf()
            }

            !BleSupportHelper.hasBlePermission(this, getScanConfiguration().bluetoothMode()) -> {
                logger.warn(teaDecrypt("", 52 - Color.red(0)).intern())
                crashTracker.onIntentReceived(
                    teaDecrypt("", (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 17).intern(),
                    intent
                )
                stopSelf()
            }

            !BleSupportHelper.supportsBle(this) -> {
                logger.warn(
                    tableDecrypt(
                        1018571794 - TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f),
                        21 - (ViewConfiguration.getTapTimeout() shr 16),
                        (-72 - View.MeasureSpec.makeMeasureSpec(0, 0)).toByte(),
                        (Process.myPid() shr 22).toShort(),
                        TypedValue.complexToFloat(0).compareTo(0.0f) + 451316301
                    ).intern()
                )
                crashTracker.onIntentReceived(
                    teaDecrypt("", SystemClock.elapsedRealtimeNanos().compareTo(0L) + 13).intern(),
                    intent
                )
                stopSelf()
            }

            // Succeeds only when no session is running in the process. A repeated start command
            // therefore falls through without creating a second controller or executor.
            running.compareAndSet(false, true) -> {
                crashTracker.onIntentReceived(
                    teaDecrypt("", TextUtils.indexOf("", "") + 10).intern(),
                    intent
                )
                val threadName = "BleScanService"
                val executor = LooperExecutor.create(threadName) as LooperExecutor
                workThread = executor
                // The controller is initialized and given the configured mode before being stored,
                // so onDestroy only sees a controller once both calls have returned.
                val controller = createBluetoothManager(getScanConfiguration(), executor)
                controller.initialize()
                val mode: BluetoothMode = getScanConfiguration().bluetoothMode()
                controller.applyBluetoothMode(mode, true)
                bluetoothManager = controller
            }
        }

        crashTracker.onIntentReceived(
            teaDecrypt("", 12 - ExpandableListView.getPackedPositionGroup(0L)).intern(),
            intent
        )
        // The system redelivers the last intent after killing the service, so the notification
        // extra comes back with it.
        return START_REDELIVER_INTENT
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the notification, and clearing the field stops a later
     * plain intent from re-entering the foreground.
     */
    private fun stopForegroundWithLog(message: String, intent: Intent?) {
        logger.debug(message)
        crashTracker.onIntentReceived(message, intent)
        this.stopForeground(STOP_FOREGROUND_REMOVE)
        notification = null
    }

    /**
     * From API 34 the service passes FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE to the
     * three-argument startForeground; older versions use the two-argument form.
     */
    private fun startAsForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(
                FOREGROUND_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Exposes the notification that a plain intent will reuse; setNotification presets or clears
     * it.
     */
    fun getNotification(): Notification? = notification

    fun setNotification(notification: Notification?) {
        this.notification = notification
    }

}
