/*
 * Reports package version data, device configuration, two system-feature flags, a platform name,
 * the network operator name and network, cellular and Bluetooth readiness for a given Context.
 * Feature names, permission names and some returned names are not held as literals. They are
 * rebuilt at runtime by the companion's two decoders, decodeString and decodeStringWithKey, which
 * write into a one-slot array that the caller reads, casts and interns. Both decoders call helper
 * methods found through ReflectionCache.loadClass and store each Method in
 * ReflectionCache.methodCache under a fixed key, so the reflective lookup happens only on the
 * first miss. Getters also advance companion counters modulo 128, and the parity of those counters
 * picks between code paths.
 */
package com.assaabloy.mobilekeys.api.analytics.device

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharWriter
import com.assaabloy.mobilekeys.api.analytics.device2.DeviceUtils
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import java.lang.reflect.Method

/**
 * Package version, configuration and both feature flags are read once at construction;
 * platformName, networkOperatorName, isPackageReady and the two availability checks query the
 * system on every call.
 */
class DeviceInfo(private val context: Context) {
    /**
     * Declared before the two flags because Kotlin runs property initializers in textual order and
     * both flag initializers read it.
     */
    private val packageManager = context.packageManager
    /**
     * The feature name is decoded into a one-element array, cast to String and interned before
     * hasSystemFeature is called; a null or non-String slot fails the cast during construction.
     * ExpandableListView.getPackedPositionChild(0L) returns -1 for a group position, so the offset
     * is 126 - (-1) = 127.
     */
    private val hasFeatureOneFlag = packageManager.hasSystemFeature(arrayOfNulls<Any>(1).also {
        decodeString(null, null, 126 - ExpandableListView.getPackedPositionChild(0L), "", it)
    }.let { (it[0] as String).intern() })
    /**
     * TextUtils.indexOf("", "") returns 0, so this offset is also 127.
     */
    private val hasFeatureTwoFlag = packageManager.hasSystemFeature(arrayOfNulls<Any>(1).also {
        decodeString(null, null, 127 - TextUtils.indexOf("", ""), "", it)
    }.let { (it[0] as String).intern() })
    /**
     * No initializer here: versionName and versionCode are assigned in the init block below, which
     * runs after every property initializer above it. Both stay null when package info cannot be
     * found.
     */
    private val versionName: String?
    private val versionCode: Long?
    private val configuration = context.resources.configuration

    /**
     * Returns the versionCode captured in init; the counter writes only steer parity and do not
     * change the returned value.
     */
    val versionCodeProperty: Long?
        get() {
            val base = callCounterB
            callCounterA = (base + 35) % 128
            val value = versionCode
            callCounterA = (base + 11) % 128
            return value
        }

    /**
     * Returns the versionName captured in init; null when the package lookup failed.
     */
    val versionNameProperty: String?
        get() {
            val step = callCounterB + 103
            callCounterA = step % 128
            val value: String?
            if (step % 2 == 0) {
                value = versionName
            } else {
                value = versionName
                val unused = 90 / 0
            }
            return value
        }

    /**
     * Returns the Configuration object taken from context.resources when this instance was built,
     * not one fetched at call time.
     */
    val configuration2: Configuration
        get() {
            val step = callCounterA + 87
            callCounterB = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            return configuration
        }

    /**
     * Returns the first feature flag, fixed at construction.
     */
    val hasFeatureOne: Boolean
        get() {
            val base = callCounterB
            callCounterA = (base + 37) % 128
            val value = hasFeatureOneFlag
            val step = base + 11
            callCounterA = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            return value
        }

    /**
     * Returns the second feature flag, fixed at construction.
     */
    val hasFeatureTwo: Boolean
        get() {
            val step = callCounterB + 29
            callCounterA = step % 128
            val value: Boolean
            if (step % 2 != 0) {
                value = hasFeatureTwoFlag
                val unused = 32 / 0
            } else {
                value = hasFeatureTwoFlag
            }
            return value
        }

