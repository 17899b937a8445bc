/*
 * Supplies a task that first waits up to three seconds for the preference store to report
 * readiness, then hands back a notifier for the stored callback. getTask registers onResult with
 * the dispatcher and blocks on a one-shot latch that onResult counts down. It logs a warning on
 * timeout or interruption, then releases the dispatcher and records the task in statistics. Log
 * text comes from the companion's decode routine, which rebuilds characters through reflectively
 * resolved methods whose Method objects are kept in ReflectionCache under fixed integer keys.
 */
package com.assaabloy.mobilekeys.api.internal.credentials

import android.graphics.Color
import android.graphics.PointF
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.task.CallbackNotifier
import com.assaabloy.mobilekeys.api.internal.task.Task
import com.assaabloy.mobilekeys.api.internal.task.TaskProvider
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharState
import java.lang.reflect.Method
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ConnectionFactory(
    private val callback: MobileKeysCallback,
    private val statistics: StatisticsRecorder,
    private val dispatcher: PreferenceStore
) : TaskProvider {

    /**
     * Starts at one, so the first onResult call opens it for good. A second getTask on the same
     * instance returns from the wait at once.
     */
    private val readyLatch = CountDownLatch(1)

    // The logger factory method is looked up reflectively and cached
    private val logger: Log4KeysLogger = try {
        // The cache is checked first, so loading the class and calling getMethod happen only when
        // no Method is stored under this key.
        var factory = ReflectionCache.cache[-697036319]
        if (factory == null) {
            factory = (ReflectionCache.loadClass(
                (ViewConfiguration.getWindowTouchSlop() shr 8) + 752,
                TextUtils.indexOf("", "", 0).toChar(),
                TextUtils.indexOf("", '0') + 44
            ) as Class<*>).getMethod("", Class::class.java)
            ReflectionCache.cache[-697036319] = factory
        }
        (factory as Method).invoke(null, ConnectionFactory::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Unwraps the reflective wrapper so the invoked method's own failure surfaces; any failure
        // here makes constructing the instance throw.
        throw e.cause ?: e
    }

    /**
     * Called by the dispatcher with its readiness flag, which is logged after a decoded prefix.
     * PointF.length(0, 0) is 0, so the sign term adds nothing and the offset is 129.
     */
    private val onResult = { ready: Boolean ->
        val length = PointF.length(0.0f, 0.0f)
        logger.debug(
            decode(
                true,
                (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 129,
                24 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                52 - TextUtils.indexOf("", '0'),
                ""
            ).intern() + ready
        )
        readyLatch.countDown()
    }

    override fun getTask(): Task {
        // The listener is added before waiting, so a result delivered during the await still opens
        // the latch.
        dispatcher.addListener(onResult)
        try {
            // await returns false once three seconds pass without onResult; only a warning is
            // logged and the method carries on as if ready.
            if (!readyLatch.await(3, TimeUnit.SECONDS)) {
                logger.warn(
                    decode(
                        false,
                        Color.blue(0) + 129,
                        16 - (ViewConfiguration.getTapTimeout() shr 16),
                        73 - ExpandableListView.getPackedPositionChild(0L),
                        ""
                    ).intern()
                )
            }
        } catch (e: InterruptedException) {
            // Interruption is logged with its message and stack trace, and is not rethrown, so
            // release, recording and return still happen.
            logger.warn(
                decode(
                    true,
                    (ViewConfiguration.getJumpTapTimeout() shr 16) + 126,
                    Color.alpha(0) + 56,
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 61,
                    ""
                ).intern() + e.message
            )
            e.printStackTrace()
        }
        // Reached on every path past the wait: result received, timed out or interrupted.
        dispatcher.release()
        statistics.recordTask()
        // Each call wraps the constructor's callback in a new notifier.
        return CallbackNotifier(callback)
    }
    companion object {
        private const val CHAR_KEY = 1656209872
        /**
         * Read as subtraction deltas by decodeName, which picks a different starting value when
         * this is null.
         */
        private val NAME_BYTES: ByteArray? = byteArrayOf()

        // Shifts, transforms, rotates and optionally reverses the encoded characters
        private fun decode(reverse: Boolean, offset: Int, rotation: Int, length: Int, encoded: String?): String {
            // Null or empty input returns before any reflection or array work.
            if (encoded.isNullOrEmpty()) {
                return ""
            }
            val source = encoded?.toCharArray()
            val state = CharState()
            // The result is sized by length, not by the input. length must not exceed the input's
            // size, or reading source throws.
            var result = CharArray(length)
            state.index = 0
            // Nothing in this loop body changes state.index directly, so the step call at the end
            // of each pass must advance it for the loop to finish.
            while (state.index < length) {
                val position = state.index
                state.current = source!![position]
                // Each character is first shifted up by offset.
                result[position] = (offset + state.current.code).toChar()
                val transformed: Char
                try {
                    var transform = ReflectionCache.cache[-858023218]
                    if (transform == null) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 2624,
                            (31792 - Color.blue(0)).toChar(),
                            17 - (ViewConfiguration.getWindowTouchSlop() shr 8)
                        ) as Class<*>
                        transform = type.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache[-858023218] = transform
                    }
                    // The transform receives the shifted code and CHAR_KEY as ints, and its Char
                    // result replaces the shifted character.
                    transformed = (transform as Method).invoke(null, result[position].code, CHAR_KEY) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                result[position] = transformed
                try {
                    var step = ReflectionCache.cache[-1912469676]
                    if (step == null) {
                        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val type = ReflectionCache.loadClass(
                            1908 - (ViewConfiguration.getTapTimeout() shr 16),
                            (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                            (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1) + 21
                        ) as Class<*>
                        step = type.getMethod(decodeName(0, 0, 0), Any::class.java, Any::class.java)
                        ReflectionCache.cache[-1912469676] = step
                    }
                    (step as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by rotation places, moving the leading characters to the end: for
            // length 5 and rotation 2, abcde becomes cdeab. A rotation larger than length gives
            // arraycopy a negative count and throws.
            if (rotation > 0) {
                state.offset = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.offset, state.offset)
                System.arraycopy(copy, state.offset, result, 0, length - state.offset)
            }
            if (reverse) {
                // Fills a new array from the back, so abc becomes cba. As above, only the step
                // call advances state.index.
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val position = state.index
                    reversed[position] = result[length - position - 1]
                    try {
                        var step = ReflectionCache.cache[-1912469676]
                        if (step == null) {
                            val type = ReflectionCache.loadClass(
                                1908 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                (-1 - TextUtils.lastIndexOf("", '0')).toChar(),
                                20 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                            ) as Class<*>
                            step = type.getMethod(decodeName(0, 0, 0), Any::class.java, Any::class.java)
                            ReflectionCache.cache[-1912469676] = step
                        }
                        (step as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            return String(result)
        }

        // Builds a method name from the stored byte deltas
        private fun decodeName(base: Int, lengthSeed: Int, start: Short): String {
            // index starts at start * 2 + 4 and value at base * 3 + 66. The output length is 1 -
            // lengthSeed * 3, so lengthSeed 0 yields one byte, and the loop returns before reading
            // any delta.
            var index = start * 2 + 4
            val length = 1 - lengthSeed * 3
            var value = base * 3 + 66
            val source = NAME_BYTES
            val out = ByteArray(length)
            val last = length - 1
            var position = 0
            if (source == null) {
                // With no delta array, the starting value becomes index minus value, and reading
                // would begin one position later.
                value = index + -value
                index++
            }
            while (true) {
                out[position] = value.toByte()
                if (position == last) {
                    // Bytes are masked with 0xff, so stored values above 127 become chars 128 to
                    // 255 rather than negative codes.
                    return String(CharArray(out.size) { (out[it].toInt() and 0xff).toChar() })
                }
                val delta = source!![index]
                position++
                value += -delta
                index++
            }
        }
    }
}
