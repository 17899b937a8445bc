/*
 * Loads three integer limits for an analytics setup from the host app's manifest meta-data and
 * serves them through one lazily created, shared instance. getConfig builds that instance once
 * under a lock from the application context. createConfig fetches the meta-data bundle, and the
 * constructor reads a timeout, a maximum level and a threshold from it, keeping the defaults for
 * absent keys and throwing when either of the last two exceeds its default. Bundle key strings and
 * the failure message come from decodeString, which turns encodedChars into text through
 * reflectively resolved helpers, with decodeName supplying method names. Companion counters stateA
 * and stateB are rewritten on each accessor call, and several accessors throw when the resulting
 * sum has a particular parity.
 */
package com.assaabloy.mobilekeys.api.analytics.config

import android.content.Context
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState
import java.lang.reflect.Method

/**
 * Instances are built only inside the companion: a null bundle leaves all three fields at their
 * defaults, while a non-null one, even an empty one, runs the key lookups.
 */
class AnalyticsConfig private constructor(manifestBundle: Bundle?) {

    /**
     * Milliseconds, defaulting to 60000; unlike the other two fields it is never checked against
     * its default.
     */
    private var timeoutMs: Int = TIMEOUT_DEFAULT_MS
    private var maxLevel: Int = MAX_LEVEL_DEFAULT
    private var threshold: Int = THRESHOLD_DEFAULT

