/*
 * Watches network connectivity changes with a broadcast receiver and tells one registered listener
 * whenever the device has a usable connection. addListener registers this receiver for
 * connectivity broadcasts and stores the listener. Each broadcast then reaches onReceive, which
 * calls isActive to query the ConnectivityManager and calls onChange only when the active network
 * is both available and connected. dispose unregisters the receiver and drops the listener, so it
 * must come after addListener. Log text comes from the companion's decrypt routine, which resolves
 * helper methods reflectively and caches them in ReflectionCache.methodCache, and most methods
 * update the shared counters stateA and stateB modulo 128.
 */
package com.assaabloy.mobilekeys.api.internal.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import java.lang.reflect.Method

/**
 * The Context given here is used both to register and unregister this receiver and to reach the
 * connectivity system service. The class is open, but the three listener-host methods are final.
 */
open class ConnectivityReceiver(private val context: Context) : BroadcastReceiver(), ListenerHost {
    /**
     * Holds a single listener, so a later addListener replaces an earlier one; while this is null,
     * onReceive delivers nothing.
     */
    private var listener: StateListener? = null

    final override fun addListener(l: StateListener) {
        // Logs the listener's simple class name as the argument of the message returned by
        // decrypt.
        logger.debug(decrypt("\u0000\u0000\u0000\u0000", "", ViewConfiguration.getScrollDefaultDelay() shr 16,
                View.combineMeasuredStates(0, 0).toChar(), "").intern(), l.javaClass.simpleName)
        // The filter carries only CONNECTIVITY_ACTION, so onReceive is reached only for
        // connectivity broadcasts.
        val intentFilter = IntentFilter()
        val size = View.MeasureSpec.getSize(0)
        val uptimeMillis = SystemClock.uptimeMillis()
        val mask = (1 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver is registered before the listener is stored; any broadcast handled in
        // between is ignored by the null check in onReceive.
        context.registerReceiver(this, intentFilter)
        listener = l
        // Counter step kept in 0..127 by the modulo; with stateB at 1 this sets stateA to 106.
        val i1 = stateB + 105
        stateA = i1 % 128
    }

    final override fun isActive(): Boolean {
        val i = stateA + 17
        stateB = i % 128
        val networkInfo: NetworkInfo
        // Both branches end in the same activeNetworkInfo lookup, so the parity of i does not
        // change the result.
        if (i % 2 == 0) {
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            val shift = -1 shr (if (elapsedCpuTime < 1L) -1 else if (elapsedCpuTime == 1L) 0 else 1)
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(1)
            val mask = (if (degrees > 1.0) 1 else if (degrees == 1.0) 0 else -1).toChar()
            // activeNetworkInfo is null when there is no default network, and the method then
            // reports false at once.
            networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .activeNetworkInfo ?: return false
        } else {
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            val shift = (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) - 1
            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val mask = (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1).toChar()
            networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .activeNetworkInfo ?: return false
        }
        val i1 = stateB + 71
        stateA = i1 % 128
        // Both flags are required: a network that is available but still connecting gives false.
        if (networkInfo.isAvailable && networkInfo.isConnected) {
            val i3 = stateA + 115
            stateB = i3 % 128
            return true
        }
        return false
    }

    /**
     * Logs, then unregisters this receiver and clears the listener.
     */
    final override fun dispose() {
        val i = stateA + 93
        stateB = i % 128
        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
        val shift = (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1) - 1
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        val mask = ((if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) - 1).toChar()
        logger.debug(decrypt("\u0000\u0000\u0000\u0000", "", shift, mask, "").intern())
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so dispose must follow addListener and run only once per registration.
        context.unregisterReceiver(this)
        listener = null
        val i3 = stateA + 105
        stateB = i3 % 128
    }

    /**
     * The intent's extras are ignored; the state is read again through isActive, so a broadcast
     * about losing the network produces no callback.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val i = stateB + 79
        stateA = i % 128
        // The check short-circuits, so the connectivity service is queried only when a listener is
        // present.
        if (listener != null && isActive()) {
            val shift = ViewConfiguration.getFadingEdgeLength() shr 16
            val mask = (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar()
            logger.debug(decrypt("\u0000\u0000\u0000\u0000", "", shift, mask, "").intern())
            // onChange carries no data; a listener that needs details must ask for them itself.
            listener!!.onChange()
            val i3 = stateB + 77
            stateA = i3 % 128
        }
    }

    /**
     * Static state shared by every instance: key material and seeds for decrypt and decodeBytes,
     * the modulo-128 counters, and the class logger.
     */
    companion object {

        private var keyBytes: ByteArray? = null
        private var keyOffset: Int = 0
        private var seedInt: Int = 0
        private var seedLong: Long = 0
        private var seedChar: Char = '\u0000'

        private var opSlot: Int = 0
        private var opCounter: Int = 0
        private var stateA: Int = 0
        private var stateB: Int = 0

        /**
         * Created once in the init block below, through a reflectively resolved factory.
         */
        private val logger: Log4KeysLogger

        /**
         * Key bytes and seeds are set before the logger is built, so decodeBytes and decrypt find
         * them ready whenever they are first called.
         */
        init {
            initKeyBytes()
            opSlot = 0
            opCounter = 1
            stateA = 0
            stateB = 1
            initSeeds()
            // The logger factory method is resolved reflectively and cached.
            logger = try {
                val methodCache = ReflectionCache.methodCache
                // The factory Method is looked up in the shared cache by its integer key and is
                // loaded only on a miss, then stored for later lookups.
                var factory = methodCache[-697036319]
                if (factory == null) {
                    val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                    factory = (ReflectionCache.loadClass(
                            (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1) + 751,
                            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                            (ViewConfiguration.getEdgeSlop() shr 16) + 43) as Class<*>).getMethod("", Class::class.java)
                    methodCache[-697036319] = factory
                }
                (factory as Method).invoke(null, ConnectivityReceiver::class.java) as Log4KeysLogger
            } catch (throwable: Throwable) {
                // Unwraps the cause of a reflective failure, such as the target exception inside
                // InvocationTargetException; throwing here fails class initialization with
                // ExceptionInInitializerError.
                throw throwable.cause ?: throwable
            }
            // With stateA set to 0 above, i is 57, which is odd, so the branch below is skipped
            // and stateB becomes 57.
            val i = stateA + 57
            stateB = i % 128
            if (i % 2 == 0) {
                val trap = 8 / 0
            }
        }

        @JvmStatic
        private fun decodeBytes(key: Int, bufferSize: Short, tag: Int): String {
            // The result length is count = 1 - tag * 3; each character comes from a running offset
            // that starts at key * 4 + 104 and is reduced by successive cache entries.
            var offset = key * 4 + 104
            var index = 3 - bufferSize * 2
            val count = 1 - tag * 3
            val cache = keyBytes
            val bytes = ByteArray(count)
            var keyIndex = 0
            if (cache == null) {
                // For count 1 the loop returns before cache is read, so the null case never
                // reaches the !! below.
                offset = -offset + count
            }
            while (true) {
                ++index
                bytes[keyIndex] = offset.toByte()
                if (++keyIndex == count) {
                    return String(CharArray(count) { bytes[it].toInt().and(255).toChar() })
                }
                offset = -cache!![index] + offset
            }
        }

        @JvmStatic
        fun initKeyBytes() {
            // An empty array, so decodeBytes can only build strings short enough never to read
            // from it.
            keyBytes = ByteArray(+0)
            keyOffset = 107
        }

        @JvmStatic
        fun initSeeds() {
            seedChar = '\u3fab'
            seedInt = -258088679
            seedLong = -6887075729790607079L
        }

        // Decodes an obfuscated string constant.
        @JvmStatic
        @Throws(Throwable::class)
        private fun decrypt(key: String?, cypher: String?, shift: Int, mask: Char, str: String?): String {
            if (cypher!!.isEmpty()) {
                return ""
            }
            val i1 = opCounter + 27
            opSlot = i1 % 128
            if (i1 % 2 != 0) {
                val trap = 99 / 0
            }
            // Preconditions for the rest: str and key must be non-null, key needs at least 3 chars
            // for bytes[2], and cypher needs at least 4 chars because cache is read at state.index
            // % 4.
            val c = str?.toCharArray()
            val cipherBytes = cypher?.toCharArray()
            val keyBytes: CharArray?
            if (key != null) {
                val i2 = opSlot + 49
                opCounter = i2 % 128
                if (i2 % 2 == 0) {
                    keyBytes = key.toCharArray()
                    val trap = 50 / 0
                } else {
                    keyBytes = key.toCharArray()
                }
            } else {
                keyBytes = null
            }
            val state = CipherState()
            // Working copies: the loop rewrites both the cypher copy and the key copy, so every
            // output char depends on all the earlier steps.
            val cache = CharArray(cipherBytes!!.size) { cipherBytes[it] }
            val bytes = CharArray(keyBytes!!.size)
            keyBytes.forEachIndexed { index, it -> bytes[index] = it }

            // The mask changes only the first cypher char, and the shift changes only the third
            // key char.
            cache[0] = (cache[0].code xor mask.code).toChar()
            bytes[2] = (bytes[2].code + shift).toChar()
            // The output has the same length as str, one char per input char.
            val result = CharArray(c!!.size)
            state.index = 0
            while (state.index < c.size) {
                val i2 = opSlot + 55
                opCounter = i2 % 128
                val methodCache = ReflectionCache.methodCache
                val intValue: Int
                val intValue1: Int
                try {
                    var first = methodCache[386230242]
                    if (first == null) {
                        val owner = ReflectionCache.loadClass(KeyEvent.getDeadChar(0, 0) + 2126,
                                TextUtils.getCapsMode("", 0, 0).toChar(),
                                19 - (android.os.Process.myPid() shr 22)) as Class<*>
                        val b: Byte = 0
                        val b1: Byte = b
                        first = owner.getMethod(decodeBytes(b.toInt(), b1.toShort(), b1.toInt()), Any::class.java)
                        methodCache[386230242] = first
                    }
                    // The first reflective helper returns an index into the key copy from the
                    // state; the second returns an index into the cypher copy.
                    intValue = (first as Method).invoke(null, state) as Int
                    var second = methodCache[-1684721868]
                    if (second == null) {
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        second = (ReflectionCache.loadClass(
                                974 - (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1),
                                (36902 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).toChar(),
                                16 - (ViewConfiguration.getTapTimeout() shr 16)) as Class<*>).getMethod("", Any::class.java)
                        methodCache[-1684721868] = second
                    }
                    intValue1 = (second as Method).invoke(null, state) as Int
                } catch (throwable: Throwable) {
                    throw throwable.cause ?: throwable
                }
                // The cypher char is picked by position modulo 4; at index 5, for example,
                // cache[1] is used.
                val scaled = cache[state.index % 4].code * 32718
                val keyChar = bytes[intValue]
                try {
                    var update = methodCache[-1527941699]
                    if (update == null) {
                        val classId = 1726 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)
                        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                        val owner = ReflectionCache.loadClass(classId,
                                ((if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 837).toChar(),
                                16 - TextUtils.indexOf("", '0')) as Class<*>
                        val b = (keyOffset and 5).toByte()
                        val b1 = (b - 1).toByte()
                        update = owner.getMethod(decodeBytes(b.toInt(), b1.toShort(), b1.toInt()),
                                Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        methodCache[-1527941699] = update
                    }
                    (update as Method).invoke(null, state, scaled, keyChar.code)
                } catch (throwable: Throwable) {
                    throw throwable.cause ?: throwable
                }
                val scaled1 = cache[intValue1].code * 32718
                val keyChar1 = bytes[intValue]
                val charValue: Char
                try {
                    var mix = methodCache[-201115866]
                    if (mix == null) {
                        val classId = 905 - KeyEvent.getDeadChar(0, 0)
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val owner = ReflectionCache.loadClass(classId,
                                (25708 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1)).toChar(),
                                17 - Color.green(0)) as Class<*>
                        mix = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        methodCache[-201115866] = mix
                    }
                    // The mix reads the key char at intValue but writes its result to intValue1 in
                    // the next step.
                    charValue = (mix as Method).invoke(null, scaled1, keyChar1.code) as Char
                } catch (throwable: Throwable) {
                    throw throwable.cause ?: throwable
                }
                bytes[intValue1] = charValue
                val current = state.current
                // The state's current char is written back into the cypher copy at intValue1,
                // which feeds the next iteration.
                cache[intValue1] = current
                val position = state.index
                // The output char XORs the state char with the input char and three seed terms;
                // toInt().toChar() keeps the low 16 bits.
                result[position] = ((current.code xor c[position].code).toLong()
                        xor (seedLong xor 0xa06c311cf09de119UL.toLong())
                        xor (seedInt.toLong() xor 0xa06c311cf09de119UL.toLong()).toInt().toLong()
                        xor (seedChar.code.toLong() xor 0xa06c311cf09de119UL.toLong()).toInt().toChar().code.toLong()).toInt().toChar()
                // Advances the position through the state object, which the reflective helpers
                // also read.
                state.index = position + 1
            }
            return String(result)
        }
    }
}
