/*
 * Implements MobileKeysLogging by passing each operation to static methods found through
 * reflection and kept in ReflectionCache.methodCache under fixed integer keys. The constructor
 * hands a default LogConfig and the protocol logging URI to one such method, and stopLogging
 * passes the Context to another and returns its Log4keysReport. startLogging runs four stages.
 * Each stage reuses an Array held in a static field while its stored timestamp is within a fixed
 * window of a clock called through reflection; otherwise it builds a fresh Array and stores it
 * with a new timestamp, then compares the first ints of elements 0 and 1. Class, method and field
 * names come from the companion's decodeString, decodeName and decodeMethodName, and the companion
 * counters persist across calls and choose branches by parity.
 */
package com.assaabloy.mobilekeys.api.internal.logging

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.Toast
import com.assaabloy.mobilekeys.api.filelogger.Log4keysReport
import com.assaabloy.mobilekeys.api.filelogger.MobileKeysLogging
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState3
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.ArrayList

/**
 * Holds no logging state of its own beyond the Context. Everything else is either in the companion
 * or in static fields of the classes resolved at run time, so separate instances share cached
 * results and timestamps.
 */
class ReflectiveLogger(context: Context, protocolLoggingUri: String) : MobileKeysLogging {

    /**
     * Kept only for stopLogging, which passes it as the single argument to the report-producing
     * method.
     */
    private val context: Context = context

    /**
     * Companion state is shared by every instance and by both overridden methods. A branch taken
     * in one call can therefore depend on counter values left by an earlier call, even one made on
     * another instance.
     */
    companion object {
        /**
         * Delta table read by decodeName. startLogging also uses its size as a name key (the keyD
         * and keyF values), so it must be non-null by the time those lines run; the companion init
         * guarantees that.
         */
        private var nameTable: ByteArray? = null
        private var nameTableBase = 0
        private var methodNameTable: ByteArray? = null
        private var methodNameTableBase = 0
        /**
         * Assigned only in the companion init. decodeString reads it but never writes it, so the
         * step sums there are the same on every call.
         */
        private var decodeCounter = 0
        private var decodeState = 0
        /**
         * flowCounter and flowState are written in turn: each update sets one of them from the
         * other plus a constant, modulo 128. The parity of that sum selects between alternative
         * branches in startLogging and stopLogging.
         */
        private var flowCounter = 0
        private var flowState = 0
        /**
         * Set once in init. decodeString combines it with a second fixed constant and XORs the
         * result into every per-character value of its first pass.
         */
        private var decodeKey = 0L

        /**
         * Runs once when the class is first used, before any constructor or method. The
         * method-name table is set before the name table, and the two counter pairs start at 0 and
         * 1.
         */
        init {
            initMethodNameTable()
            decodeCounter = 0
            decodeState = 1
            initNameTable()
            flowCounter = 0
            flowState = 1
            decodeKey = -757060412048189910L
        }

        /**
         * Replaces nameTable with a new empty array and resets its base. Because it is public and
         * static, calling it later also changes what decodeName and the size-based keys in
         * startLogging produce.
         */
        @JvmStatic
        fun initNameTable() {
            nameTable = byteArrayOf()
            nameTableBase = 103
        }

        /**
         * Replaces methodNameTable, the delta table decodeMethodName reads. It is public and
         * static like initNameTable, so a later call affects every method name decoded afterwards.
         */
        @JvmStatic
        fun initMethodNameTable() {
            methodNameTable = byteArrayOf()
            methodNameTableBase = 84
        }

        // Decodes an encoded string with the given seed and stores the result in out[0].
        private fun decodeString(text: String?, seed: Int, out: Array<Any?>) {
            // Because decodeCounter stays 0, the step sums in this method are always 33, 5, 13 and
            // 119. All four are odd, so the plain char-array branch, the second per-character
            // branch and the final assignment to out[0] are the paths that run. decodeState is
            // left at 13 after a successful return.
            val step = decodeCounter + 33
            decodeState = step % 128
            val source: Any?
            if (step % 2 == 0) {
                val trap = 15 / 0
                source = if (text == null) text else text.toCharArray()
            } else if (text == null) {
                source = text
            } else {
                source = text.toCharArray()
            }
            // A null text reaches this cast unchanged and fails here, before any reflective call
            // is made.
            val chars = source as CharArray
            val state = DecodeState3()
            // The seed is stored in the shared state object rather than passed separately, so the
            // reflective per-character calls see it through state.
            state.seed = seed
            val length = chars.size
            // One Long per input character. The first pass fills it and the second pass reads it,
            // so its length fixes the output length.
            val mixed = LongArray(length)
            state.index = 0
            var failure: Throwable? = null
            // state.index is never incremented in this method. Each pass relies on the call cached
            // under -276662121, which receives state twice, to move it forward, and the loop ends
            // only once state.index reaches chars.size.
            while (true) {
                val index = state.index
                if (index >= chars.size) {
                    val decoded = CharArray(length)
                    // Resetting the index lets the second pass walk the same positions from 0 that
                    // the first pass filled.
                    state.index = 0
                    val step1 = decodeCounter + 5
                    decodeState = step1 % 128
                    val parity1 = step1 % 2
                    while (true) {
                        val position = state.index
                        if (position >= chars.size) {
                            val result = String(decoded)
                            val step2 = decodeCounter + 13
                            decodeState = step2 % 128
                            if (step2 % 2 == 0) {
                                throw NullPointerException()
                            }
                            // This is the only write to out[0]. Callers in startLogging read
                            // out[0] right after the call, which is sound because any failure
                            // throws out of this method instead of returning.
                            out[0] = result
                            return
                        }
                        val step2 = decodeCounter + 119
                        decodeState = step2 % 128
                        if (step2 % 2 == 0) {
                            decoded[position] = mixed[position].toInt().toChar()
                            try {
                                val args = arrayOf<Any?>(state, state)
                                val cache = ReflectionCache.methodCache
                                var method = cache.get(-276662121)
                                if (method == null) {
                                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                    val holder = ReflectionCache.resolveClass(
                                        1078 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                                        (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                                        19 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)) as Class<*>
                                    val keyA: Byte = 0
                                    val keyB: Byte = keyA
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeMethodName(keyA, keyB.toShort(), keyB.toInt(), nameOut)
                                    method = holder.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                                    cache.put(-276662121, method)
                                }
                                (method as Method).invoke(null, *args)
                            } catch (e1: Throwable) {
                                failure = e1
                                break
                            }
                            throw NullPointerException()
                        }
                        // toInt().toChar() keeps only the low 16 bits of each mixed value. For
                        // example, a mixed value of 0x10041 becomes the char 0x0041.
                        decoded[position] = mixed[position].toInt().toChar()
                        try {
                            val args = arrayOf<Any?>(state, state)
                            val cache = ReflectionCache.methodCache
                            // The advance method is resolved once and then served from the shared
                            // cache. The same key is filled from three places in this method, and
                            // whichever runs first wins, so all three lookups must find the same
                            // method with the (Object, Object) signature.
                            var method = cache.get(-276662121)
                            if (method == null) {
                                val holder = ReflectionCache.resolveClass(
                                    KeyEvent.getModifierMetaStateMask().toByte() + 1079,
                                    (ImageFormat.getBitsPerPixel(0) + 1).toChar(),
                                    19 - (ViewConfiguration.getLongPressTimeout() shr 16)) as Class<*>
                                val keyA: Byte = 0
                                val keyB: Byte = keyA
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeMethodName(keyA, keyB.toShort(), keyB.toInt(), nameOut)
                                method = holder.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                                cache.put(-276662121, method)
                            }
                            (method as Method).invoke(null, *args)
                        } catch (e1: Throwable) {
                            failure = e1
                            break
                        }
                    }
                    break
                }
                // First pass: the character code plus state twice go to the method cached under
                // -810763621, and its Long result becomes that position's mixed value before the
                // key is applied.
                val symbol = chars[index]
                // Declared outside the try so the advance call below reuses the map fetched for
                // the per-character call.
                lateinit var cache: MutableMap<Any?, Any?>
                var mixedValue = 0L
                try {
                    val args = arrayOfNulls<Any>(3)
                    args[2] = state
                    args[1] = state
                    args[0] = symbol.code
                    cache = ReflectionCache.methodCache
                    var method = cache.get(-810763621)
                    if (method == null) {
                        val holder = ReflectionCache.resolveClass(View.resolveSize(0, 0) + 1008,
                            (62684 - (ViewConfiguration.getEdgeSlop() shr 16)).toChar(),
                            18 - (ViewConfiguration.getKeyRepeatDelay() shr 16)) as Class<*>
                        val keyA: Byte = 0
                        val keyB: Byte = (keyA + 1).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        // decodeMethodName with keyA 0 builds a name of 1 - 0*4 = 1 character, so
                        // no entry of methodNameTable is read for it.
                        decodeMethodName(keyA, keyB.toShort(), (keyB - 1).toByte().toInt(), nameOut)
                        // The looked-up method must accept a primitive int followed by two
                        // Objects, matching the boxed Int and the two state references in args.
                        method = holder.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                            Any::class.java, Any::class.java)
                        cache.put(-810763621, method)
                    }
                    mixedValue = (method as Method).invoke(null, *args) as Long
                } catch (e1: Throwable) {
                    failure = e1
                    break
                }
                // XOR is associative, so XORing with decodeKey and then the constant is the same
                // as XORing with one combined key. Changing either value changes every decoded
                // string.
                mixed[index] = mixedValue xor (decodeKey xor 0xFAA7149655534266uL.toLong())
                try {
                    val args = arrayOf<Any?>(state, state)
                    var method = cache.get(-276662121)
                    if (method == null) {
                        val classId = 1078 - (KeyEvent.getMaxKeyCode() shr 16)
                        val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val packedChild1 = ExpandableListView.getPackedPositionForChild(0, 0)
                        val holder = ReflectionCache.resolveClass(classId,
                            ((if (packedChild < 0L) -1 else if (packedChild == 0L) 0 else 1) + 1).toChar(),
                            (if (packedChild1 < 0L) -1 else if (packedChild1 == 0L) 0 else 1) + 20) as Class<*>
                        val keyA: Byte = 0
                        val keyB: Byte = keyA
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeMethodName(keyA, keyB.toShort(), keyB.toInt(), nameOut)
                        method = holder.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache.put(-276662121, method)
                    }
                    (method as Method).invoke(null, *args)
                    // The loop continues only after the advance call succeeds. Any failure falls
                    // through to the break below with failure set.
                    continue
                } catch (e1: Throwable) {
                    failure = e1
                }
                break
            }
            // Every exit from the loop that reaches this point has set failure, hence the non-null
            // assertion. Method.invoke wraps a target's exception in InvocationTargetException, so
            // the cause is rethrown when present and the throwable itself otherwise.
            val cause = failure!!.cause
            if (cause != null) {
                throw cause
            }
            throw failure
        }

