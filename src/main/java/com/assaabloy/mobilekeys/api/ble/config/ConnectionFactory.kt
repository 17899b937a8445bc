/*
 * Logs how long each reader intent exchange takes and passes that timing on to a statistics
 * recorder. onIntentBroadcast stamps an outgoing Intent with the current epoch time and a
 * formatted clock string, and also keeps both in instance fields. onIntentReceived reads those
 * extras back from the returned Intent, while onError uses the stored fields instead, so a
 * broadcast is expected to come before the other two callbacks. Every path ends in logEvent, which
 * turns the elapsed milliseconds into a PairingInfo, writes it through a reflectively obtained
 * logger, and hands it to the statistics recorder when the API is initialized and exposes one. The
 * companion holds a string decoder that builds text from encoded character and byte tables through
 * cached reflective calls.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.StatisticsProvider
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeIndex

import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date

class BleEventLogger : ReaderCallback {

    // The logger factory is looked up reflectively and cached
    private val logger: Log4KeysLogger = try {
        // The cache is keyed by an Int, so the lookup and resolve steps below run only the first
        // time; later instances reuse the stored Method.
        val cache = ReflectionCache.cache
        var method = cache[-697036319]
        if (method == null) {
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            method = (ReflectionCache.resolveClass(
                752 - (ViewConfiguration.getScrollBarSize() shr 8),
                (1 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)).toChar(),
                ExpandableListView.getPackedPositionGroup(0L) + 43
            ) as Class<*>).getMethod("", Class::class.java)
            cache[-697036319] = method
        }
        (method as Method).invoke(null, BleEventLogger::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Method.invoke wraps any exception from the target in InvocationTargetException, so its
        // cause is rethrown and callers see the underlying failure; when there is no cause, the
        // original throwable is rethrown.
        throw e.cause ?: e
    }
    /**
     * Extra names under which onIntentBroadcast writes the send time and its formatted label, and
     * under which onIntentReceived reads them back.
     */
    private val timeExtraKey = "bleEventTime"
    private val dataExtraKey = "bleEventData"
    /**
     * Last broadcast values, shared with onError and with the fallback paths of onIntentReceived;
     * until the first broadcast they stay empty and 0, so a duration measured from them equals the
     * whole current epoch time in milliseconds.
     */
    private var timestamp = ""
    private var startTime: Long = 0

    /**
     * Duration is measured against the wall clock, so startTime must be an epoch-millisecond
     * value: start 1000 and now 1250 give 250. The same PairingInfo object is both logged and
     * recorded.
     */
    private fun logEvent(startTime: Long, keyId: String, action: String) {
        val duration = System.currentTimeMillis() - startTime
        val pairingInfo = PairingInfo(action, keyId, duration)
        // The log line is the interned prefix followed by the PairingInfo's string form.
        logger.info(intern(true, null) + pairingInfo)
        val mobileKeysApi = MobileKeysApi.getInstance()
        // Statistics are recorded only when the API is initialized, its MobileKeys is a
        // StatisticsProvider, and that provider returns a non-null recorder; otherwise the event
        // is only logged.
        if (mobileKeysApi.isInitialized()) {
            val counter = guardCounterA + 67
            guardCounterB = counter % 128
            val mobileKeys: MobileKeys? = mobileKeysApi.getMobileKeys()
            var statisticsProvider: StatisticsProvider? = null
            if (mobileKeys is StatisticsProvider) {
                val castCounter = guardCounterB + 49
                guardCounterA = castCounter % 128
                if (castCounter % 2 != 0) {
                    throw NullPointerException()
                }
                statisticsProvider = mobileKeys
            }
            if (statisticsProvider != null) {
                val recorder: StatisticsRecorder? = statisticsProvider.getStatisticsRecorder()
                if (recorder != null) {
                    val recordCounter = guardCounterB + 113
                    guardCounterA = recordCounter % 128
                    recorder.record(pairingInfo)
                    if (recordCounter % 2 != 0) {
                        throw ArithmeticException("/ by zero")
                    }
                }
            }
        }
    }

    /**
     * No Intent is available here, so the start time and label come from the most recent
     * onIntentBroadcast on this instance.
     */
    override fun onError(keyId: String) {
        val counter = guardCounterB + 19
        guardCounterA = counter % 128
        logEvent(startTime, keyId, timestamp)
        val endCounter = guardCounterB + 53
        guardCounterA = endCounter % 128
    }

    /**
     * Handles three cases: with a data extra, the Intent's own time and label are used; with an
     * Intent but no data extra, the Intent's time extra (default 0) is paired with the stored
     * label; with a null Intent, both stored fields are used.
     */
    override fun onIntentReceived(keyId: String, intent: Intent?) {
        var handled: Unit? = null
        if (intent != null) {
            val counter = guardCounterB + 109
            guardCounterA = counter % 128
            if (counter % 2 != 0) {
                intent.getStringExtra(dataExtraKey)
                throw NullPointerException()
            }
            // A non-null data extra means the Intent was stamped by onIntentBroadcast, so its time
            // extra is the matching start time.
            val stringExtra: String? = intent.getStringExtra(dataExtraKey)
            if (stringExtra != null) {
                val extraCounter = guardCounterA + 97
                guardCounterB = extraCounter % 128
                val sentTime = if (extraCounter % 2 != 0) {
                    intent.getLongExtra(timeExtraKey, 0L)
                } else {
                    intent.getLongExtra(timeExtraKey, 1L)
                }
                logEvent(sentTime, keyId, stringExtra)
                handled = Unit
            }
            // Reached only when the data extra is missing, so the stored label stands in for it.
            if (handled == null) {
                val fallbackCounter = guardCounterA + 125
                guardCounterB = fallbackCounter % 128
                logEvent(intent.getLongExtra(timeExtraKey, 0L), keyId, timestamp)
            }
            // Any non-null Intent counts as handled here, so the final branch below runs only for
            // a null Intent.
            handled = Unit
        } else {
            val counter = guardCounterB + 93
            guardCounterA = counter % 128
        }
        if (handled == null) {
            logEvent(startTime, keyId, timestamp)
        }
    }

    /**
     * The same millisecond value is stored, written to the Intent and logged, so a later
     * onIntentReceived measures from the identical start. The label uses the default locale and a
     * new formatter on each call.
     */
    override fun onIntentBroadcast(keyId: String, intent: Intent) {
        startTime = System.currentTimeMillis()
        intent.putExtra(timeExtraKey, startTime)
        timestamp = SimpleDateFormat("HH:mm:ss.SSS").format(Date())
        intent.putExtra(dataExtraKey, timestamp)
        logEvent(startTime, keyId, timestamp)
        val counter = guardCounterB + 21
        guardCounterA = counter % 128
        if (counter % 2 != 0) {
            throw NullPointerException()
        }
    }

    companion object {
        /**
         * Source table for decode; intern returns early while it holds no characters.
         */
        private var encodedChars: CharArray? = "".toCharArray()
        private var encodedBytes: ByteArray? = null

        private var encodedLimit: Int = 0

        /**
         * Shared counters, each update reduced modulo 128 so values stay in 0..127.
         */
        private var stateCounterA=0
        private var stateCounterB=1
        private var guardCounterA=0
        private var guardCounterB=1

        /**
         * Runs after the field initializers above, so initConstants overwrites encodedBytes and
         * encodedLimit before the companion is used.
         */
        init {initConstants()}

        /**
         * When encodedChars holds no characters, decode is skipped and an empty string is
         * returned. Otherwise decode fills the one-element output slot, and the result is interned
         * so equal strings share one instance.
         */
        private fun intern(decodeFunction: Boolean, startValue: String?): String {
            val output = arrayOfNulls<Any>(1)
            if (encodedChars!!.isEmpty()) return ""
            decode(decodeFunction, intArrayOf(), startValue, output)
            return (output[0] as String).intern()
        }

        /**
         * Builds a string in fixed stages: map every table character through a reflective
         * one-argument call, cut the slice [start, start+length), optionally chain each character
         * with the previous one, rotate, optionally reverse, then subtract shift. Parameters are
         * read as start, length, shift and repeat.
         */
        private
        fun decode(decodeFunction: Boolean, parameters: IntArray, startValue: String?, output: Array<Any?>
        ) {
            val initialValue = startValue?.toByteArray(charset(""))
            val decodeIndex = DecodeIndex()
            val start = parameters[0]
            val length = parameters[1]
            val shift = parameters[2]
            val repeat = parameters[3]
            // Each table character is replaced by the result of the cached one-Int method, and the
            // result goes to the same index of a new array, so encodedChars itself is not changed.
            var chars = encodedChars
            if (chars != null) {
                val counter = stateCounterB + 107
                stateCounterA = counter % 128
                val charLength = chars.size
                val replacementChars = CharArray(charLength)
                var i = 0
                while (i < charLength) {
                    val loopCounter = stateCounterB + 97
                    stateCounterA = loopCounter % 128
                    if (loopCounter % 2 != 0) {
                        val charValue = try {
                            val cache = ReflectionCache.cache
                            var method = cache[-960256294]
                            if (method == null) {
                                val decoderClass = ReflectionCache.resolveClass(
                                    2165 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
                                    (android.os.Process.getGidForName("") + 43231).toChar(),
                                    ExpandableListView.getPackedPositionType(0L) + 20
                                ) as Class<*>
                                // The method name is not stored as text; decodeName rebuilds it
                                // from encodedBytes, starting at an offset derived from the
                                // table's first byte.
                                val keyByte = (encodedBytes!![0] - 1).toByte()
                                val lengthByte = (keyByte + 3).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(keyByte.toInt(), lengthByte, (lengthByte - 3).toByte().toInt(), name)
                                method = decoderClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-960256294] = method
                            }
                            (method as Method).invoke(null, chars[i].code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        replacementChars[i] = charValue
                        i += 0
                    } else {
                        val charValue = try {
                            val cache = ReflectionCache.cache
                            var method = cache[-960256294]
                            if (method == null) {
                                val decoderClass = ReflectionCache.resolveClass(
                                    KeyEvent.normalizeMetaState(0) + 2165,
                                    (TextUtils.indexOf("", "", 0, 0) + 43230).toChar(),
                                    Drawable.resolveOpacity(0, 0) + 20
                                ) as Class<*>
                                val keyByte = (encodedBytes!![0] - 1).toByte()
                                val lengthByte = (keyByte + 3).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(keyByte.toInt(), lengthByte, (lengthByte - 3).toByte().toInt(), name)
                                method = decoderClass.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                                cache[-960256294] = method
                            }
                            (method as Method).invoke(null, chars[i].code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        replacementChars[i] = charValue
                        i++
                    }
                }
                chars = replacementChars
            }
            // Takes length characters starting at start; a slice that runs past the table makes
            // arraycopy throw IndexOutOfBoundsException.
            var decodedChars = CharArray(length)
            System.arraycopy(/* src = */ chars, /* srcPos = */ start, /* dest = */
                decodedChars, /* destPos = */
                0, /* length = */
                length
            )
            // Chaining runs only when startValue is given; each byte of it picks one of two
            // two-argument functions for the character at the same position.
            if (initialValue != null) {
                val replacementChars =
                    CharArray(length)
                decodeIndex.index = 0
                val counter = stateCounterA + 19
                stateCounterB = counter % 128
                var previous = '\u0000'
                while (true) {
                    val position = decodeIndex.index
                    if (position >= length) {
                        decodedChars = replacementChars
                        break
                    }
                    // Each character is combined with the previously decoded one
                    if (initialValue[position] == (1).toByte()) {
                        val charValue = try {
                            val cache = ReflectionCache.cache
                            var method = cache[313208980]
                            if (method == null) {
                                val decoderClass = ReflectionCache.resolveClass(
                                    (ViewConfiguration.getEdgeSlop() shr 16) + 472,
                                    (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                    53 - (ViewConfiguration.getTouchSlop() shr 8)
                                ) as Class<*>
                                // This variant looks up its method by a fixed name rather than
                                // through decodeName.
                                method = decoderClass.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[313208980] = method
                            }
                            (method as Method).invoke(null, decodedChars[position].code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        replacementChars[position] = charValue
                    } else {
                        val charValue = try {
                            val cache = ReflectionCache.cache
                            var method = cache[-1102400338]
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                val decoderClass = ReflectionCache.resolveClass(
                                    (ViewConfiguration.getTouchSlop() shr 8) + 1154,
                                    (20922 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toChar(),
                                    20 - (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1)
                                ) as Class<*>
                                // This variant passes the same value as both the byte and the
                                // length to decodeName, unlike the other lookups, which offset
                                // them.
                                val keyByte = (encodedBytes!![0] - 1).toByte()
                                val lengthByte = keyByte
                                val name = arrayOfNulls<Any>(1)
                                decodeName(keyByte.toInt(), lengthByte, lengthByte.toInt(), name)
                                method = decoderClass.getMethod(name[0] as String, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                cache[-1102400338] = method
                            }
                            (method as Method).invoke(null, decodedChars[position].code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        replacementChars[position] = charValue
                    }
                    // The new character becomes the previous input for the next position, so each
                    // output depends on every output before it.
                    previous = replacementChars[decodeIndex.index]
                    // Advances the decode index
                    try {
                        val cache = ReflectionCache.cache
                        var method = cache[-1065176232]
                        if (method == null) {
                            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                            val decoderClass = ReflectionCache.resolveClass(
                                TextUtils.getCapsMode("", 0, 0) + 1908,
                                Color.red(0).toChar(),
                                (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1) + 20
                            ) as Class<*>
                            val keyByte = (encodedBytes!![0] - 1).toByte()
                            val lengthByte = (keyByte + 2).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeName(keyByte.toInt(), lengthByte, (lengthByte - 2).toByte().toInt(), name)
                            method = decoderClass.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache[-1065176232] = method
                        }
                        (method as Method).invoke(null, decodeIndex, decodeIndex)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
            }
            // Rotates the characters left by the given amount
            if (repeat > 0) {
                // Example with "abcde" and repeat 2: offset is 3, the first two characters go to
                // positions 3 and 4, and the rest go to 0 through 2, giving "cdeab".
                val rotatedChars = CharArray(length)
                System.arraycopy(decodedChars, 0, rotatedChars, 0, length)
                val offset = length - repeat
                System.arraycopy(rotatedChars, 0, decodedChars, offset, repeat)
                System.arraycopy(rotatedChars, repeat, decodedChars, 0, offset)
            }
            // Reverses the characters, so "abc" becomes "cba"; the true flag from intern always
            // takes this path.
            if (decodeFunction) {
                val reconstructedChars = CharArray(length)
                decodeIndex.index = 0
                val counter = stateCounterB + 51
                stateCounterA = counter % 128
                while (decodeIndex.index < length) {
                    reconstructedChars[decodeIndex.index] = decodedChars[length - decodeIndex.index - 1]
                    decodeIndex.index = decodeIndex.index + 1
                }
                decodedChars = reconstructedChars
            }
            // Lowers every code unit by shift, so 'b' with shift 1 becomes 'a'; the result is
            // converted back to a Char without range checks.
            if (shift > 0) {
                decodeIndex.index = 0
                while (decodeIndex.index < length) {
                    decodedChars[decodeIndex.index] = (decodedChars[decodeIndex.index].code - shift).toChar()
                    decodeIndex.index = decodeIndex.index + 1
                }
            }

            output[0] = String(decodedChars)

        }

        /**
         * Produces 1 - 2*length bytes, so a length of -1 yields three bytes and 0 yields one. The
         * first byte is 72 - k, and each later byte is the previous value minus the next byte of
         * encodedBytes, read from index keyIndex*4+4 onward.
         */
        private fun decodeName(keyIndex: Int, k: Byte, length: Int, outputArray: Array<Any?>
        ) {
            var temp = 72 - k
            var shift = keyIndex * 4 + 4
            val newLength = 1 - length * 2
            val bytes = encodedBytes
            val tempBytes = ByteArray(newLength)
            val last = newLength - 1
            var index = 0
            // Without a table, the start value is lowered by the offset and the read position
            // moves by one; any read after that depends on encodedBytes being set.
            if (bytes == null) {
                val next = shift + 1
                temp = -shift + temp
                shift = next
            }
            while (true) {
                tempBytes[index] = temp.toByte()
                if (index == last) {
                    // Each byte becomes one character with a zero high byte
                    outputArray[0] = String(CharArray(tempBytes.size) { (tempBytes[it].toInt() and 0xff).toChar() })
                    return
                }
                index++
                val b = bytes!![shift]
                shift++
                temp = -b + temp
            }
        }

        /**
         * Called from the companion init, so it sets these values before any callback or decode
         * runs.
         */
        private fun initConstants() {
            encodedBytes = byteArrayOf()
            encodedLimit = 128
        }
    }
}