    /**
     * The two constants sum to 1, so the four-argument evaluateAvailability takes its equal-to-1
     * branch and returns DeviceUtils.isCellularNetwork for this instance's context. The identity
     * hash cancels out and does not change the outcome.
     */
    val isSupportedDevice: Boolean
        get() = evaluateAvailability(arrayOf<Any?>(this), -1410645658, 1410645659, System.identityHashCode(this)) as Boolean

    /**
     * These constants sum to 0, not 1, so the dispatcher calls resolveInstalledApp. The result is
     * false when the decoded permission is missing, and otherwise DeviceUtils.isNetworkConnected.
     */
    val isTrustedEnvironment: Boolean
        get() = evaluateAvailability(arrayOf<Any?>(this), -882481580, 882481580, System.identityHashCode(this)) as Boolean

    /**
     * Returns one of three decoded names, chosen by which of two decoded system features the
     * device reports. complexToFraction(0, 0f, 0f) is 0, so featureOffset is 127. If the first
     * feature is present, step parity picks decode offset 68 or 127, since View.getDefaultSize(0,
     * 0) is 0. Otherwise a second feature is checked. When it is absent, a keyed decode result is
     * returned at once; when it is present, step parity picks the keyed decode arguments.
     */
    val platformName: String
        get() {
            val manager = context.packageManager
            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
            val featureOffset = 127 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
            val featureOut = arrayOfNulls<Any>(1)
            decodeString(null, null, featureOffset, "", featureOut)
            val result: Any?
            if (manager.hasSystemFeature((featureOut[0] as String).intern())) {
                val step = callCounterB + 93
                callCounterA = step % 128
                if (step % 2 != 0) {
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeString(null, null, View.getDefaultSize(0, 0) + 68, "", nameOut)
                    result = nameOut[0]
                } else {
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeString(null, null, 127 - View.getDefaultSize(0, 0), "", nameOut)
                    result = nameOut[0]
                }
            } else {
                val secondManager = context.packageManager
                val secondFeatureOut = arrayOfNulls<Any>(1)
                decodeString(null, null, TextUtils.getOffsetAfter("", 0) + 127, "", secondFeatureOut)
                // This early return bypasses the final intern below, so it interns its own result.
                if (!secondManager.hasSystemFeature((secondFeatureOut[0] as String).intern())) {
                    val seed = (4738 - TextUtils.indexOf("", '0', 0, 0)).toChar()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeStringWithKey("", "", Gravity.getAbsoluteGravity(0, 0), seed, "", nameOut)
                    return (nameOut[0] as String).intern()
                }
                val step = callCounterB + 109
                callCounterA = step % 128
                if (step % 2 == 0) {
                    val shift = TextUtils.lastIndexOf("", '0', 0, 0) + 943825200
                    val group = ExpandableListView.getPackedPositionForGroup(0)
                    val seed = (if (group < 0L) -1 else if (group == 0L) 0 else 1).toChar()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeStringWithKey("", "", shift, seed, "", nameOut)
                    result = nameOut[0]
                } else {
                    val shift = 943825200 % TextUtils.lastIndexOf("", '\u0004', 1, 1)
                    val group = ExpandableListView.getPackedPositionForGroup(1)
                    val seed = (if (group < 1L) -1 else if (group == 1L) 0 else 1).toChar()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeStringWithKey("", "", shift, seed, "", nameOut)
                    result = nameOut[0]
                }
            }
            // Decoded names are interned so equal names share one String instance; a non-String
            // result fails the cast here.
            return (result as String).intern()
        }

    /**
     * Reads networkOperatorName from the telephony system service. The cast throws if
     * getSystemService returns null.
     */
    val networkOperatorName: String?
        get() {
            val step = callCounterA + 71
            callCounterB = step % 128
            val child = ExpandableListView.getPackedPositionForChild(0, 0)
            val shift = (if (child < 0L) -1 else if (child == 0L) 0 else 1) + 586302222
            val seed = (Color.green(0) + 63437).toChar()
            val serviceOut = arrayOfNulls<Any>(1)
            decodeStringWithKey("", "", shift, seed, "", serviceOut)
            val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val operatorName = telManager.networkOperatorName
            val next = callCounterA + 119
            callCounterB = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return operatorName
        }