        /**
         * Builds keyB*3+1 bytes as a running sum. The first byte is 104 - keyC, and each later
         * byte adds the next nameTable entry, starting at index keyA+5. For example, keyA -1 and
         * keyB 1 give four bytes using nameTable[4..6] as deltas. Every call in startLogging
         * passes keyB 0, so the size is 1 and the loop returns before reading the table.
         */
        private fun decodeName(keyA: Byte, keyB: Short, keyC: Short, out: Array<Any?>) {
            var value = 104 - keyC
            val table = nameTable
            var tableIndex = keyA + 4
            val size = keyB * 3 + 1
            val bytes = ByteArray(size)
            val last = size - 1
            var position: Int
            // With a null table, the start value is raised by size-1; with a table present, it
            // stays 104 - keyC. Writing starts at position 0 either way.
            if (table == null) {
                position = 0
                value = last + value
            } else {
                position = 0
            }
            while (true) {
                // The index is advanced before the byte is stored, which is why the first delta
                // comes from keyA+5 rather than keyA+4.
                tableIndex++
                bytes[position] = value.toByte()
                if (position == last) {
                    // The String(bytes, hibyte) constructor with hibyte 0 maps each byte to the
                    // char of its unsigned value, 0 to 255. Because toByte keeps only the low 8
                    // bits, the running sums wrap modulo 256.
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                position++
                value += table!![tableIndex]
            }
        }

        /**
         * Uses the same running-sum scheme as decodeName but subtracts deltas. The size is 1 -
         * keyA*4, the start value is 106 - keyB*4, and deltas are read from offset*2+4 onward
         * (offset*2+5 when the table is null, with the start value lowered by size-1). Every call
         * here passes keyA 0, which gives a one-character name and reads no table entry.
         */
        private fun decodeMethodName(keyA: Byte, keyB: Short, offset: Int, out: Array<Any?>) {
            val table = methodNameTable
            var value = 106 - keyB * 4
            val size = 1 - keyA * 4
            var tableIndex = offset * 2 + 4
            val bytes = ByteArray(size)
            // position starts at -1 because the loop increments it before each store, so the first
            // byte lands at index 0.
            var position = -1
            val last = size - 1
            if (table == null) {
                tableIndex++
                position = -1
                value = -last + value
            }
            while (true) {
                position++
                bytes[position] = value.toByte()
                if (position == last) {
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                // The delta is read before the index advances, so with offset 0 the first delta
                // used is methodNameTable[4].
                val delta = table!![tableIndex]
                tableIndex++
                value = -delta + value
            }
        }
    }

    init {
        // The configuration is built from the constructor's Context using the builder's defaults.
        // It is handed off at once and not kept by this class.
        val config = LogConfig.Builder(context).withDefaults().build()
        try {
            val args = arrayOf<Any?>(config, protocolLoggingUri)
            val cache = ReflectionCache.methodCache
            // The setup method is cached process-wide under 1410030469, so only the first instance
            // pays for class resolution and lookup.
            var method = cache.get(1410030469)
            if (method == null) {
                val classId = 379 - (ViewConfiguration.getTouchSlop() shr 8)
                val marker = ((ViewConfiguration.getFadingEdgeLength() shr 16) + 15513).toChar()
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                method = (ReflectionCache.resolveClass(classId, marker,
                    46 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)) as Class<*>)
                    .getMethod("", LogConfig::class.java, String::class.java)
                cache.put(1410030469, method)
            }
            (method as Method).invoke(null, *args)
        } catch (e: Throwable) {
            // A failure in the setup call escapes the constructor as the target's own exception
            // when there is one. No instance is returned in that case.
            val cause = e.cause
            if (cause != null) {
                throw cause
            }
            throw e
        }
    }

