/*
 * Listens for NFC adapter state-change broadcasts and calls the Response callback when the
 * reported state is 3, NfcAdapter.STATE_ON. register() adds this receiver with a filter for that
 * one action, and unregister() removes it. The registered flag means neither method tries twice.
 * The companion object holds counters kept in 0..127 that every method updates, plus a byte table,
 * seed and key array. decodeName and decryptString read these to build strings, using BlockCipher
 * and methods looked up through ReflectionCache. Broadcasts arrive only between a successful
 * register() and the matching unregister().
 */
package com.assaabloy.mobilekeys.api.internal.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.nfc.NfcAdapter
import android.text.AndroidCharacter
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher

import java.lang.reflect.Method

/**
 * The context is used both to register and to unregister, so both calls must be made on the same
 * instance to pair up.
 */
class CommandMessage(
    private val context: Context,
    private val response: Response
) : BroadcastReceiver() {

    /**
     * Set only after registerReceiver returns normally and cleared only after unregisterReceiver
     * returns normally, so a swallowed exception leaves it unchanged.
     */
    private var registered = false

    /**
     * Implemented by the caller and invoked on the thread that delivers the broadcast.
     */
    interface Response {
        fun onStatusReceived()
    }

    /**
     * Registers this receiver at most once per registered/unregistered cycle; a second call while
     * registered skips registerReceiver.
     */
    fun register() {
        val step = callStep + 1
        callCounter = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        if (!registered) {
            try {
                // The filter comes from getIntentFilter, so only ACTION_ADAPTER_STATE_CHANGED
                // intents reach onReceive.
                context.registerReceiver(this, getIntentFilter())
                // Set after the call so that an IllegalArgumentException leaves the flag false and
                // a later register() can retry.
                registered = true
                return
            } catch (e: IllegalArgumentException) {
            }
        }
        val next = callStep + 125
        callCounter = next % 128
        if (next % 2 != 0) {
            val crash = 86 / 0
        }
    }

    /**
     * Does nothing unless registered is true, so calling it before register() or twice in a row
     * makes no platform call.
     */
    fun unregister() {
        var counter = (callStep + 21) % 128
        callCounter = counter
        if (registered) {
            counter += 123
            callStep = counter % 128
            try {
                // The platform throws IllegalArgumentException for a receiver it does not know;
                // that case is swallowed and registered stays true.
                context.unregisterReceiver(this)
                registered = false
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /**
     * Both branches read the action and make a decryptString call that returns at once for an
     * empty array; they differ only in the length argument and in which thread priority they
     * query. Any action other than ACTION_ADAPTER_STATE_CHANGED returns before the extra is read.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        val step = callCounter + 123
        callStep = step % 128
        if (step % 2 == 0) {
            val action = intent.action
            val length = android.os.Process.getThreadPriority(1) % 57 % 20 * 117
            val holder = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), length, holder)
            if (action != NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) return
        } else {
            val action = intent.action
            val length = ((android.os.Process.getThreadPriority(0) + 20) shr 6) + 40
            val holder = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), length, holder)
            if (action != NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) return
        }
        val next = callStep + 69
        callCounter = next % 128
        val extraHolder = arrayOfNulls<Any>(1)
        decryptString(intArrayOf(), Color.alpha(0) + 31, extraHolder)
        // Missing extras default to 1, NfcAdapter.STATE_OFF, so an intent without the state falls
        // into the off branch and never triggers the callback.
        val status = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, 1)
        // Only states 1 and 3 are handled; 2 (turning on) and 4 (turning off) fall through with no
        // effect.
        when (status) {
            1 -> {
                val guard = callStep + 101
                callCounter = guard % 128
                if (guard % 2 != 0) {
                    throw NullPointerException()
                }
                return
            }
            // The callback takes no arguments, so the receiver only signals that the adapter
            // reached STATE_ON.
            3 -> response.onStatusReceived()
        }
    }

    companion object {
        /**
         * Read by decodeName, which adds its entries one by one to a running byte value; set by
         * initData.
         */
        private var byteTable: ByteArray? = null
        private var byteSeed: Int = 0

        // Counters consulted by the guard checks
        private var cipherCounter = 0
        private var cipherStep = 1
        private var callCounter = 0
        private var callStep = 1
        /**
         * Source of the round keys in decryptString; every entry is passed through a reflected
         * method before use.
         */
        private var keys: IntArray? = null

        /**
         * Calls initData first so byteTable and byteSeed are set before any method of the
         * companion can read them.
         */
        init {
            initData()
            cipherCounter = 0
            cipherStep = 1
            callCounter = 0
            callStep = 1
            keys = intArrayOf()
        }

        /**
         * Builds a filter with exactly one action; the decryptString call gets an empty array and
         * returns without touching the filter.
         */
        private fun getIntentFilter(): IntentFilter {
            val filter = IntentFilter()
            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
            val length = 41 - zoomControlsTimeout.compareTo(0L)
            val holder = arrayOfNulls<Any>(1)
            decryptString(intArrayOf(), length, holder)
            filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            val step = callStep + 5
            callCounter = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return filter
        }

        @JvmStatic
        fun initData() {
            byteTable = byteArrayOf()
            byteSeed = 131
        }

        // Builds a method name from the byte table into result[0]
        private fun decodeName(seed: Int, size: Short, offset: Short, result: Array<Any?>) {
            // Output length is size * 4 + 1, so size 2 gives 9 bytes and size 0 gives a single
            // byte.
            val length = size * 4 + 1
            val table = byteTable
            var value = seed * 3 + 117
            var position = 3 - offset * 2
            val bytes = ByteArray(length)
            var index: Int
            // With no table, position is added once to the starting value; the table branch starts
            // from the unadjusted value.
            if (table == null) {
                value += position
                index = 0
            } else {
                index = 0
            }
            // The first byte is written before any table read, so for length 1 the table is never
            // indexed; each later byte adds table[position] after position is advanced.
            while (true) {
                val next = index + 1
                // toByte keeps only the low 8 bits of the running sum, so the value can overflow
                // freely.
                bytes[index] = value.toByte()
                if (next == length) {
                    // The String(bytes, hibyte) constructor with hibyte 0 maps each byte to the
                    // char 0x00..0xFF directly.
                    result[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                position++
                value += table!![position]
                index = next
            }
        }

        // Decrypts the encoded blocks in data and stores the first `length` chars in result[0]
        private fun decryptString(data: IntArray, length: Int, result: Array<Any?>) {
            // With no encoded blocks it returns before creating a cipher, so length is ignored in
            // this case.
            if (data.isEmpty()) {
                result[0] = ""
                return
            }
            val cipher = BlockCipher()
            val block = CharArray(4)
            // Each input int yields two 16-bit chars, so data.size ints fill data.size * 2 chars.
            val output = CharArray(data.size * 2)
            // Only the size of the transformed copy is used afterwards, to size roundKeys.
            var keyCopy: IntArray? = keys
            val firstSource = keyCopy
            if (firstSource != null) {
                val step = cipherStep + 25
                cipherCounter = step % 128
                val transformed = IntArray(firstSource.size)
                for (index in firstSource.indices) {
                    transformed[index] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[463610232]
                        if (method == null) {
                            method = (ReflectionCache.loadClass(
                                922 - View.resolveSizeAndState(0, 0, 0),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                                ImageFormat.getBitsPerPixel(0) + 18
                            ) as Class<*>).getMethod("", Integer.TYPE)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, firstSource[index]) as Int
                    } catch (e: Throwable) {
                        // Method.invoke wraps exceptions in InvocationTargetException; rethrowing
                        // the cause surfaces the original error.
                        throw e.cause ?: e
                    }
                }
                keyCopy = transformed
            }
            val keyLength = keyCopy!!.size
            // The block loop reads indices 16 and 17, so keys must have at least 18 entries.
            val roundKeys = IntArray(keyLength)
            var source: IntArray? = keys
            val secondSource = source
            if (secondSource != null) {
                val transformed = IntArray(secondSource.size)
                var index = 0
                while (index < secondSource.size) {
                    transformed[index] = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[463610232]
                        if (method == null) {
                            method = (ReflectionCache.loadClass(
                                922 - View.MeasureSpec.getMode(0),
                                (AndroidCharacter.getMirror('0').code - 48).toChar(),
                                AndroidCharacter.getMirror('0').code - 31
                            ) as Class<*>).getMethod("", Integer.TYPE)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, secondSource[index]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    index++
                    val step = cipherStep + 57
                    cipherCounter = step % 128
                }
                source = transformed
            }
            // roundKeys takes the transformed keys from this second pass, not keyCopy, and both
            // arrays have the same length.
            System.arraycopy(source, 0, roundKeys, 0, keyLength)
            cipher.index = 0
            // cipher.index is not changed in this loop body except through the reflective call at
            // the end, which receives cipher.
            while (cipher.index < data.size) {
                val position = cipher.index
                val step = cipherStep + 47
                cipherCounter = step % 128
                // Two consecutive ints form one 64-bit block, so data must have an even size. For
                // example, 0x00410042 splits into block[0] = 0x0041 and block[1] = 0x0042.
                val first = data[position]
                block[0] = (first shr 16).toChar()
                block[1] = first.toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                block[3] = data[position + 1].toChar()
                cipher.left = (block[0].code shl 16) + block[1].code
                cipher.right = (block[2].code shl 16) + block[3].code
                // swapKeys runs before and after every block, so roundKeys goes through it twice
                // per block.
                BlockCipher.swapKeys(roundKeys)
                // Sixteen rounds in Feistel form: XOR the left half with the round key, mix it,
                // combine through the reflected call, then swap the halves.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor roundKeys[round]
                    val mixed = BlockCipher.roundFunction(cipher.left)
                    val next = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1767166647]
                        if (method == null) {
                            val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                            method = (ReflectionCache.loadClass(
                                packedPositionForChild.compareTo(0L) + 182,
                                (18065 - currentThreadTimeMillis.compareTo(-1L)).toChar(),
                                (ViewConfiguration.getLongPressTimeout() shr 16) + 53
                            ) as Class<*>).getMethod(
                                "",
                                Any::class.java,
                                Integer.TYPE,
                                Any::class.java,
                                Any::class.java
                            )
                            cache[-1767166647] = method
                        }
                        (method as Method).invoke(null, cipher, mixed, cipher, cipher) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    cipher.left = cipher.right
                    cipher.right = next
                }
                // Undoes the last swap and applies keys 16 and 17 as final whitening.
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
                // Chars are written at 2 * index, so block p fills output positions 2p to 2p+3.
                val offset = cipher.index
                output[offset * 2] = block[0]
                output[offset * 2 + 1] = block[1]
                output[offset * 2 + 2] = block[2]
                output[offset * 2 + 3] = block[3]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1262417949]
                    if (method == null) {
                        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                        val owner = ReflectionCache.loadClass(
                            AndroidCharacter.getMirror('0').code + 1713,
                            (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                            20 - elapsedCpuTime.compareTo(0L)
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, nameHolder)
                        method = owner.getMethod(nameHolder[0] as String, Any::class.java, Any::class.java)
                        cache[-1262417949] = method
                    }
                    (method as Method).invoke(null, cipher, cipher)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // length must not exceed data.size * 2; the chars beyond length are dropped.
            result[0] = String(output, 0, length)
        }
    }
}