    init {
        // Skipped entirely for the no-argument constructor, so a failed package lookup yields
        // plain defaults.
        manifestBundle?.let {
            val timeoutKey = arrayOfNulls<Any>(1)
            decodeString(
                Color.green(0) + 68,
                ViewConfiguration.getTouchSlop() shr 8,
                (ViewConfiguration.getEdgeSlop() shr 16).toChar(),
                timeoutKey
            )
            // Bundle.getInt returns the passed fallback when the key is missing or holds a non-int
            // value, so the field keeps its current value in that case.
            timeoutMs = it.getInt((timeoutKey[0] as String).intern(), timeoutMs)

            val maxLevelKey = arrayOfNulls<Any>(1)
            decodeString(
                (ViewConfiguration.getEdgeSlop() shr 16) + 65,
                68 - (Process.myTid() shr 22),
                (-16764975 - Color.rgb(0, 0, 0)).toChar(),
                maxLevelKey
            )
            maxLevel = it.getInt((maxLevelKey[0] as String).intern(), maxLevel)

            val thresholdKey = arrayOfNulls<Any>(1)
            decodeString(
                66 - View.MeasureSpec.makeMeasureSpec(0, 0),
                (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 133,
                View.MeasureSpec.getMode(0).toChar(),
                thresholdKey
            )
            threshold = it.getInt((thresholdKey[0] as String).intern(), threshold)

            // Rejects only raised limits: maxLevel 81 throws, while maxLevel 10 or threshold 40
            // passes; values below the defaults, negatives included, are accepted unchecked.
            if (maxLevel > MAX_LEVEL_DEFAULT || threshold > THRESHOLD_DEFAULT) {
                val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                val message = arrayOfNulls<Any>(1)
                decodeString(
                    47 - Process.getGidForName(""),
                    globalActionKeyTimeout.compareTo(0L) + 198,
                    (36309 - TextUtils.getOffsetAfter("", 0)).toChar(),
                    message
                )
                // The exception leaves the constructor uncaught by createConfig, so getConfig
                // stores no instance and the next call tries again.
                throw RuntimeException((message[0] as String).intern())
            }
        }
    }

    private constructor() : this(null)

    /**
     * Routes through dispatch, whose three hash arguments are ignored, so the result is timeoutMs
     * as read by readTimeout.
     */
    fun getTimeoutMs(): Int =
        dispatch(arrayOf<Any>(this), -1446181253, 1446181253, System.identityHashCode(this)) as Int

    fun getThreshold(): Int {
        // With stateA still 21 from companion setup, stateB passes through 50, next is 56, which
        // is even, so the value is returned and stateB ends at 56.
        val current = stateA
        stateB = (current + 29) % 128
        val value = threshold
        val next = current + 35
        stateB = next % 128
        // parity guard on the call counters
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        return value
    }

    fun getMaxLevel(): Int {
        // With stateB at 0, next is 1, which is odd, so the value is returned and stateA becomes
        // 1; an odd stateB gives an even next and a NullPointerException instead.
        val current = stateB
        stateA = (current + 45) % 128
        val value = maxLevel
        val next = current + 1
        stateA = next % 128
        // parity guard on the call counters
        if (next % 2 == 0) {
            throw NullPointerException()
        }
        return value
    }

    companion object ConfigHolder {
        private const val TIMEOUT_DEFAULT_MS = 60000
        private const val MAX_LEVEL_DEFAULT = 80
        private const val THRESHOLD_DEFAULT = 40

        /**
         * Source bytes for decodeName; initEncodedBytes sets them to an empty array.
         */
        private var encodedBytes: ByteArray? = null

        private var encodedSize = 0

        /**
         * Shared instance guarded by getConfig's lock; getInstance and setInstance take no lock
         * themselves.
         */
        private var instance: AnalyticsConfig? = null

        /**
         * Characters decodeString reads from; when this array is empty, decodeString returns at
         * once.
         */
        private var encodedChars: CharArray? = null

        /**
         * Passed unchanged to the second reflective helper for every character.
         */
        private var seed = 0L

        // Call counters feeding the parity guards
        private var counterB = 0
        private var counterA = 0
        /**
         * stateA and stateB are the values the parity checks test; counterA and counterB change
         * only inside decodeString.
         */
        private var stateB = 0
        private var stateA = 0

        /**
         * Runs before any member is used, so encodedBytes and encodedChars are non-null by the
         * time decodeString dereferences them with !!.
         */
        init {
            initEncodedBytes()
            counterB = 0
            counterA = 1
            stateB = 0
            stateA = 1
            initTables()
            // Leaves stateA at 21 and stateB at 0, the starting point for the worked values in the
            // accessors.
            stateA = (stateB + 21) % 128
        }

        fun getInstance(): AnalyticsConfig? {
            // first and second differ by 10 and so share parity: the method throws exactly when
            // stateB is odd, and otherwise returns instance with stateA set to (stateB + 23) %
            // 128.
            val current = stateB
            val first = current + 13
            stateA = first % 128
            val result = instance
            if (first % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            val second = current + 23
            stateA = second % 128
            if (second % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            return result
        }

        fun setInstance(config: AnalyticsConfig?) {
            // Throws when stateB is odd, but instance is assigned before that check, so the new
            // value is kept even then. From stateB 0, first is 113, stateA becomes 113 and stateB
            // becomes 116.
            val first = stateB + 113
            var next = first % 128
            stateA = next
            val marker = if (first % 2 == 0) 7 else 50
            instance = config
            if (marker != 50) {
                throw NullPointerException()
            }
            next += 3
            stateB = next % 128
        }

        @JvmStatic
        fun getConfig(context: Context): AnalyticsConfig =
            synchronized(this) {
                if (getInstance() == null) {
                    // Using applicationContext keeps the cached instance from holding an Activity
                    // or another short-lived Context.
                    setInstance(createConfig(context.applicationContext))
                }
                getInstance()!!
            }

        private fun createConfig(context: Context): AnalyticsConfig {
            val packageName = context.packageName
            return try {
                // API 33 and later take the ApplicationInfoFlags overload, and older releases use
                // the int-flag form; both pass GET_META_DATA so that metaData is filled.
                val appInfo: PackageItemInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val flag = PackageManager.GET_META_DATA
                    context.packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.ApplicationInfoFlags.of(flag.toLong())
                    )
                } else {
                    val flag = PackageManager.GET_META_DATA
                    context.packageManager.getApplicationInfo(
                        packageName,
                        flag
                    )
                }
                // Substituting an empty Bundle keeps the constructor on the lookup path, where
                // every key then falls back to its default.
                val metaData = appInfo.metaData ?: android.os.Bundle()
                AnalyticsConfig(metaData)
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that cannot be found gives an instance with all defaults and no key
                // lookups.
                AnalyticsConfig()
            }
        }

        @JvmStatic
        fun dispatch(args: Array<Any>, inputHash: Int, seedHash: Int, secretHash: Int): Any {
            // inputHash, seedHash and secretHash are not read; every call ends in readTimeout.
            return readTimeout(args)
        }

        private fun readTimeout(args: Array<Any>): Any {
            // args[0] must be an AnalyticsConfig, or the cast throws ClassCastException.
            val config = args[0] as AnalyticsConfig
            val next = stateB + 123
            stateA = next % 128
            // Throws when stateB is odd; from stateB 0, next is 123, stateA becomes 123 and the
            // timeout is returned.
            val guard = next % 2 == 0
            val timeout = config.timeoutMs
            if (guard) {
                throw ArithmeticException("/ by zero")
            }
            return timeout
        }

        fun initTables() {
            // Leaves encodedChars empty, which sends decodeString down its early return.
            encodedChars = charArrayOf()
            seed = 5883159369525254095
        }

        fun initEncodedBytes() {
            encodedBytes = byteArrayOf()
            encodedSize = 29
        }

        // Decodes count characters of encodedChars starting at offset through reflectively resolved helpers.
        private fun decodeString(count: Int, offset: Int, outerKey: Char, dest: Array<Any?>) {
            // With no source characters, the method assigns dest at once and resolves none of the
            // reflective helpers.
            if (encodedChars!!.isEmpty()) {
                dest[0] = ""
                return
            }
            val world = DecodeState()
            val seedArray = LongArray(count)
            world.position = 0
            // The loop body never increments world.position; it relies on the third reflective
            // call, which receives world, to move it forward.
            while (world.position < count) {
                val index = world.position
                counterB = (counterA + 107) % 128
                val encoded = encodedChars!![offset + index]
                val cache = ReflectionCache.methodCache
                val seedDelta: Long = try {
                    // Each helper Method is looked up once by its integer id and cached in
                    // ReflectionCache.methodCache, so later characters skip class resolution.
                    var method = cache.get(-1082056856)
                    if (method == null) {
                        val classId = Drawable.resolveOpacity(0, 0) + 1908
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        val cls = ReflectionCache.resolveClass(
                            classId,
                            (1 - globalActionKeyTimeout.compareTo(0L)).toChar(),
                            View.combineMeasuredStates(0, 0) + 20
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = cls.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache.put(-1082056856, method)
                    }
                    (method as Method).invoke(null, encoded.code) as Long
                } catch (e: Throwable) {
                    // Method.invoke wraps a helper's exception in InvocationTargetException;
                    // rethrowing the cause surfaces the helper's own exception.
                    throw e.cause ?: e
                }
                val position = world.position.toLong()
                val currentSeed = seed
                // Each output slot combines the first helper's result with the current position,
                // the seed and outerKey's code.
                seedArray[index] = try {
                    var method = cache.get(1116823229)
                    if (method == null) {
                        val cls = ReflectionCache.resolveClass(
                            (ViewConfiguration.getTapTimeout() shr 16) + 472,
                            (-1 - TextUtils.indexOf("", '0', 0)).toChar(),
                            TextUtils.getOffsetBefore("", 0) + 53
                        ) as Class<*>
                        method = cls.getMethod(
                            "",
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache.put(1116823229, method)
                    }
                    (method as Method).invoke(null, seedDelta, position, currentSeed, outerKey.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                try {
                    var method = cache.get(-1046026790)
                    if (method == null) {
                        val cls = ReflectionCache.resolveClass(
                            2027 - TextUtils.getOffsetAfter("", 0),
                            (59587 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                            AndroidCharacter.getMirror('0').code - 28
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1046026790, method)
                    }
                    (method as Method).invoke(null, world, world)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                counterA = (counterB + 99) % 128
            }
            // The second pass narrows each long to a char through toInt, keeping only the low 16
            // bits; for example, 65601L becomes 'A' (65).
            val characters = CharArray(count)
            world.position = 0
            while (world.position < count) {
                val index = world.position
                val next = counterB + 35
                counterA = next % 128
                // When counterB + 35 is even, the slot is filled and world is advanced, then a
                // NullPointerException ends decoding.
                if (next % 2 == 0) {
                    characters[index] = seedArray[index].toInt().toChar()
                    try {
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-1046026790)
                        if (method == null) {
                            val cls = ReflectionCache.resolveClass(
                                2027 - TextUtils.getOffsetBefore("", 0),
                                (59588 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).toChar(),
                                View.MeasureSpec.makeMeasureSpec(0, 0) + 20
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 1, 0, name)
                            method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                            cache.put(-1046026790, method)
                        }
                        (method as Method).invoke(null, world, world)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    throw NullPointerException()
                }
                characters[index] = seedArray[index].toInt().toChar()
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(-1046026790)
                    if (method == null) {
                        val cls = ReflectionCache.resolveClass(
                            2027 - (ViewConfiguration.getLongPressTimeout() shr 16),
                            ((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 59588).toChar(),
                            Color.green(0) + 20
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 1, 0, name)
                        method = cls.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        cache.put(-1046026790, method)
                    }
                    (method as Method).invoke(null, world, world)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The result goes back through dest[0], the same one-element array pattern the
            // constructor reads from.
            dest[0] = String(characters)
        }

        // Builds a method name from encodedBytes by running subtraction.
        private fun decodeName(bitmask1: Int, bitmask2: Short, bitmask3: Int, dest: Array<Any?>) {
            // Every call shown passes bitmask3 as 0, so length is 1 and limit is 0, and the loop
            // returns after writing one byte without reading buffer.
            var sourceIndex = bitmask1 * 3 + 4
            var value = bitmask2 * 3 + 107
            val length = bitmask3 * 4 + 1
            val buffer = encodedBytes
            val chars = ByteArray(length)
            var index = -1
            val limit = length - 1
            if (buffer == null) {
                val previous = sourceIndex
                sourceIndex++
                value = previous + -limit
                index = -1
            }
            while (true) {
                index++
                chars[index] = value.toByte()
                if (index == limit) {
                    // The hibyte constructor with 0 maps each byte to the char with its unsigned
                    // value, in the range 0 to 255.
                    dest[0] = java.lang.String(chars, 0).toString()
                    return
                }
                // For longer names, each following byte is subtracted from the running value, and
                // the truncating toByte keeps only its low 8 bits.
                val delta = buffer!![sourceIndex]
                sourceIndex++
                value += -delta
            }
        }
    }
}