    /**
     * Returns false without touching Bluetooth when the decoded permission is not granted;
     * otherwise it returns DeviceUtils.isBluetoothEnabled. On a running device elapsedRealtime is
     * positive, so shift is -1286937614, and getPackedPositionGroup(0L) is 0, so seed is 52325.
     */
    val isPackageReady: Boolean
        get() {
            val step = callCounterB + 115
            callCounterA = step % 128
            val elapsed = SystemClock.elapsedRealtime()
            val shift = -1286937613 - (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1)
            val seed = (52325 - ExpandableListView.getPackedPositionGroup(0L)).toChar()
            val permissionOut = arrayOfNulls<Any>(1)
            decodeStringWithKey("", "", shift, seed, "", permissionOut)
            if (!DeviceUtils.hasPermission(context, (permissionOut[0] as String).intern())) {
                callCounterB = (callCounterA + 67) % 128
                return false
            }
            callCounterA = (callCounterB + 39) % 128
            return DeviceUtils.isBluetoothEnabled(context)
        }

    /**
     * The package lookup may return null; both fields then stay null rather than the constructor
     * throwing.
     */
    init {
        val pi: PackageInfo? = DeviceUtils.getPackageInfoOrNull(packageManager, context.packageName)
        versionName = pi?.versionName
        versionCode = pi?.let { DeviceUtils.getVersionCode(it) }
    }

