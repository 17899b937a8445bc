/*
 * Keeps one process-wide bus that maps each payload class to a set of EventReceivers and delivers
 * posted payloads to them on the main looper. register and unregister change the map, post wraps a
 * payload in an Envelope and queues it on DispatchHandler, and the handler later calls deliver,
 * which reaches notifyReceivers through invokeBridge. The map doubles as the lock for all of
 * these, so registration and delivery never interleave. The companion's init must finish first: it
 * fills the tables that buildString reads and resolves the logger through a cached reflective
 * lookup, and every register, unregister and delivery writes a log line before it touches the map.
 */
package com.assaabloy.mobilekeys.api.internal.events

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState
import java.lang.reflect.Method

class EventBus private constructor(context: Context) {
    /**
     * Carries one payload from post to notifyReceivers; only code in this module can create it.
     */
    class Envelope internal constructor() {
        internal var payload: Any? = null
    }

    /**
     * Bound to the application's main looper, so every onEvent call runs on the main thread,
     * whichever thread called post.
     */
    private val handler: Handler = DispatchHandler(this, context.mainLooper)

    /**
     * The lookup uses the payload's exact runtime class, so a receiver registered for a superclass
     * or interface gets nothing, and a payload with no receivers is dropped without being queued.
     */
    fun post(payload: Any) {
        synchronized(receiversByClass) {
            if (receiversByClass[payload.javaClass] != null) {
                val envelope = Envelope()
                envelope.payload = payload
                // The lock is held only while the message is queued; receivers run later, when the
                // looper handles it.
                val msg = handler.obtainMessage(0, envelope)
                handler.sendMessage(msg)
            }
        }
    }