    /**
     * Runs four gated stages. Each one gets an Array either from a static field, while that
     * stage's stored timestamp is fresh, or from a producer method, after which the new Array and
     * the current clock value are stored. The no-argument start method at the end of stage three
     * runs only when stage three's element-0 and element-1 ints agree, and stage four runs after
     * it. Reflective failures unwind to the end of the method and are rethrown unwrapped.
     */
    override fun startLogging() {
        val step = flowCounter + 61
        // For example, with flowCounter 0 this sets flowState to 61. Later parity choices in this
        // method read that value.
        flowState = step % 128
        val parity = step % 2
        val clockClassSeed = View.resolveSizeAndState(0, 0, 0) + 43963
        val clockClassOut = arrayOfNulls<Any>(1)
        // The clock class and method names are produced once per call. Each timestamp read then
        // resolves them with Class.forName and getDeclaredMethod and casts the result to Long, so
        // the target must be a static no-argument method returning a long.
        decodeString("", clockClassSeed, clockClassOut)
        val clockClassName = (clockClassOut[0] as String).intern()
        val clockMethodSeed = 952 - TextUtils.lastIndexOf("", '0')
        val clockMethodOut = arrayOfNulls<Any>(1)
        decodeString("", clockMethodSeed, clockMethodOut)
        val clockMethodName = (clockMethodOut[0] as String).intern()
        var failure: Throwable? = null
        // The labelled do-while(false) blocks serve as jump targets. In stage one, break@l3 means
        // recompute, break@l2 means the reused result is ready, and break@l1 means a reflective
        // failure that goes to the unwrapping code at the end.
        l1@ do {
            var keyA: Byte = 0
            var keyB: Byte = 0
            var keyC: Byte = 0
            lateinit var stageOne: Array<Any?>
            l2@ do {
                l3@ do {
                    try {
                        val classId = 1078 - (KeyEvent.getMaxKeyCode() shr 16)
                        val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                        val holder = ReflectionCache.resolveClass(classId,
                            (if (packedGroup < 0L) -1 else if (packedGroup == 0L) 0 else 1).toChar(),
                            19 - (ViewConfiguration.getLongPressTimeout() shr 16)) as Class<*>
                        // keyA -1 and keyB 0 stay fixed for the whole method. keyB 0 means every
                        // decodeName call below builds a one-character name chosen by its third
                        // argument alone.
                        keyA = -1
                        keyB = (keyA + 1).toByte()
                        keyC = (keyB + 5).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), keyC.toShort(), nameOut)
                        // Reads the stage-one timestamp from a static long field. The same name,
                        // built with keyC, is used when the timestamp is written after a
                        // recompute.
                        val lastSync = holder.getField(nameOut[0] as String).getLong(null)
                        // -1 marks a field that has never been stamped, so stage one always
                        // recomputes on first use.
                        if (lastSync == -1L) {
                            break@l3
                        }
                        // A stored result is stale once lastSync + 1868 is below the clock value.
                        // For example, with lastSync 5000, a clock of 6000 gives 6868 ≥ 6000 and
                        // the result is reused, while a clock of 7000 forces a recompute. The
                        // units are whatever the clock method returns.
                        if (lastSync + 1868L < (Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                .invoke(null) as Long)) {
                            break@l3
                        }
                    } catch (e1: Exception) {
                        // Any failure while reading the field or the clock is replaced by a bare
                        // RuntimeException, so the original cause is not kept on this path.
                        throw RuntimeException()
                    }
                    // The stored result is still fresh, reuse it.
                    val step1 = flowCounter + 7
                    // flowState changes here only on the reuse path, so recomputing and reusing
                    // leave different counter values for later parity checks.
                    flowState = step1 % 128
                    val parity1 = step1 % 2
                    val holder = ReflectionCache.resolveClass(View.MeasureSpec.getSize(0) + 1078,
                        KeyEvent.keyCodeFromString("").toChar(),
                        (ViewConfiguration.getFadingEdgeLength() shr 16) + 19) as Class<*>
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeName(keyA, keyB.toShort(), keyB.toShort(), nameOut)
                    // Reads the cached Array from the static field named with keyB as the third
                    // key, the same name the recompute path writes to.
                    val cached = holder.getField(nameOut[0] as String).get(null)
                    try {
                        // The second constant here, -1132064756, also appears as the second
                        // argument of the stage-one producer, so reuse and recompute use the same
                        // value.
                        val args = arrayOf<Any?>(-1132064756, 0)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(299110162)
                        if (method == null) {
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val methodHolder = ReflectionCache.resolveClass(
                                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 1078,
                                View.MeasureSpec.getMode(0).toChar(), 18 - ImageFormat.getBitsPerPixel(0)) as Class<*>
                            val methodNameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                            val methodName = methodNameOut[0] as String
                            val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            method = methodHolder.getMethod(methodName, *types)
                            cache.put(299110162, method)
                        }
                        // The token method under 299110162 is filled from many branches in this
                        // method. Each one looks it up with (int, int) parameters and a name from
                        // decodeName(keyA, keyB, 3), so every branch must resolve the same method.
                        val token = (method as Method).invoke(null, *args) as Int
                        val selectArgs = arrayOf<Any?>(cached, token)
                        var selector = cache.get(1817752003)
                        if (selector == null) {
                            val classId = (android.os.Process.myPid() shr 22) + 2572
                            val length = PointF.length(0.0f, 0.0f)
                            selector = (ReflectionCache.resolveClass(classId,
                                (20603 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1)).toChar(),
                                18 - ExpandableListView.getPackedPositionType(0L)) as Class<*>)
                                .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                            cache.put(1817752003, selector)
                        }
                        // The selector takes the cached Array and the token and returns the Array
                        // used as stageOne. break@l2 then skips the recompute block.
                        stageOne = (selector as Method).invoke(null, *selectArgs) as Array<Any?>
                        break@l2
                    } catch (e1: Throwable) {
                        failure = e1
                        break@l1
                    }
                } while (false)
                // Recompute the result and store it together with a new timestamp.
                val idClassSeed = Gravity.getAbsoluteGravity(0, 0) + 53003
                val idClassOut = arrayOfNulls<Any>(1)
                decodeString("", idClassSeed, idClassOut)
                val idClass = Class.forName((idClassOut[0] as String).intern())
                val idMethodSeed = 34721 - TextUtils.getOffsetAfter("", 0)
                val idMethodOut = arrayOfNulls<Any>(1)
                decodeString("", idMethodSeed, idMethodOut)
                val instanceId = idClass.getMethod((idMethodOut[0] as String).intern(), Any::class.java)
                    .invoke(null, this) as Int
                try {
                    val args = arrayOf<Any?>(instanceId, -1132064756)
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(-588393519)
                    if (method == null) {
                        val methodHolder = ReflectionCache.resolveClass(
                            1078 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                            TextUtils.getTrimmedLength("").toChar(), 19 - TextUtils.indexOf("", "")) as Class<*>
                        // The third decodeName key here is the size of nameTable, so replacing the
                        // table through initNameTable changes which method name is looked up.
                        val keyD = nameTable!!.size.toByte()
                        val methodNameOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), keyD.toShort(), methodNameOut)
                        val methodName = methodNameOut[0] as String
                        val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        method = methodHolder.getMethod(methodName, *types)
                        cache.put(-588393519, method)
                    }
                    // The producer under -588393519 takes (instanceId, -1132064756) and returns
                    // the fresh stage-one Array.
                    stageOne = (method as Method).invoke(null, *args) as Array<Any?>
                } catch (e1: Throwable) {
                    failure = e1
                    break@l1
                }
                val target = ReflectionCache.resolveClass(android.os.Process.getGidForName("") + 1079,
                    (TextUtils.lastIndexOf("", '0', 0) + 1).toChar(),
                    19 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>
                val fieldOut = arrayOfNulls<Any>(1)
                decodeName(keyA, keyB.toShort(), keyB.toShort(), fieldOut)
                // The fresh Array is written before the timestamp below, under the same field name
                // that the reuse path reads.
                target.getField(fieldOut[0] as String).set(null, stageOne)
                val now: Long = try {
                    Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                } catch (e1: Exception) {
                    // A clock failure at this point also surfaces as a bare RuntimeException.
                    throw RuntimeException()
                }
                val stampHolder = ReflectionCache.resolveClass(1078 - Gravity.getAbsoluteGravity(0, 0),
                    TextUtils.getOffsetAfter("", 0).toChar(), 19 - TextUtils.getCapsMode("", 0, 0)) as Class<*>
                val stampOut = arrayOfNulls<Any>(1)
                decodeName(keyA, keyB.toShort(), keyC.toShort(), stampOut)
                // The timestamp is written under the keyC name, the same one read by the freshness
                // check, which makes the next call within the window take the reuse path.
                stampHolder.getField(stampOut[0] as String).set(null, now)
            } while (false)
            // Stage one compares the first int of element 0 with the first int of element 1, and
            // that outcome selects between the two branches below.
            val expected = (stageOne[1] as IntArray)[0]
            val actual = (stageOne[0] as IntArray)[0]
            if (actual == expected) {
                // On a match, element 3's first int passes through the token method with 0, and
                // the token plus stageOne go to the selector. Both results are discarded.
                val ticket = (stageOne[3] as IntArray)[0]
                try {
                    val args = arrayOf<Any?>(ticket, 0)
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(299110162)
                    if (method == null) {
                        val classId = 1078 - (ViewConfiguration.getTapTimeout() shr 16)
                        val marker = View.combineMeasuredStates(0, 0).toChar()
                        val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                        val methodHolder = ReflectionCache.resolveClass(classId, marker,
                            (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 18) as Class<*>
                        val methodNameOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                        val methodName = methodNameOut[0] as String
                        val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        method = methodHolder.getMethod(methodName, *types)
                        cache.put(299110162, method)
                    }
                    val token = (method as Method).invoke(null, *args) as Int
                    val selectArgs = arrayOf<Any?>(stageOne, token)
                    var selector = cache.get(1817752003)
                    if (selector == null) {
                        selector = (ReflectionCache.resolveClass(-16774644 - Color.rgb(0, 0, 0),
                            (20603 - Color.blue(0)).toChar(),
                            18 - ExpandableListView.getPackedPositionType(0L)) as Class<*>)
                            .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                        cache.put(1817752003, selector)
                    }
                    (selector as Method).invoke(null, *selectArgs)
                } catch (e1: Throwable) {
                    failure = e1
                    break@l1
                }
            } else {
                ArrayList<Any?>().add(stageOne[2] as String)
                Toast.makeText(null, actual / ((actual - 1) * actual % 2), 0).show()
                val ticket = (stageOne[3] as IntArray)[0]
                try {
                    val args = arrayOf<Any?>(ticket, 0)
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(299110162)
                    if (method == null) {
                        val cpuTime = android.os.Process.getElapsedCpuTime()
                        val methodHolder = ReflectionCache.resolveClass(
                            1079 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1),
                            ExpandableListView.getPackedPositionGroup(0L).toChar(),
                            18 - TextUtils.indexOf("", '0', 0, 0)) as Class<*>
                        val methodNameOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                        val methodName = methodNameOut[0] as String
                        val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        method = methodHolder.getMethod(methodName, *types)
                        cache.put(299110162, method)
                    }
                    val token = (method as Method).invoke(null, *args) as Int
                    val selectArgs = arrayOf<Any?>(stageOne, token)
                    var selector = cache.get(1817752003)
                    if (selector == null) {
                        selector = (ReflectionCache.resolveClass(TextUtils.lastIndexOf("", '0') + 2573,
                            (20602 - TextUtils.indexOf("", '0', 0, 0)).toChar(), TextUtils.indexOf("", '0') + 19)
                            as Class<*>).getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                        cache.put(1817752003, selector)
                    }
                    (selector as Method).invoke(null, *selectArgs)
                } catch (e1: Throwable) {
                    failure = e1
                    break@l1
                }
            }
            // Stage two follows the same reuse-or-recompute pattern. Its field reads and clock
            // failures leave through break@l4, which reaches the RuntimeException after this block
            // instead of the unwrapping code.
            l4@ do {
                var keyD: Byte = 0
                var lastRefresh = 0L
                var error: Exception?
                try {
                    val holder = ReflectionCache.resolveClass(Drawable.resolveOpacity(0, 0) + 1078,
                        (TextUtils.indexOf("", '0') + 1).toChar(),
                        18 - ExpandableListView.getPackedPositionChild(0L)) as Class<*>
                    // keyB or 6 is 6, the key for the stage-two timestamp name. The write after a
                    // recompute also uses keyD.
                    keyD = (keyB.toInt() or 6).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeName(keyA, keyB.toShort(), keyD.toShort(), nameOut)
                    lastRefresh = holder.getField(nameOut[0] as String).getLong(null)
                } catch (e2: Exception) {
                    error = e2
                    break@l4
                }
                lateinit var stageTwo: Array<Any?>
                l5@ do {
                    // A value of -1 skips the freshness test and goes straight to recomputing.
                    if (lastRefresh != -1L) {
                        val step1 = flowState + 109
                        flowCounter = step1 % 128
                        val parity1 = step1 % 2
                        // The stage-two window is 1993. For example, lastRefresh 1000 keeps the
                        // cached result through a clock value of 2993, and 2994 recomputes.
                        val deadline = lastRefresh + 1993L
                        val now: Long = try {
                            Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                        } catch (e2: Exception) {
                            error = e2
                            break@l4
                        }
                        if (deadline >= now) {
                            // The parity of flowState+17 picks one of two reuse branches. Both
                            // read the cached Array from the field named with key 7. They differ
                            // only in the second token argument, 1 in the odd branch and 0 in the
                            // even one.
                            val step2 = flowState + 17
                            flowCounter = step2 % 128
                            var selected: Any? = null
                            if (step2 % 2 != 0) {
                                val classId = View.getDefaultSize(0, 0) + 1078
                                val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                                val holder = ReflectionCache.resolveClass(classId,
                                    (1 - (if (actionTimeout < 0L) -1 else if (actionTimeout == 0L) 0 else 1)).toChar(),
                                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), (keyB.toInt() or 7).toByte().toShort(), nameOut)
                                val cached = holder.getField(nameOut[0] as String).get(null)
                                try {
                                    val args = arrayOf<Any?>(1302343751, 1)
                                    val cache = ReflectionCache.methodCache
                                    var method = cache.get(299110162)
                                    if (method == null) {
                                        val methodHolder = ReflectionCache.resolveClass(Color.argb(0, 0, 0, 0) + 1078,
                                            (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                                            TextUtils.indexOf("", "") + 19) as Class<*>
                                        val methodNameOut = arrayOfNulls<Any>(1)
                                        decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                                        val methodName = methodNameOut[0] as String
                                        val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType)
                                        method = methodHolder.getMethod(methodName, *types)
                                        cache.put(299110162, method)
                                    }
                                    val token = (method as Method).invoke(null, *args) as Int
                                    val selectArgs = arrayOf<Any?>(cached, token)
                                    var selector = cache.get(1817752003)
                                    if (selector == null) {
                                        val selectorClassId = TextUtils.indexOf("", '0', 0, 0) + 2573
                                        val threadTime = SystemClock.currentThreadTimeMillis()
                                        selector = (ReflectionCache.resolveClass(selectorClassId,
                                            (20604 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1))
                                                .toChar(),
                                            17 - KeyEvent.getModifierMetaStateMask().toByte()) as Class<*>)
                                            .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                        cache.put(1817752003, selector)
                                    }
                                    selected = (selector as Method).invoke(null, *selectArgs)
                                } catch (e2: Throwable) {
                                    failure = e2
                                    break@l1
                                }
                            } else {
                                val holder = ReflectionCache.resolveClass(TextUtils.indexOf("", '0', 0) + 1079,
                                    (android.os.Process.myTid() shr 22).toChar(),
                                    android.os.Process.getGidForName("") + 20) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), (keyB.toInt() or 7).toByte().toShort(), nameOut)
                                val cached = holder.getField(nameOut[0] as String).get(null)
                                try {
                                    val args = arrayOf<Any?>(1302343751, 0)
                                    val cache = ReflectionCache.methodCache
                                    var method = cache.get(299110162)
                                    if (method == null) {
                                        val methodHolder = ReflectionCache.resolveClass(
                                            1078 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                                            (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                            Color.argb(0, 0, 0, 0) + 19) as Class<*>
                                        val methodNameOut = arrayOfNulls<Any>(1)
                                        decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                                        val methodName = methodNameOut[0] as String
                                        val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType)
                                        method = methodHolder.getMethod(methodName, *types)
                                        cache.put(299110162, method)
                                    }
                                    val token = (method as Method).invoke(null, *args) as Int
                                    val selectArgs = arrayOf<Any?>(cached, token)
                                    var selector = cache.get(1817752003)
                                    if (selector == null) {
                                        selector = (ReflectionCache.resolveClass(
                                            KeyEvent.getModifierMetaStateMask().toByte() + 2573,
                                            ((ViewConfiguration.getPressedStateDuration() shr 16) + 20603).toChar(),
                                            18 - TextUtils.getTrimmedLength("")) as Class<*>)
                                            .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                        cache.put(1817752003, selector)
                                    }
                                    selected = (selector as Method).invoke(null, *selectArgs)
                                } catch (e2: Throwable) {
                                    failure = e2
                                    break@l1
                                }
                            }
                            try {
                                // The cast confirms the selector returned an Array. break@l5 then
                                // skips the recompute and goes to the stage-two check.
                                stageTwo = selected as Array<Any?>
                                break@l5
                            } catch (e2: Throwable) {
                                failure = e2
                                break@l1
                            }
                        }
                    }
                    // Recompute: a Context comes from a static no-argument method of a class named
                    // by decodeString. A non-null result is replaced by its applicationContext
                    // before use.
                    val providerSeed = 4079 - Color.red(0)
                    val providerOut = arrayOfNulls<Any>(1)
                    decodeString("", providerSeed, providerOut)
                    val providerClass = Class.forName((providerOut[0] as String).intern())
                    val contextSeed = 49003 - TextUtils.indexOf("", "", 0)
                    val contextOut = arrayOfNulls<Any>(1)
                    decodeString("", contextSeed, contextOut)
                    var appContext = providerClass.getMethod((contextOut[0] as String).intern()).invoke(null) as Context?
                    if (appContext != null) {
                        appContext = appContext.applicationContext
                    }
                    val idClassSeed = 53003 - View.resolveSizeAndState(0, 0, 0)
                    val idClassOut = arrayOfNulls<Any>(1)
                    decodeString("", idClassSeed, idClassOut)
                    val idClass = Class.forName((idClassOut[0] as String).intern())
                    val idMethodSeed = View.resolveSizeAndState(0, 0, 0) + 34721
                    val idMethodOut = arrayOfNulls<Any>(1)
                    decodeString("", idMethodSeed, idMethodOut)
                    val instanceId = idClass.getMethod((idMethodOut[0] as String).intern(), Any::class.java)
                        .invoke(null, this) as Int
                    try {
                        // The producer under -200742672 takes (Context, int, int). Its last
                        // argument, 1302343751, matches the first token argument on the reuse
                        // path.
                        val args = arrayOf<Any?>(appContext, instanceId, 1302343751)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-200742672)
                        if (method == null) {
                            val methodHolder = ReflectionCache.resolveClass(
                                1078 - (ViewConfiguration.getTouchSlop() shr 8),
                                TextUtils.getOffsetAfter("", 0).toChar(), 18 - TextUtils.indexOf("", '0')) as Class<*>
                            val methodNameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), keyC.toShort(), methodNameOut)
                            val methodName = methodNameOut[0] as String
                            val types = arrayOf<Class<*>?>(Context::class.java, Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType)
                            method = methodHolder.getMethod(methodName, *types)
                            cache.put(-200742672, method)
                        }
                        stageTwo = (method as Method).invoke(null, *args) as Array<Any?>
                    } catch (e2: Throwable) {
                        failure = e2
                        break@l1
                    }
                    // Nothing is stored when no Context was obtained. In that case the field and
                    // timestamp keep their old values and the next call recomputes again.
                    if (appContext != null) {
                        val target = ReflectionCache.resolveClass(TextUtils.indexOf("", "", 0, 0) + 1078,
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                            18 - TextUtils.indexOf("", '0')) as Class<*>
                        val fieldOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), (keyB.toInt() or 7).toByte().toShort(), fieldOut)
                        // Written under the key-7 name that both reuse branches read. The
                        // timestamp below uses keyD, the name read at the start of stage two.
                        target.getField(fieldOut[0] as String).set(null, stageTwo)
                        val now: Long = try {
                            Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                        } catch (e2: Exception) {
                            throw RuntimeException()
                        }
                        val classId = 1078 - KeyEvent.getDeadChar(0, 0)
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val stampHolder = ReflectionCache.resolveClass(classId,
                            (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                            19 - (android.os.Process.myPid() shr 22)) as Class<*>
                        val stampOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), keyD.toShort(), stampOut)
                        stampHolder.getField(stampOut[0] as String).set(null, now)
                    }
                } while (false)
                // Stage two's check works like stage one's and selects between two branches that
                // differ only in where their lookups are resolved.
                val expected2 = (stageTwo[1] as IntArray)[0]
                val actual2 = (stageTwo[0] as IntArray)[0]
                if (actual2 == expected2) {
                    val ticket = (stageTwo[3] as IntArray)[0]
                    try {
                        val args = arrayOf<Any?>(ticket, 0)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(299110162)
                        if (method == null) {
                            val length = PointF.length(0.0f, 0.0f)
                            val cpuTime = android.os.Process.getElapsedCpuTime()
                            val minVolume = AudioTrack.getMinVolume()
                            val methodHolder = ReflectionCache.resolveClass(
                                1078 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1),
                                (1 - (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1)).toChar(),
                                (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 19) as Class<*>
                            val methodNameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                            val methodName = methodNameOut[0] as String
                            val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            method = methodHolder.getMethod(methodName, *types)
                            cache.put(299110162, method)
                        }
                        val token = (method as Method).invoke(null, *args) as Int
                        val selectArgs = arrayOf<Any?>(stageTwo, token)
                        var selector = cache.get(1817752003)
                        if (selector == null) {
                            val classId = ExpandableListView.getPackedPositionChild(0L) + 2573
                            val maxVolume = AudioTrack.getMaxVolume()
                            val threadTime = SystemClock.currentThreadTimeMillis()
                            selector = (ReflectionCache.resolveClass(classId,
                                (20604 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                                19 - (if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1)) as Class<*>)
                                .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                            cache.put(1817752003, selector)
                        }
                        (selector as Method).invoke(null, *selectArgs)
                    } catch (e2: Throwable) {
                        failure = e2
                        break@l1
                    }
                } else {
                    Toast.makeText(null, actual2 / ((actual2 - 1) * actual2 % 2), 0).show()
                    val ticket = (stageTwo[3] as IntArray)[0]
                    try {
                        val args = arrayOf<Any?>(ticket, 0)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(299110162)
                        if (method == null) {
                            val methodHolder = ReflectionCache.resolveClass(
                                (ViewConfiguration.getTapTimeout() shr 16) + 1078,
                                (-1 - ImageFormat.getBitsPerPixel(0)).toChar(), 19 - Color.green(0)) as Class<*>
                            val methodNameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), (keyB + 3).toByte().toShort(), methodNameOut)
                            val methodName = methodNameOut[0] as String
                            val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            method = methodHolder.getMethod(methodName, *types)
                            cache.put(299110162, method)
                        }
                        val token = (method as Method).invoke(null, *args) as Int
                        val selectArgs = arrayOf<Any?>(stageTwo, token)
                        var selector = cache.get(1817752003)
                        if (selector == null) {
                            val classId = 2572 - (ViewConfiguration.getTouchSlop() shr 8)
                            val marker = (ExpandableListView.getPackedPositionType(0L) + 20603).toChar()
                            val maxVolume = AudioTrack.getMaxVolume()
                            selector = (ReflectionCache.resolveClass(classId, marker,
                                (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 17) as Class<*>)
                                .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                            cache.put(1817752003, selector)
                        }
                        (selector as Method).invoke(null, *selectArgs)
                    } catch (e2: Throwable) {
                        failure = e2
                        break@l1
                    }
                }
                var keyE: Byte = 0
                lateinit var stageThree: Array<Any?>
                l6@ do {
                    l7@ do {
                        try {
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val holder = ReflectionCache.resolveClass(
                                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 1097,
                                View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                                19 - (ViewConfiguration.getScrollBarSize() shr 8)) as Class<*>
                            // keyE is keyB+3, which is 3. It names the stage-three timestamp here
                            // and, in stage four, the cached Array field and the method names.
                            keyE = (keyB + 3).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), keyE.toShort(), nameOut)
                            val lastSync = holder.getField(nameOut[0] as String).getLong(null)
                            if (lastSync == -1L) {
                                break@l7
                            }
                            // Stage three's window is 1961, applied the same way as the 1868
                            // window in stage one.
                            if (lastSync + 1961L < (Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                    .invoke(null) as Long)) {
                                break@l7
                            }
                        } catch (e2: Exception) {
                            throw RuntimeException()
                        }
                        val holder = ReflectionCache.resolveClass(TextUtils.getCapsMode("", 0, 0) + 1097,
                            (android.os.Process.myTid() shr 22).toChar(),
                            ExpandableListView.getPackedPositionGroup(0L) + 19) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeName(keyA, keyB.toShort(), keyD.toShort(), nameOut)
                        // The cached Array is read from the keyD-named field. The recompute writes
                        // the same name, and its timestamp uses keyE.
                        val cached = holder.getField(nameOut[0] as String).get(null)
                        try {
                            val args = arrayOf<Any?>(-2122449992, 0)
                            val cache = ReflectionCache.methodCache
                            // Stage three keeps its own token and selector keys, 506970148 and
                            // 295923959, so these lookups do not share entries with stages one and
                            // two.
                            var method = cache.get(506970148)
                            if (method == null) {
                                val methodHolder = ReflectionCache.resolveClass(
                                    1096 - TextUtils.lastIndexOf("", '0', 0, 0),
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                                    19 - (ViewConfiguration.getDoubleTapTimeout() shr 16)) as Class<*>
                                val methodNameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), keyD.toShort(), methodNameOut)
                                val methodName = methodNameOut[0] as String
                                val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                method = methodHolder.getMethod(methodName, *types)
                                cache.put(506970148, method)
                            }
                            val token = (method as Method).invoke(null, *args) as Int
                            val selectArgs = arrayOf<Any?>(cached, token)
                            var selector = cache.get(295923959)
                            if (selector == null) {
                                val classId = TextUtils.indexOf("", '0', 0, 0) + 2518
                                val marker = (ViewConfiguration.getWindowTouchSlop() shr 8).toChar()
                                val realtime = SystemClock.elapsedRealtime()
                                selector = (ReflectionCache.resolveClass(classId, marker,
                                    19 - (if (realtime < 0L) -1 else if (realtime == 0L) 0 else 1)) as Class<*>)
                                    .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                cache.put(295923959, selector)
                            }
                            stageThree = (selector as Method).invoke(null, *selectArgs) as Array<Any?>
                            break@l6
                        } catch (e2: Throwable) {
                            failure = e2
                            break@l1
                        }
                    } while (false)
                    val length = PointF.length(0.0f, 0.0f)
                    val idClassSeed = (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1) + 53003
                    val idClassOut = arrayOfNulls<Any>(1)
                    decodeString("", idClassSeed, idClassOut)
                    val idClass = Class.forName((idClassOut[0] as String).intern())
                    val idMethodSeed = 34721 - View.MeasureSpec.makeMeasureSpec(0, 0)
                    val idMethodOut = arrayOfNulls<Any>(1)
                    decodeString("", idMethodSeed, idMethodOut)
                    val instanceId = idClass.getMethod((idMethodOut[0] as String).intern(), Any::class.java)
                        .invoke(null, this) as Int
                    try {
                        // Unlike stage two, the stage-three producer takes three ints and no
                        // Context, and its result is stored unconditionally.
                        val args = arrayOf<Any?>(instanceId, 0, -2122449992)
                        val cache = ReflectionCache.methodCache
                        var method = cache.get(-2057214110)
                        if (method == null) {
                            val length1 = PointF.length(0.0f, 0.0f)
                            val methodHolder = ReflectionCache.resolveClass(
                                1097 - (if (length1 > 0.0f) 1 else if (length1 == 0.0f) 0 else -1),
                                (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                19 - TextUtils.indexOf("", "", 0)) as Class<*>
                            val methodNameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), (keyB.toInt() or 7).toByte().toShort(), methodNameOut)
                            val methodName = methodNameOut[0] as String
                            val intType = Int::class.javaPrimitiveType
                            val types = arrayOf<Class<*>?>(intType, intType, intType)
                            method = methodHolder.getMethod(methodName, *types)
                            cache.put(-2057214110, method)
                        }
                        stageThree = (method as Method).invoke(null, *args) as Array<Any?>
                    } catch (e2: Throwable) {
                        failure = e2
                        break@l1
                    }
                    val classId = KeyEvent.keyCodeFromString("") + 1097
                    val uptime = SystemClock.uptimeMillis()
                    val target = ReflectionCache.resolveClass(classId,
                        (1 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)).toChar(),
                        ExpandableListView.getPackedPositionGroup(0L) + 19) as Class<*>
                    val fieldOut = arrayOfNulls<Any>(1)
                    decodeName(keyA, keyB.toShort(), keyD.toShort(), fieldOut)
                    // The Array is stored before the timestamp, as in stage one.
                    target.getField(fieldOut[0] as String).set(null, stageThree)
                    val now: Long = try {
                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null) as Long
                    } catch (e2: Exception) {
                        throw RuntimeException()
                    }
                    val stampHolder = ReflectionCache.resolveClass(1097 - (ViewConfiguration.getScrollBarSize() shr 8),
                        View.MeasureSpec.getMode(0).toChar(), (ViewConfiguration.getEdgeSlop() shr 16) + 19) as Class<*>
                    val stampOut = arrayOfNulls<Any>(1)
                    decodeName(keyA, keyB.toShort(), keyE.toShort(), stampOut)
                    stampHolder.getField(stampOut[0] as String).set(null, now)
                } while (false)
                val expected3 = (stageThree[1] as IntArray)[0]
                val actual3 = (stageThree[0] as IntArray)[0]
                // Only a match here leads on to the start method and stage four. A mismatch goes
                // to the RuntimeException further down.
                if (actual3 == expected3) {
                    // Stage three takes its ticket from element 9, unlike the element 3 used in
                    // stages one and two.
                    val ticket = (stageThree[9] as IntArray)[0]
                    // Declared outside the try so stage four can use this map without fetching it
                    // again. Stage four's lookups depend on it having been assigned here.
                    lateinit var cache: MutableMap<Any?, Any?>
                    try {
                        val args = arrayOf<Any?>(ticket, 0)
                        cache = ReflectionCache.methodCache
                        var method = cache.get(506970148)
                        if (method == null) {
                            val classId = Color.red(0) + 1097
                            val realtimeNanos = SystemClock.elapsedRealtimeNanos()
                            val actionTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            val methodHolder = ReflectionCache.resolveClass(classId,
                                (1 - (if (realtimeNanos < 0L) -1 else if (realtimeNanos == 0L) 0 else 1)).toChar(),
                                (if (actionTimeout < 0L) -1 else if (actionTimeout == 0L) 0 else 1) + 18) as Class<*>
                            val methodNameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), keyD.toShort(), methodNameOut)
                            val methodName = methodNameOut[0] as String
                            val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                            method = methodHolder.getMethod(methodName, *types)
                            cache.put(506970148, method)
                        }
                        val token = (method as Method).invoke(null, *args) as Int
                        val selectArgs = arrayOf<Any?>(stageThree, token)
                        var selector = cache.get(295923959)
                        if (selector == null) {
                            selector = (ReflectionCache.resolveClass(2517 - (ViewConfiguration.getScrollBarSize() shr 8),
                                ExpandableListView.getPackedPositionType(0L).toChar(),
                                18 - View.MeasureSpec.getSize(0)) as Class<*>)
                                .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                            cache.put(295923959, selector)
                        }
                        (selector as Method).invoke(null, *selectArgs)
                        // The start method under -1009318875 takes no arguments. It is invoked
                        // only after stage three's check passes and its selector call returns.
                        var starter = cache.get(-1009318875)
                        if (starter == null) {
                            val classId = 378 - ImageFormat.getBitsPerPixel(0)
                            val marker = (15513 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar()
                            val friction = ViewConfiguration.getScrollFriction()
                            starter = (ReflectionCache.resolveClass(classId, marker,
                                47 - (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1)) as Class<*>)
                                .getMethod("")
                            cache.put(-1009318875, starter)
                        }
                        (starter as Method).invoke(null)
                    } catch (e2: Throwable) {
                        failure = e2
                        break@l1
                    }
                    val step3 = flowCounter + 115
                    flowState = step3 % 128
                    val parity3 = step3 % 2
                    lateinit var stageFour: Array<Any?>
                    l8@ do {
                        var table: ByteArray? = null
                        l9@ do {
                            try {
                                val holder = ReflectionCache.resolveClass(
                                    1078 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                                    TextUtils.indexOf("", "").toChar(),
                                    19 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)) as Class<*>
                                // table is captured here and read again when stage four stamps its
                                // timestamp, so the non-null assertions further down depend on
                                // this assignment.
                                table = nameTable
                                val keyF = table!!.size.toByte()
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), keyF.toShort(), nameOut)
                                val lastSync = holder.getField(nameOut[0] as String).getLong(null)
                                if (lastSync == -1L) {
                                    break@l9
                                }
                                // Stage four's window is 1905. Its timestamp name is keyed by the
                                // size of nameTable.
                                if (lastSync + 1905L < (Class.forName(clockClassName)
                                        .getDeclaredMethod(clockMethodName).invoke(null) as Long)) {
                                    break@l9
                                }
                            } catch (e2: Exception) {
                                throw RuntimeException()
                            }
                            val holder = ReflectionCache.resolveClass(1078 - KeyEvent.normalizeMetaState(0),
                                (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                                19 - (ViewConfiguration.getJumpTapTimeout() shr 16)) as Class<*>
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeName(keyA, keyB.toShort(), keyE.toShort(), nameOut)
                            // The cached stage-four Array lives in the keyE-named field, and the
                            // token call passes -1241606749, the same constant used by the
                            // stage-four producer.
                            val cached = holder.getField(nameOut[0] as String).get(null)
                            try {
                                val args = arrayOf<Any?>(-1241606749, 0)
                                var method = cache.get(299110162)
                                if (method == null) {
                                    val methodHolder = ReflectionCache.resolveClass(
                                        1078 - (KeyEvent.getMaxKeyCode() shr 16),
                                        (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                        -16777197 - Color.rgb(0, 0, 0)) as Class<*>
                                    val methodNameOut = arrayOfNulls<Any>(1)
                                    decodeName(keyA, keyB.toShort(), keyE.toShort(), methodNameOut)
                                    val methodName = methodNameOut[0] as String
                                    val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType)
                                    method = methodHolder.getMethod(methodName, *types)
                                    cache.put(299110162, method)
                                }
                                val token = (method as Method).invoke(null, *args) as Int
                                val selectArgs = arrayOf<Any?>(cached, token)
                                var selector = cache.get(1817752003)
                                if (selector == null) {
                                    selector = (ReflectionCache.resolveClass(2572 - Color.argb(0, 0, 0, 0),
                                        (TextUtils.indexOf("", "", 0, 0) + 20603).toChar(),
                                        18 - (ViewConfiguration.getJumpTapTimeout() shr 16)) as Class<*>)
                                        .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                    cache.put(1817752003, selector)
                                }
                                stageFour = (selector as Method).invoke(null, *selectArgs) as Array<Any?>
                                break@l8
                            } catch (e2: Throwable) {
                                failure = e2
                                break@l1
                            }
                        } while (false)
                        // Stage four recomputes with the same Context and instance-id steps as
                        // stage two, using the producer under 1850241326.
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        val providerSeed = 4079 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1)
                        val providerOut = arrayOfNulls<Any>(1)
                        decodeString("", providerSeed, providerOut)
                        val providerClass = Class.forName((providerOut[0] as String).intern())
                        val contextSeed = (ViewConfiguration.getFadingEdgeLength() shr 16) + 49003
                        val contextOut = arrayOfNulls<Any>(1)
                        decodeString("", contextSeed, contextOut)
                        var appContext = providerClass.getMethod((contextOut[0] as String).intern())
                            .invoke(null) as Context?
                        if (appContext != null) {
                            appContext = appContext.applicationContext
                        }
                        val idClassSeed = 53003 - Gravity.getAbsoluteGravity(0, 0)
                        val idClassOut = arrayOfNulls<Any>(1)
                        decodeString("", idClassSeed, idClassOut)
                        val idClass = Class.forName((idClassOut[0] as String).intern())
                        val idMethodSeed = (android.os.Process.myPid() shr 22) + 34721
                        val idMethodOut = arrayOfNulls<Any>(1)
                        decodeString("", idMethodSeed, idMethodOut)
                        val instanceId = idClass.getMethod((idMethodOut[0] as String).intern(), Any::class.java)
                            .invoke(null, this) as Int
                        try {
                            val args = arrayOf<Any?>(appContext, instanceId, -1241606749)
                            var method = cache.get(1850241326)
                            if (method == null) {
                                val methodHolder = ReflectionCache.resolveClass(
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1078,
                                    (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                                    TextUtils.getOffsetAfter("", 0) + 19) as Class<*>
                                val methodNameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), keyE.toShort(), methodNameOut)
                                val methodName = methodNameOut[0] as String
                                val types = arrayOf<Class<*>?>(Context::class.java, Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType)
                                method = methodHolder.getMethod(methodName, *types)
                                cache.put(1850241326, method)
                            }
                            stageFour = (method as Method).invoke(null, *args) as Array<Any?>
                        } catch (e2: Throwable) {
                            failure = e2
                            break@l1
                        }
                        // Storing again requires a non-null Context. The parity of flowCounter+37
                        // picks one of two paths, and both write stageFour to the keyE field and
                        // resolve the keyF-named timestamp field. The timestamp value itself is
                        // set after the block.
                        if (appContext != null) {
                            val step4 = flowCounter + 37
                            flowState = step4 % 128
                            var stamp = 0L
                            lateinit var stampField: Field
                            l10@ do {
                                l11@ do {
                                    var stampError: Exception?
                                    if (step4 % 2 == 0) {
                                        val target = ReflectionCache.resolveClass(1078 - Color.blue(0),
                                            (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                            (ViewConfiguration.getKeyRepeatDelay() shr 16) + 19) as Class<*>
                                        val fieldOut = arrayOfNulls<Any>(1)
                                        decodeName(keyA, keyB.toShort(), keyE.toShort(), fieldOut)
                                        target.getField(fieldOut[0] as String).set(null, stageFour)
                                        val now: Long = try {
                                            Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                                .invoke(null, *arrayOfNulls<Any>(1)) as Long
                                        } catch (e3: Exception) {
                                            stampError = e3
                                            break@l11
                                        }
                                        // stamp is kept outside the blocks so the single set after
                                        // them can write whichever path's clock value was read.
                                        stamp = now
                                        val classId = 1078 - View.MeasureSpec.getSize(0)
                                        val marker = (TextUtils.indexOf("", '0', 0) + 1).toChar()
                                        val complexFloat = TypedValue.complexToFloat(0)
                                        val stampHolder = ReflectionCache.resolveClass(classId, marker,
                                            (if (complexFloat > 0.0f) 1 else if (complexFloat == 0.0f) 0 else -1) + 19)
                                            as Class<*>
                                        val keyF = table!!.size.toByte()
                                        val stampOut = arrayOfNulls<Any>(1)
                                        decodeName(keyA, keyB.toShort(), keyF.toShort(), stampOut)
                                        stampField = stampHolder.getField(stampOut[0] as String)
                                        break@l10
                                    }
                                    val uptime = SystemClock.uptimeMillis()
                                    val classId = 1079 - (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1)
                                    val marker = ExpandableListView.getPackedPositionGroup(0L).toChar()
                                    val minVolume = AudioTrack.getMinVolume()
                                    val target = ReflectionCache.resolveClass(classId, marker,
                                        19 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)) as Class<*>
                                    val fieldOut = arrayOfNulls<Any>(1)
                                    decodeName(keyA, keyB.toShort(), keyE.toShort(), fieldOut)
                                    target.getField(fieldOut[0] as String).set(null, stageFour)
                                    val now: Long = try {
                                        Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                            .invoke(null) as Long
                                    } catch (e3: Exception) {
                                        stampError = e3
                                        break@l11
                                    }
                                    stamp = now
                                    val maxVolume = AudioTrack.getMaxVolume()
                                    val fraction1 = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                    val stampHolder = ReflectionCache.resolveClass(
                                        1079 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                                        (if (fraction1 > 0.0f) 1 else if (fraction1 == 0.0f) 0 else -1).toChar(),
                                        18 - ImageFormat.getBitsPerPixel(0)) as Class<*>
                                    val keyF = table!!.size.toByte()
                                    val stampOut = arrayOfNulls<Any>(1)
                                    decodeName(keyA, keyB.toShort(), keyF.toShort(), stampOut)
                                    stampField = stampHolder.getField(stampOut[0] as String)
                                    break@l10
                                } while (false)
                                // Reached only when a clock read failed in either path, giving a
                                // bare RuntimeException.
                                throw RuntimeException()
                            } while (false)
                            // The timestamp is set last, after the Array, as in the earlier
                            // stages.
                            stampField.set(null, stamp)
                        }
                    } while (false)
                    val expected4 = (stageFour[1] as IntArray)[0]
                    // Stage four must also match. Otherwise the method throws before the final
                    // token and selector call.
                    if ((stageFour[0] as IntArray)[0] != expected4) {
                        throw NullPointerException()
                    }
                    // The parity of flowState+91 selects which element supplies the ticket:
                    // element 5 when odd, element 3 when even.
                    val step5 = flowState + 91
                    flowCounter = step5 % 128
                    if (step5 % 2 != 0) {
                        val ticket5 = (stageFour[5] as IntArray)[0]
                        try {
                            val args = arrayOf<Any?>(ticket5, 0)
                            var method = cache.get(299110162)
                            if (method == null) {
                                val methodHolder = ReflectionCache.resolveClass(
                                    1078 - (ViewConfiguration.getScrollBarSize() shr 8),
                                    (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                    19 - (ViewConfiguration.getTapTimeout() shr 16)) as Class<*>
                                val methodNameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), keyE.toShort(), methodNameOut)
                                val methodName = methodNameOut[0] as String
                                val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                method = methodHolder.getMethod(methodName, *types)
                                cache.put(299110162, method)
                            }
                            val token = (method as Method).invoke(null, *args) as Int
                            val selectArgs = arrayOf<Any?>(stageFour, token)
                            var selector = cache.get(1817752003)
                            if (selector == null) {
                                selector = (ReflectionCache.resolveClass(
                                    2572 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                                    (Color.rgb(0, 0, 0) + 16797819).toChar(),
                                    (ViewConfiguration.getScrollDefaultDelay() shr 16) + 18) as Class<*>)
                                    .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                cache.put(1817752003, selector)
                            }
                            (selector as Method).invoke(null, *selectArgs)
                        } catch (e2: Throwable) {
                            failure = e2
                            break@l1
                        }
                    } else {
                        val ticket3 = (stageFour[3] as IntArray)[0]
                        try {
                            val args = arrayOf<Any?>(ticket3, 0)
                            var method = cache.get(299110162)
                            if (method == null) {
                                val methodHolder = ReflectionCache.resolveClass(KeyEvent.getDeadChar(0, 0) + 1078,
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                                    18 - ExpandableListView.getPackedPositionChild(0L)) as Class<*>
                                val methodNameOut = arrayOfNulls<Any>(1)
                                decodeName(keyA, keyB.toShort(), keyE.toShort(), methodNameOut)
                                val methodName = methodNameOut[0] as String
                                val types = arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                method = methodHolder.getMethod(methodName, *types)
                                cache.put(299110162, method)
                            }
                            val token = (method as Method).invoke(null, *args) as Int
                            val selectArgs = arrayOf<Any?>(stageFour, token)
                            var selector = cache.get(1817752003)
                            if (selector == null) {
                                val classId = TextUtils.indexOf("", '0') + 2573
                                val marker = (TextUtils.getCapsMode("", 0, 0) + 20603).toChar()
                                val complexFloat = TypedValue.complexToFloat(0)
                                selector = (ReflectionCache.resolveClass(classId, marker,
                                    (if (complexFloat > 0.0f) 1 else if (complexFloat == 0.0f) 0 else -1) + 18)
                                    as Class<*>).getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                cache.put(1817752003, selector)
                            }
                            (selector as Method).invoke(null, *selectArgs)
                        } catch (e2: Throwable) {
                            failure = e2
                            break@l1
                        }
                    }
                    // Normal completion: all stage checks that gate this point passed and every
                    // reflective call returned.
                    return
                }
                // Stage-three mismatch path.
                val list: MutableList<Any?> = ArrayList()
                list.add(stageThree[2] as String)
                list.add(stageThree[3] as String)
                list.add(stageThree[4] as String)
                list.add(stageThree[5] as String)
                list.add(stageThree[6] as String)
                list.add(stageThree[7] as String)
                list.add(stageThree[8] as String)
                // Ends startLogging with a RuntimeException whose message is stage three's
                // element-0 value, so no start call is made.
                throw RuntimeException(actual3.toString())
            } while (false)
            // Reached through break@l4, when stage two's timestamp field read or clock call
            // failed.
            throw RuntimeException()
        } while (false)
        // failure is set on every break@l1, which is the only way to reach this point. As in
        // decodeString, the target's own exception is rethrown when present.
        val cause = failure!!.cause
        if (cause != null) {
            throw cause
        }
        throw failure
    }

    /**
     * Passes the stored Context to a static method cached under 200198341 and returns the
     * Log4keysReport it produces. Invocation failures are rethrown unwrapped, like in the other
     * methods.
     */
    override fun stopLogging(): Log4keysReport {
        // For example, with flowCounter 0 the sum is 99, which is odd, so the first block is
        // skipped and flowState becomes 99.
        val step = flowCounter + 99
        flowState = step % 128
        val parity = step % 2
        var failure: Throwable? = null
        l1@ do {
            if (parity == 0) {
                val context = this.context
                try {
                    val args = arrayOf<Any?>(context)
                    val cache = ReflectionCache.methodCache
                    var method = cache.get(200198341)
                    if (method == null) {
                        method = (ReflectionCache.resolveClass(379 - TextUtils.indexOf("", ""),
                            (15513 - Drawable.resolveOpacity(0, 0)).toChar(),
                            46 - View.MeasureSpec.makeMeasureSpec(0, 0)) as Class<*>).getMethod("", Context::class.java)
                        cache.put(200198341, method)
                    }
                    val report = (method as Method).invoke(null, *args) as Log4keysReport
                } catch (e1: Throwable) {
                    failure = e1
                    break@l1
                }
                throw NullPointerException()
            }
            val context = this.context
            lateinit var report: Log4keysReport
            try {
                val args = arrayOf<Any?>(context)
                val cache = ReflectionCache.methodCache
                var method = cache.get(200198341)
                if (method == null) {
                    method = (ReflectionCache.resolveClass(Color.red(0) + 379,
                        (TextUtils.lastIndexOf("", '0', 0) + 15514).toChar(),
                        46 - (ViewConfiguration.getFadingEdgeLength() shr 16)) as Class<*>)
                        .getMethod("", Context::class.java)
                    cache.put(200198341, method)
                }
                // The cast requires the target method to return a Log4keysReport; any other type
                // fails here and is handled as a failure.
                report = (method as Method).invoke(null, *args) as Log4keysReport
            } catch (e1: Throwable) {
                failure = e1
                break@l1
            }
            // Continuing the example, flowState 99 gives 130, which sets flowCounter to 2. 130 is
            // even, so the report is returned.
            val step1 = flowState + 31
            flowCounter = step1 % 128
            if (step1 % 2 != 0) {
                throw NullPointerException()
            }
            return report
        } while (false)
        // Any failed lookup or invocation ends here, with the underlying cause thrown when one
        // exists.
        val cause = failure!!.cause
        if (cause != null) {
            throw cause
        }
        throw failure
    }
}