    /**
     * Companion state is static, so it is shared by every DeviceInfo instance and every thread,
     * and no locks guard the counter updates.
     */
    companion object {
        /**
         * Holds the step values that buildName adds to its running sum; initTables sets it.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0

        /**
         * This block sits after nameBytes and nameSeed, so their initializers run first and
         * initTables then overwrites them. The properties declared below initialize after this
         * block.
         */
        init {
            initTables()
        }

        /**
         * Decoder counters: the decoders write them and only their parity picks branches.
         */
        private var decodeCounterA = 0
        private var decodeCounterB = 1
        /**
         * Getter counters: written by the getters, and only their parity is used to choose
         * branches.
         */
        private var callCounterA = 0
        private var callCounterB = 1
        /**
         * byteMode selects decodeString's byte path. When byteMode is false, charMode picks the
         * text-char path over the int-code path.
         */
        private var charMode = true
        private var byteMode = true
        /**
         * The substitution table read by decodeString. While it is empty, decodeString returns an
         * empty result before reading any other argument.
         */
        private var alphabet: CharArray? = charArrayOf()
        /**
         * Passed to a reflectively loaded Int-to-Int helper; the result is subtracted from every
         * char that decodeString produces.
         */
        private var alphabetKey = 2069601050
        /**
         * mixChar, mixInt and mixLong are each xored with the same 64-bit constant and folded into
         * every char that decodeStringWithKey produces.
         */
        private var mixChar = '\ue9e9'
        private var mixInt = -258088679
        private var mixLong = -6887075729790607079L

        /**
         * Reached through the dispatcher when first + second is 1. os[0] must be a DeviceInfo or
         * the cast throws.
         */
        private fun evaluateAvailability(os: Array<Any?>): Any {
            val info = os[0] as DeviceInfo
            val step = callCounterB + 123
            callCounterA = step % 128
            val guard = if (step % 2 != 0) 0 else 1
            val result = DeviceUtils.isCellularNetwork(info.context)
            if (guard == 0) {
                val unused = 6 / 0
            }
            return result
        }

        /**
         * Reached when first + second is not 1. KeyEvent.getMaxKeyCode() is below 65536, so the
         * shift term is 0 and shift becomes -1286937614. getOffsetBefore("", 0) is 0, giving seed
         * 52325. These are the same arguments isPackageReady uses, so both checks decode the same
         * permission name.
         */
        private fun resolveInstalledApp(os: Array<Any?>): Any {
            val info = os[0] as DeviceInfo
            val step = callCounterA + 1
            callCounterB = step % 128
            val infoContext = info.context
            val shift = (KeyEvent.getMaxKeyCode() shr 16) - 1286937614
            val seed = (52325 - TextUtils.getOffsetBefore("", 0)).toChar()
            val permissionOut = arrayOfNulls<Any>(1)
            decodeStringWithKey("", "", shift, seed, "", permissionOut)
            if (!DeviceUtils.hasPermission(infoContext, (permissionOut[0] as String).intern())) {
                val next = callCounterB + 81
                callCounterA = next % 128
                if (next % 2 != 0) {
                    throw NullPointerException()
                }
                return false
            }
            return DeviceUtils.isNetworkConnected(info.context)
        }

        // The mixed expression below always equals first + second.
        @JvmStatic
        fun evaluateAvailability(os: Array<Any?>, first: Int, second: Int, hash: Int): Any {
            // The two helper terms below expand to masked = second & ~first & ~hash and (~first |
            // second).inv() = first & ~second.
            val secondInverted = second.inv()
            val masked = (secondInverted or first or hash).inv()
            // Check one bit position at a time. With first=1, second=0, only the first and third
            // terms are nonzero: 477 - 476 = 1. With first=0, second=1, hash=0: -475 - 476 + 952 =
            // 1. With hash=1 instead: -475 + 476 = 1. With both set: 477 - 475 = 2. So hash
            // cancels out, and the test is first + second != 1.
            return if (first * 477 + second * -475 + ((first.inv() or second).inv() or masked) * -476 + masked * 952 +
                (first or (secondInverted or hash.inv())).inv() * 476 != 1
            ) {
                resolveInstalledApp(os)
            } else {
                evaluateAvailability(os)
            }
        }

        /**
         * Sets nameBytes to an empty array and nameSeed to 149. With nameBytes empty, buildName
         * only succeeds for count 0, because any larger count reads index 4 or beyond and throws.
         */
        @JvmStatic
        fun initTables() {
            nameBytes = byteArrayOf()
            nameSeed = 149
        }

        // Decodes an obfuscated string through a substitution alphabet into out[0].
        private fun decodeString(codes: IntArray?, text: String?, offset: Int, encoded: String?, out: Array<Any?>) {
            // alphabet!! throws if the table is null. An empty table returns before any argument
            // is examined.
            if (alphabet!!.isEmpty()) {
                out[0] = ""
                return
            }
            var raw: Any? = encoded
            if (encoded != null) {
                val step = decodeCounterB + 79
                decodeCounterA = step % 128
                raw = encoded.toByteArray(charset(""))
            }
            val bytes = raw as ByteArray?
            val chars = text?.toCharArray()
            val writer = CharWriter()
            // Each alphabet char is replaced by the result of a reflective Int-to-Char helper. The
            // mapped copy replaces the local table, so the shared alphabet array is left
            // unchanged.
            var table = alphabet
            if (table != null) {
                val step = decodeCounterB + 69
                decodeCounterA = step % 128
                val length = table.size
                val mapped = CharArray(length)
                var index = if (step % 2 == 0) 0 else 1
                while (index < length) {
                    val mappedChar: Char
                    try {
                        val args = arrayOf<Any?>(table[index].code)
                        val cache = ReflectionCache.methodCache
                        // The Method is cached under a fixed key, so loadClass and buildName run
                        // only on the first call. buildName gets count 0 here, so the method name
                        // is one character long.
                        var method = cache[1955049735]
                        if (method == null) {
                            val elapsed = SystemClock.elapsedRealtime()
                            val type = ReflectionCache.loadClass(
                                2186 - (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1),
                                (847 - TextUtils.indexOf("", "", 0)).toChar(),
                                AndroidCharacter.getMirror('0').code - 28
                            ) as Class<*>
                            val zero: Byte = 0
                            val nameOut = arrayOfNulls<Any>(1)
                            buildName(zero, zero.toInt(), (zero.toInt() or 0xa).toByte().toInt(), nameOut)
                            method = type.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType)
                            cache[1955049735] = method
                        }
                        mappedChar = (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps a helper's exception in InvocationTargetException.
                        // Rethrowing the cause lets the helper's own exception reach the caller,
                        // and a throwable without a cause is rethrown as is.
                        throw e.cause ?: e
                    }
                    mapped[index] = mappedChar
                    index++
                }
                table = mapped
            }
            // shiftValue is computed once per call and subtracted from every output char on all
            // three paths.
            val key = alphabetKey
            val shiftValue: Int
            try {
                val args = arrayOf<Any?>(key)
                val cache = ReflectionCache.methodCache
                var method = cache[-2058747952]
                if (method == null) {
                    val packed = ExpandableListView.getPackedPositionForChild(0, 0)
                    method = (ReflectionCache.loadClass(
                        938 - (if (packed < 0L) -1 else if (packed == 0L) 0 else 1),
                        ExpandableListView.getPackedPositionGroup(0L).toChar(),
                        Color.blue(0) + 17
                    ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    cache[-2058747952] = method
                }
                shiftValue = (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The path depends on the mode flags. With byteMode true, encoded bytes are used and
            // offset is added. With byteMode false and charMode true, text chars are used and
            // offset is subtracted. Otherwise int codes are used and offset is subtracted. On the
            // latter two paths, text and codes must be non-null.
            if (!byteMode) {
                if (charMode) {
                    val source = chars!!
                    writer.length = source.size
                    val result = CharArray(source.size)
                    writer.position = 0
                    // This loop never changes writer.position itself; it ends only once the
                    // reflective call below has moved position up to length.
                    while (true) {
                        val pos = writer.position
                        var end = writer.length
                        if (pos >= end) {
                            break
                        }
                        // The source is read back to front. With length 3, end becomes 2, so pos 0
                        // reads source[2] and pos 2 reads source[0]. Each source code minus offset
                        // must be a valid index in table.
                        end--
                        result[pos] = (table!![source[end - pos].code - offset].code - shiftValue).toChar()
                        // cached reflective step over the writer
                        try {
                            val args = arrayOf<Any?>(writer, writer)
                            val cache = ReflectionCache.methodCache
                            var method = cache[-397210164]
                            if (method == null) {
                                val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                val type = ReflectionCache.loadClass(
                                    1634 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                                    (View.resolveSize(0, 0) + 1134).toChar(),
                                    View.MeasureSpec.getSize(0) + 19
                                ) as Class<*>
                                val zero: Byte = 0
                                val nameOut = arrayOfNulls<Any>(1)
                                buildName(zero, zero.toInt(), (zero + 5).toByte().toInt(), nameOut)
                                method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                                cache[-397210164] = method
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        decodeCounterB = (decodeCounterA + 53) % 128
                    }
                    out[0] = String(result)
                    return
                }
                // The int-code path advances pos itself and mirrors it through writer.position on
                // each round, so it does not depend on any reflective step.
                val source = codes!!
                var pos = 0
                writer.length = source.size
                val result = CharArray(source.size)
                while (true) {
                    writer.position = pos
                    pos = writer.position
                    var end = writer.length
                    if (pos >= end) {
                        break
                    }
                    end--
                    result[pos] = (table!![source[end - pos] - offset].code - shiftValue).toChar()
                    pos++
                }
                out[0] = String(result)
                return
            }
            // Kotlin bytes are signed, so bytes above 127 are negative before offset is added. The
            // resulting table index must still land inside the table.
            val source = bytes!!
            writer.length = source.size
            val result = CharArray(source.size)
            writer.position = 0
            // As on the char path, the only exit is position reaching length, which this loop
            // leaves to the reflective call.
            while (true) {
                val pos = writer.position
                var end = writer.length
                if (pos >= end) {
                    out[0] = String(result)
                    return
                }
                decodeCounterA = (decodeCounterB + 103) % 128
                end--
                result[pos] = (table!![source[end - pos] + offset].code - shiftValue).toChar()
                // cached reflective step over the writer
                try {
                    val args = arrayOf<Any?>(writer, writer)
                    val cache = ReflectionCache.methodCache
                    var method = cache[-397210164]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            View.resolveSizeAndState(0, 0, 0) + 1634,
                            (1134 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                            Color.argb(0, 0, 0, 0) + 19
                        ) as Class<*>
                        val zero: Byte = 0
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(zero, zero.toInt(), (zero + 5).toByte().toInt(), nameOut)
                        method = type.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[-397210164] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
        }

        // Decodes an obfuscated string with a key schedule into out[0].
        private fun decodeStringWithKey(keyText: String?, maskText: String?, shift: Int, seed: Char, encoded: String?, out: Array<Any?>) {
            // An empty maskText gives an empty result before any other argument is checked.
            if (maskText == "") {
                out[0] = ""
                return
            }
            var counter = decodeCounterB
            val first = counter + 125
            decodeCounterA = first % 128
            val data: CharArray?
            if (encoded != null) {
                counter += 17
                decodeCounterA = counter % 128
                if (counter % 2 != 0) {
                    encoded.toCharArray()
                    throw NullPointerException()
                }
                data = encoded.toCharArray()
            } else {
                data = null
            }
            val mask = maskText?.toCharArray()
            val key: CharArray?
            if (keyText != null) {
                decodeCounterA = (decodeCounterB + 23) % 128
                key = keyText.toCharArray()
            } else {
                key = null
            }
            // Preconditions: maskText, keyText and encoded must be non-null or the !! operators
            // throw. The mask needs at least four chars because rounds read maskCopy[position %
            // 4]. The key needs at least three chars for keyCopy[2].
            val state = CipherState()
            val maskLength = mask!!.size
            val maskCopy = CharArray(maskLength)
            val keyLength = key!!.size
            val keyCopy = CharArray(keyLength)
            // Working copies, so the seed, the shift and the per-round rewrites never alter the
            // caller's arrays.
            System.arraycopy(mask, 0, maskCopy, 0, maskLength)
            System.arraycopy(key, 0, keyCopy, 0, keyLength)
            // The seed is xored into the first mask char, and the shift is added to the third key
            // char, wrapping within 16 bits.
            maskCopy[0] = (maskCopy[0].code xor seed.code).toChar()
            keyCopy[2] = keyCopy[2] + shift
            val size = data!!.size
            val result = CharArray(size)
            state.position = 0
            // Each round has four steps. Two reflective calls read keyIndex and maskIndex from
            // state. A third receives state plus mixed values. A fourth returns the next key char.
            // Key and mask are then rewritten at maskIndex, so every output char depends on all
            // earlier rounds, and reordering these calls changes every later char.
            while (state.position < size) {
                decodeCounterA = (decodeCounterB + 97) % 128
                val cache: MutableMap<Any?, Any?>
                val keyIndex: Int
                val maskIndex: Int
                try {
                    val args = arrayOf<Any?>(state)
                    cache = ReflectionCache.methodCache
                    var method = cache[386230242]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            2126 - View.getDefaultSize(0, 0),
                            ((android.os.Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19
                        ) as Class<*>
                        val zero: Byte = 0
                        val count = nameBytes!!.size.toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(zero, zero.toInt(), count.toInt(), nameOut)
                        method = type.getMethod(nameOut[0] as String, Any::class.java)
                        cache[386230242] = method
                    }
                    // keyIndex and maskIndex come from helpers and must be valid in keyCopy and
                    // maskCopy, or the array reads below throw.
                    keyIndex = (method as Method).invoke(null, *args) as Int
                    val secondArgs = arrayOf<Any?>(state)
                    var secondMethod = cache[-1684721868]
                    if (secondMethod == null) {
                        val classIndex = 973 - Color.red(0)
                        val minVolume = AudioTrack.getMinVolume()
                        secondMethod = (ReflectionCache.loadClass(
                            classIndex,
                            ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 36902).toChar(),
                            16 - View.resolveSize(0, 0)
                        ) as Class<*>).getMethod("", Any::class.java)
                        cache[-1684721868] = secondMethod
                    }
                    maskIndex = (secondMethod as Method).invoke(null, *secondArgs) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The mask char is picked by position modulo 4: position 5 reads maskCopy[1]. It
                // is then scaled by 32718 before being passed on.
                val mixed = maskCopy[state.position % 4].code * 32718
                val keyChar = keyCopy[keyIndex]
                try {
                    val args = arrayOf<Any?>(state, mixed, keyChar.code)
                    var method = cache[-1527941699]
                    if (method == null) {
                        val elapsed = SystemClock.elapsedRealtime()
                        val uptime = SystemClock.uptimeMillis()
                        val threadTime = SystemClock.currentThreadTimeMillis()
                        val type = ReflectionCache.loadClass(
                            (if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) + 1725,
                            (839 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)).toChar(),
                            18 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)
                        ) as Class<*>
                        val zero: Byte = 0
                        val nameOut = arrayOfNulls<Any>(1)
                        buildName(zero, zero.toInt(), zero.toInt(), nameOut)
                        method = type.getMethod(
                            nameOut[0] as String,
                            Any::class.java,
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType
                        )
                        cache[-1527941699] = method
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // This is the same scaling applied to the mask char at maskIndex; it feeds the
                // helper that yields the next key char.
                val mixedSecond = maskCopy[maskIndex].code * 32718
                val keyCharSecond = keyCopy[keyIndex]
                val nextKeyChar: Char
                try {
                    val args = arrayOf<Any?>(mixedSecond, keyCharSecond.code)
                    var method = cache[-201115866]
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            ExpandableListView.getPackedPositionChild(0L) + 906,
                            (25708 - View.getDefaultSize(0, 0)).toChar(),
                            17 - Color.green(0)
                        ) as Class<*>
                        method = type.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[-201115866] = method
                    }
                    nextKeyChar = (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The key is updated before the mask. The mask slot takes state.current as left by
                // the reflective calls, and the very next line reads that new value.
                keyCopy[maskIndex] = nextKeyChar
                maskCopy[maskIndex] = state.current
                val current = maskCopy[maskIndex]
                val pos = state.position
                // The output char is the xor of current, the input char and three fixed terms. The
                // Int and Char terms are cut to 32 and 16 bits before folding, and the whole
                // result is cut to one 16-bit char.
                result[pos] = (current.code.toLong() xor data[pos].code.toLong() xor
                    (mixLong xor 0xa06c311cf09de119uL.toLong()) xor
                    (mixInt.toLong() xor 0xa06c311cf09de119uL.toLong()).toInt().toLong() xor
                    (mixChar.code.toLong() xor 0xa06c311cf09de119uL.toLong()).toInt().toChar().code.toLong()).toInt().toChar()
                // Position is advanced only here, after all four calls, so the value those calls
                // see is the index being written.
                state.position = pos + 1
            }
            out[0] = String(result)
        }

        // Builds a reflective method name from the running sums of nameBytes.
        private fun buildName(base: Byte, count: Int, start: Int, out: Array<Any?>) {
            // Builds count*4+1 bytes. The first byte is 108 - start, and each later byte adds the
            // next nameBytes entry, starting at index base*4+4. For example, base 0, count 1,
            // start 0 gives five bytes: 108, then running sums with nameBytes[4] through
            // nameBytes[7].
            val table = nameBytes
            var index = base * 4 + 4
            var value = 108 - start
            val size = count * 4 + 1
            val built = ByteArray(size)
            var written: Int
            // When nameBytes is null, the first value also has index added and the start index
            // moves up by one; later reads go through table!!.
            if (table == null) {
                var nextIndex = index
                nextIndex++
                written = 0
                value = index + value
                index = nextIndex
            } else {
                written = 0
            }
            while (true) {
                val next = written + 1
                built[written] = value.toByte()
                // Stops after size bytes. With count 0, size is 1, so it returns after the first
                // byte without ever reading the table.
                if (next == size) {
                    // Each byte is masked with 0xff, so every char lies in 0..255 even after the
                    // running sum wraps.
                    out[0] = String(CharArray(built.size) { (built[it].toInt() and 0xff).toChar() })
                    return
                }
                val step = table!![index]
                index++
                written = next
                value = step + value
            }
        }
    }
}