    companion object {
        private var stringBytes: ByteArray? = null
        private var stringOffset = 0
        private var instance: EventBus? = null
        /**
         * Passed to the mixer method for every character that buildString produces.
         */
        private var seed = 0L
        private var charTable: CharArray? = null
        private var cursorA = 0
        private var cursorB = 0
        private var counter = 0
        private var index = 0
        private val logger: Log4KeysLogger
        private val lock: Any
        /**
         * Guards itself: register, unregister, post and notifyReceivers all synchronize on this
         * map. Each value is a HashSet, so the same receiver is held once per class.
         */
        private val receiversByClass: MutableMap<Class<*>, MutableSet<EventReceiver>>

        /**
         * initStrings and initTables must run before any buildString or decodeName call, and
         * logger and receiversByClass must be assigned before register, unregister or delivery can
         * run.
         */
        init {
            initStrings()
            cursorA = 0
            cursorB = 1
            counter = 0
            index = 1
            initTables()
            // The logger is created through a reflectively resolved factory method
            logger = try {
                val cache = ReflectionCache.methodCache
                // The resolved Method is cached under a fixed integer key, so the class is loaded
                // and looked up only on the first use.
                var factory = cache[-697036319]
                if (factory == null) {
                    factory = (ReflectionCache.loadClass(
                        752 - View.combineMeasuredStates(0, 0),
                        TextUtils.indexOf("", "", 0, 0).toChar(),
                        43 - Color.red(0)
                    ) as Class<*>).getMethod("", Class::class.java)
                    cache[-697036319] = factory
                }
                (factory as Method).invoke(null, EventBus::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // A reflective call wraps the target's exception in InvocationTargetException, so
                // the cause is rethrown; the exception itself is rethrown when it has no cause.
                throw e.cause ?: e
            }
            // Used only by getInstance; it is separate from the receiver map.
            lock = Any()
            receiversByClass = HashMap()
            val step = counter + 105
            index = step % 128
        }

        // Decodes a log message from the character table into out[0]
        private fun buildString(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            // An empty table returns at once, before any reflective lookup.
            if (charTable!!.isEmpty()) {
                out[0] = ""
                return
            }
            // Works in two passes. The first turns each table char into a long through two
            // reflected calls, and the second narrows each long to a char. decodeState.position
            // moves forward only through the reflected advance call, so each loop ends only if
            // that call moves it.
            val decodeState = DecodeState()
            val longArray = LongArray(length)
            decodeState.position = 0
            while (decodeState.position < length) {
                val current = decodeState.position
                cursorA = (cursorB + 27) % 128
                // offset plus length must stay within charTable, or this index throws.
                val encoded = charTable!![offset + current]
                val cache = ReflectionCache.methodCache

                val decoded = try {
                    var toLong = cache[-1082056856]
                    if (toLong == null) {
                        val owner = ReflectionCache.loadClass(
                            1907 - TextUtils.lastIndexOf("", '0', 0, 0),
                            Color.blue(0).toChar(),
                            19 - TextUtils.lastIndexOf("", '0', 0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        toLong = owner.getMethod(name[0] as String, Int::class.java)
                        cache[-1082056856] = toLong
                    }
                    (toLong as Method).invoke(null, encoded.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }

                val mixed = try {
                    var mixer = cache[1116823229]
                    if (mixer == null) {
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val owner = ReflectionCache.loadClass(
                            TextUtils.indexOf("", "") + 472,
                            (TextUtils.indexOf("", '0', 0, 0) + 1).toChar(),
                            54 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
                        ) as Class<*>
                        // The mixer receives the converted value, the position, seed and the key's
                        // char code, in that order.
                        mixer = owner.getMethod("", Long::class.java, Long::class.java, Long::class.java, Int::class.java)
                        cache[1116823229] = mixer
                    }
                    (mixer as Method).invoke(null, decoded, current.toLong(), seed, key.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                longArray[current] = mixed

                try {
                    // This cache key is shared with the second pass, so advance is resolved at
                    // most once across both loops.
                    var advance = cache[-1046026790]
                    if (advance == null) {
                        val owner = ReflectionCache.loadClass(
                            2026 - KeyEvent.getModifierMetaStateMask().toByte(),
                            (Color.red(0) + 59588).toChar(),
                            TextUtils.lastIndexOf("", '0', 0) + 21
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        advance = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1046026790] = advance
                    }
                    (advance as Method).invoke(null, decodeState, decodeState)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The second pass reuses decodeState from position 0 and fills one char per long.
            val charArray = CharArray(length)
            decodeState.position = 0
            while (decodeState.position < length) {
                val current = decodeState.position
                cursorA = (cursorB + 91) % 128
                // toInt().toChar() keeps the low 16 bits; for example 0x10041 becomes the char
                // 0x0041.
                charArray[current] = longArray[current].toInt().toChar()

                try {
                    val cache = ReflectionCache.methodCache
                    var advance = cache[-1046026790]
                    if (advance == null) {
                        val owner = ReflectionCache.loadClass(
                            2027 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            (59588 - TextUtils.indexOf("", "")).toChar(),
                            20 - Drawable.resolveOpacity(0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        advance = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache[-1046026790] = advance
                    }
                    (advance as Method).invoke(null, decodeState, decodeState)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            out[0] = String(charArray)
        }

        // Builds a method name from the byte table into out[0]
        private fun decodeName(start: Short, seedByte: Byte, lengthKey: Short, out: Array<Any?>) {
            // lengthKey 0 gives length 1, and lengthKey -1 gives 5.
            val length = 1 - lengthKey * 4
            var value = seedByte * 3 + 107
            val source = stringBytes
            var sourceIndex = start * 3 + 4
            val bytes = ByteArray(length)
            val last = length - 1
            var position = 0
            if (source == null) {
                value = sourceIndex + value
                sourceIndex++
            }
            // Each step stores the current value, then adds the next source byte as a delta, so
            // every output byte is a running sum cut to eight bits.
            while (true) {
                bytes[position] = value.toByte()
                if (position == last) {
                    // each byte becomes the char with the same low eight bits
                    out[0] = String(bytes, Charsets.ISO_8859_1)
                    return
                }
                position++
                val delta = source!![sourceIndex]
                sourceIndex++
                value += delta
            }
        }

        @JvmStatic
        fun initStrings() {
            stringBytes = byteArrayOf()
            stringOffset = 30
        }

        @JvmStatic
        fun initTables() {
            charTable = charArrayOf()
            seed = -1487532502540407307L
        }

        @JvmStatic
        fun unregister(receiver: EventReceiver, clazz: Class<*>) {
            synchronized(receiversByClass) {
                val message = arrayOfNulls<Any>(1)
                buildString(
                    23 - TextUtils.lastIndexOf("", '0', 0),
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 22,
                    (android.os.Process.myPid() shr 22).toChar(),
                    message
                )
                logger.debug((message[0] as String).intern(), receiver)

                val receivers = receiversByClass[clazz]
                if (receivers != null) {
                    receivers.remove(receiver)
                    if (receivers.isEmpty()) {
                        receiversByClass.remove(clazz)
                    }
                }
            }
        }

        @JvmStatic
        fun register(receiver: EventReceiver, clazz: Class<*>) {
            synchronized(receiversByClass) {
                val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                val message = arrayOfNulls<Any>(1)
                buildString(
                    (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 21,
                    Color.argb(0, 0, 0, 0),
                    (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                    message
                )
                logger.debug((message[0] as String).intern(), receiver)

                var receivers = receiversByClass[clazz]
                if (receivers == null) {
                    receivers = HashSet()
                    receiversByClass[clazz] = receivers
                }
                receivers.add(receiver)
            }
        }

        @JvmStatic
        fun getInstance(context: Context): EventBus {
            synchronized(lock) {
                if (instance == null) {
                    instance = EventBus(context.applicationContext)
                }
                return instance!!
            }
        }

        @JvmStatic
        fun deliver(envelope: Envelope): Boolean {
            val step = counter + 123
            index = step % 128
            val branch = if (step % 2 == 0) 51 else 85
            val args = arrayOf<Any?>(envelope)
            if (branch != 85) {
                invokeBridge(args, 642937861, -642937861, System.currentTimeMillis().toInt()) as Boolean
                throw NullPointerException()
            }
            val delivered = invokeBridge(args, 642937861, -642937861, System.currentTimeMillis().toInt()) as Boolean
            val next = counter + 47
            index = next % 128
            if ((if (next % 2 == 0) 0 else 1) != 1) {
                throw NullPointerException()
            }
            return delivered
        }

        @Suppress("unused")
        private fun deliverUnchecked(envelope: Envelope): Boolean {
            return invokeBridge(arrayOf<Any?>(envelope), 642937861, -642937861, System.currentTimeMillis().toInt()) as Boolean
        }

        /**
         * Returns false when no receivers remain for the payload's exact class, for example if
         * they were unregistered between post and delivery; DispatchHandler then calls the default
         * handling.
         */
        private fun notifyReceivers(args: Array<Any?>): Boolean {
            val envelope = args[0] as Envelope

            synchronized(receiversByClass) {
                val receivers = receiversByClass[envelope.payload!!.javaClass]
                if (receivers != null && receivers.isNotEmpty()) {
                    // The copy lets a receiver register or unregister during onEvent without
                    // changing the set being iterated. The monitor is reentrant, so those calls
                    // from the main thread do not block.
                    val receiverCopy = receivers.toList()

                    val friction = ViewConfiguration.getScrollFriction()
                    val maxVolume = AudioTrack.getMaxVolume()
                    val message = arrayOfNulls<Any>(1)
                    buildString(
                        35 - Color.green(0),
                        47 - (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1),
                        (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                        message
                    )
                    // The second argument is the number of registered classes, not the number of
                    // receivers called.
                    logger.trace((message[0] as String).intern(), envelope.payload!!.javaClass.simpleName, receiversByClass.size)

                    // A receiver that throws stops the rest from being called, and the exception
                    // propagates out of handleMessage.
                    receiverCopy.forEach { receiver ->
                        receiver.onEvent(envelope.payload)
                    }
                    return true
                }
                return false
            }
        }

        @JvmStatic
        fun invokeBridge(
            args: Array<Any?>,
            @Suppress("UNUSED_PARAMETER") methodHash: Int,
            @Suppress("UNUSED_PARAMETER") size: Int,
            @Suppress("UNUSED_PARAMETER") key: Int
        ): Any? {
            return notifyReceivers(args)
        }
    }
}
