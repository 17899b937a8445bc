/*
 * Runs a stored block after a fixed delay when invoked as a suspending function, and keeps
 * companion-object helpers that rebuild strings from char and byte input. The char helper shifts
 * each input char, maps it through a method looked up by reflection and cached in
 * ReflectionCache.methods under an integer key, then may rotate and reverse the buffer before
 * writing the string into the caller's one-element array. The byte helper fills the same kind of
 * slot from decodeTable, and the char helper calls it to get a method name. Seed, counters and
 * table live in the companion object, so every instance shares them.
 */
package com.assaabloy.mobilekeys.api.analytics.delay

import android.graphics.Color
import android.graphics.PointF
import android.os.SystemClock
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.lang.reflect.Method

internal class DelayedInvoker(
    private val delayMillis: Int, private val block: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored. delay suspends without blocking the thread and returns at
     * once for zero or negative values. If the coroutine is cancelled during the wait, delay
     * throws CancellationException and block never runs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMillis.toLong())
        block.invoke()
    }

    companion object {
        private var decodeTable: ByteArray? = ByteArray(0)

        // Decodes obfuscated text through reflectively loaded helpers and stores the result in out[0].
        @Suppress("unused")
        private fun decodeString(reverse: Boolean, shift: Int, offset: Int, length: Int, text: String?, out: Array<Any?>) {
          counterB = (counterA + 57) % 128
          val textCounter = text?.toCharArray()
          val state = CharState()
          var chars = CharArray(length)
          state.index = 0
          // Nothing in this loop increments state.index itself, so the loop ends only if the
          // second reflective call advances it.
          while (state.index < length) {
            val position = state.index
            state.charValue = textCounter!![position].code
            chars[position] = (shift + state.charValue).toChar()
            val current = chars[position]
            val charValue = try {
              val methods = ReflectionCache.methods
              var method = methods[-858023218]
              // On a cache miss the class is loaded once and the method is stored under the same
              // key, so later chars skip the lookup.
              if (method == null) {
                val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                val cls = ReflectionCache.loadClass(
                  packedPositionForChild.compareTo(0L) + 2625,
                  (elapsedCpuTime.compareTo(0L) + 31791).toChar(),
                  18 - currentThreadTimeMillis.compareTo(-1L)
                ) as Class<*>
                method = cls.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                methods[-858023218] = method
              }
              (method as Method).invoke(null, current.code, seed) as Char
            } catch (err: Throwable) {
              // Reflection wraps errors thrown by the target in InvocationTargetException, so
              // rethrowing the cause surfaces the original error. If there is no cause, the
              // wrapper itself is rethrown.
              throw err.cause ?: err
            }
            chars[position] = charValue
            try {
              val methods = ReflectionCache.methods
              var method = methods[-1912469676]
              if (method == null) {
                val cls = ReflectionCache.loadClass(
                  Color.argb(0, 0, 0, 0) + 1908,
                  (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                  KeyEvent.normalizeMetaState(0) + 20
                ) as Class<*>
                val first: Byte = 0
                val second = (first - 1).toByte()
                val name = arrayOfNulls<Any>(1)
                decodeBytes(first.toInt(), second.toInt(), (second + 1).toByte().toInt(), name)
                // The method name comes from decodeBytes, which writes it into name[0].
                method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                methods[-1912469676] = method
              }
              (method as Method).invoke(null, state, state)
            } catch (err: Throwable) {
              throw err.cause ?: err
            }
          }
          // Rotates left by offset. For example, with length 5 and offset 2, abcde becomes cdeab.
          // An offset larger than length makes arraycopy throw.
          if (offset > 0) {
            counterB = (counterA + 7) % 128
            state.shift = offset
            val auxiliaryBuffer = CharArray(length)
            System.arraycopy(chars, 0, auxiliaryBuffer, 0, length)
            System.arraycopy(auxiliaryBuffer, 0, chars, length - state.shift, state.shift)
            System.arraycopy(auxiliaryBuffer, state.shift, chars, 0, length - state.shift)
            counterA = (counterB + 89) % 128
          }
          // Copies the chars back to front into a new array, so abc becomes cba. This loop also
          // depends on the reflective call to advance state.index.
          if (reverse) {
            val output = CharArray(length)
            state.index = 0
            while (state.index < length) {
              output[state.index] = chars[length - state.index - 1]
              try {
                val methods = ReflectionCache.methods
                var method = methods[-1912469676]
                if (method == null) {
                  val pointLength = PointF.length(0.0f, 0.0f)
                  val cls = ReflectionCache.loadClass(
                    (ViewConfiguration.getScrollBarSize() shr 8) + 1908,
                    (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1).toChar(),
                    20 - (ViewConfiguration.getTapTimeout() shr 16)
                  ) as Class<*>
                  val first: Byte = 0
                  val second = (first - 1).toByte()
                  val name = arrayOfNulls<Any>(1)
                  decodeBytes(first.toInt(), second.toInt(), (second + 1).toByte().toInt(), name)
                  method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                  methods[-1912469676] = method
                }
                (method as Method).invoke(null, state, state)
              } catch (err: Throwable) {
                throw err.cause ?: err
              }
            }
            chars = output
          }
          // The result goes back through the caller's array rather than as a return value.
          out[0] = chars.concatToString()
        }

        // Builds a string from the decode table; each byte becomes one char (high byte zero).
        @Suppress("unused")
        private fun decodeBytes(lengthSeed: Int, indexSeed: Int, valueSeed: Int, out: Array<Any?>) {
            // The output size is 1 - lengthSeed * 4, so lengthSeed 0 gives one byte. A positive
            // lengthSeed gives a negative size and a NegativeArraySizeException. Each byte after
            // the first subtracts decodeTable[counter], and the first read index is indexSeed + 5.
            var counter = indexSeed + 4
            val size = 1 - lengthSeed * 4
            val table = decodeTable
            var byteVal = valueSeed * 2 + 66
            val array = ByteArray(size)
            // The table is never read when size is 1, because the loop returns before the first
            // subtraction.
            if (table == null) {
                byteVal = size + -counter
            }
            var pos = 0
            while (true) {
                counter++
                array[pos] = byteVal.toByte()
                pos++
                if (pos == size) {
                    // Masking with 0xff stops sign extension, so byte -1 becomes char 255 rather
                    // than 65535.
                    out[0] = String(CharArray(size) { (array[it].toInt() and 0xff).toChar() })
                    return
                }
                byteVal += -table!![counter]
            }
        }

        /**
         * Passed as the second argument to the per-char method called in decodeString.
         */
        private var seed = 1656209807

        /**
         * Both counters are updated modulo 128 inside decodeString.
         */
        private var counterA = 0

        private var counterB = 1
    }
}
