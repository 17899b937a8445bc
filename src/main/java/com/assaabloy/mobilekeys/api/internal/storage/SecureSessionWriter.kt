/*
 * Wraps a BlockCipherStream record so that the bytes it stores are encrypted with a SessionConfig
 * on write and decrypted on read, with a pass-through mode in which seal, commit and read hand
 * each call to the parent stream unchanged. install reads a record id from a byte buffer and
 * registers a new writer. attach goes through reflectiveCall into dispatch, which first resolves
 * several lookup tables through reflectively found methods, keeping each in a static field with an
 * elapsedRealtime stamp; it then assigns the cipher, writes the content's chunks, and may load the
 * payload and switch pass-through on. The key tables, code words, flow counters and logger live in
 * the companion, are shared by all writers, and are set up once in the companion init.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.Toast
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher
import app.crypto.BlockCipherStream
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.Arrays

/**
 * Record stream whose contents go through a [SessionConfig] unless pass-through mode is enabled.
 */
open class SecureSessionWriter private constructor(recordId: Short) : BlockCipherStream(recordId) {

    /**
     * Assigned by dispatch from the third argument of attach. Whenever passThrough is false, seal
     * and read dereference it with !!, so attach must have stored a non-null cipher before any
     * encrypted read or write.
     */
    private var cipher: SessionConfig? = null
    /**
     * Starts false and is set to true only at the end of dispatch, after the content payload has
     * been loaded. Nothing in this class sets it back, so from then on seal, commit and read
     * forward straight to BlockCipherStream.
     */
    private var passThrough = false

    companion object {
        /**
         * Byte table read by decodeStringA, which subtracts one entry per output byte after the
         * first. It is set by init0, and dispatch also uses its current size as a decodeStringA
         * argument.
         */
        private var keyTableA: ByteArray? = null
        private var keyTableOffsetA = 0
        /**
         * Byte table that decodeStringB reads in the same running-difference way; it is set by
         * init1.
         */
        private var keyTableB: ByteArray? = null
        private var keyTableOffsetB = 0
        /**
         * Source words that decipherString maps through a reflectively found Int-to-Int method to
         * build its round keys. It is set by initCodeWords and null-checked before each use.
         */
        private var codeWordsRef: IntArray? = null
        /**
         * decodeCounterLow is updated by decipherString as (decodeCounterHigh + constant) % 128.
         * The companion init seeds the pair with 0 and 1.
         */
        private var decodeCounterLow = 0
        private var decodeCounterHigh = 0
        /**
         * flowCounterA and flowCounterB are stepped alternately across this class as (other +
         * constant) % 128, so each stays in 0..127 while the other is non-negative. Starting from
         * 0 and 1, the init block sets flowCounterB to (0 + 37) % 128 = 37.
         */
        private var flowCounterA = 0
        private var flowCounterB = 0
        /**
         * Obtained once in the companion init from a reflectively found factory method; commit
         * writes its debug line through it on every call.
         */
        private val logger: Log4KeysLogger

        /**
         * Runs once when the companion is first used. The tables and counters are seeded before
         * the logger lookup and before any writer can be created.
         */
        init {
            // The order is init1, the decode counters, init0, the flow counters, then
            // initCodeWords. Each step assigns only its own fields.
            init1()
            decodeCounterLow = 0
            decodeCounterHigh = 1
            init0()
            flowCounterA = 0
            flowCounterB = 1
            initCodeWords()
            // The factory method is looked up once and kept in ReflectionCache.methods under a
            // fixed key, so later loads reuse the cached Method.
            val loaded: Log4KeysLogger = try {
                val callArgs = arrayOf<Any?>(SecureSessionWriter::class.java)
                val cache = ReflectionCache.methods
                var factory = cache[-697036319]
                // On a cache miss, the owning class comes from ReflectionCache.loadClass with an
                // id, a key char and a length computed from platform calls plus constants. Its
                // method taking one Class parameter is then fetched.
                if (factory == null) {
                    val classId = View.MeasureSpec.getSize(0) + 752
                    val nanos = SystemClock.elapsedRealtimeNanos()
                    factory = (ReflectionCache.loadClass(classId,
                        (1 - (if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1)).toChar(),
                        42 - ExpandableListView.getPackedPositionChild(0L)) as Class<*>)
                        .getMethod("", Class::class.java)
                    cache[-697036319] = factory
                }
                (factory as Method).invoke(null, *callArgs) as Log4KeysLogger
            } catch (t: Throwable) {
                // Reflection wraps an exception thrown by the invoked method. Rethrowing its cause
                // surfaces the method's own exception, and the throwable itself is rethrown when
                // it has no cause.
                throw t.cause ?: t
            }
            logger = loaded
            val step = flowCounterA + 37
            flowCounterB = step % 128
            val parity = step % 2
        }

        @JvmStatic
        fun install(data: ByteArray, pos: Short) {
            // The byte at pos gives a count n, and the two-byte record id sits at pos + n + 4. For
            // example, with pos = 2 and data[2] = 5, the id is read from data[11] and data[12].
            val idPos = (data[pos.toInt()] + pos + 4).toShort()
            // The id is big-endian: the high byte is shifted left by 8, and the low byte is masked
            // with 0xFF so it adds as 0..255. toShort keeps the low 16 bits, so bytes 0x12, 0xFE
            // give 0x12FE, and a high byte of 0x80 or more yields the same bit pattern as an
            // unsigned read. register then gets the n bytes that follow pos, starting at pos + 1.
            SecureSessionWriter(((data[idPos.toInt()].toInt() shl 8) + (data[idPos + 1].toInt() and 0xFF)).toShort())
                .register(data, (pos + 1).toShort(), data[pos.toInt()].toShort())
            val step = flowCounterB + 85
            flowCounterA = step % 128
            if ((if (step % 2 != 0) 0 else 1) != 1) {
                val fault = 12 / 0
            }
        }

        @JvmStatic
        fun reflectiveCall(args: Array<Any?>, methodIdx: Int, unused: Int, callLen: Int): Any? {
            // Only the argument array reaches dispatch, which reads the writer, content and cipher
            // at indices 0, 1 and 2, in the order attach builds them.
            return dispatch(args)
        }

        @JvmStatic
        fun initCodeWords() {
            // Replaces codeWordsRef with a fresh empty array; this is the array decipherString
            // maps into its round keys.
            codeWordsRef = intArrayOf()
        }

        @JvmStatic
        fun init0() {
            // Gives keyTableA a fresh array. decodeStringA indexes it only when asked for more
            // than one byte.
            keyTableA = byteArrayOf()
            keyTableOffsetA = 175
        }

        @JvmStatic
        fun init1() {
            // Gives keyTableB a fresh array. decodeStringB reads it only when producing more than
            // one byte.
            keyTableB = byteArrayOf()
            keyTableOffsetB = 106
        }

        /**
         * Binds the cipher to the writer, writes the content's chunks at offsets derived from
         * the resolved tables and finally loads the content's payload.
         */
        @JvmStatic
        private fun dispatch(args: Array<Any?>): Any? {
            // Second argument to most mix calls below; the fresh-session branch alone passes 1
            // instead.
            val zeroArg: Int = 0
            // Arguments arrive in attach's order. content and cipher may be null, but content is
            // dereferenced with !! once SessionData.query accepts it.
            val writer = args[0] as SecureSessionWriter
            val content = args[1] as SessionData?
            val cipher = args[2] as SessionConfig?
            val entry = flowCounterB + 33
            flowCounterA = entry % 128
            val entryParity = entry % 2
            // decipherString writes into one-element out arrays. The class and method names
            // actually used for the clock come from the literals that follow.
            val clockClassOut = arrayOfNulls<Any>(1)
            decipherString(intArrayOf(), TextUtils.indexOf("", "", 0) + 22, clockClassOut)
            // Together with clockMethod, this names SystemClock.elapsedRealtime, which every
            // freshness check below calls reflectively. That clock counts milliseconds since boot,
            // including deep sleep, and is not moved by wall-clock changes.
            val clockClass = "android.os.SystemClock"
            val clockMethodOut = arrayOfNulls<Any>(1)
            decipherString(intArrayOf(), 15 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24), clockMethodOut)
            val clockMethod = "elapsedRealtime"

            // keyBase 0, keyStep 5 and keyLow 0 form the argument triples handed to decodeStringA
            // to name the static fields and methods looked up below.
            val keyBase: Byte = 0
            val keyStep = (keyBase + 5).toByte()
            val keyLow = (keyStep - 5).toByte()

            // First cache check. A static long stamp is read from a loaded class, where -1 means
            // never set. Otherwise the cached table counts as fresh while stamp + 2027 is at least
            // the current elapsedRealtime, so a stamp of 10000 stays fresh until 12027.
            val cacheFresh: Boolean = try {
                val holder = ReflectionCache.loadClass(1078 - (Process.myTid() shr 22),
                    (TextUtils.lastIndexOf("", '0', 0) + 1).toChar(),
                    19 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)) as Class<*>
                val fieldOut = arrayOfNulls<Any>(1)
                decodeStringA(keyBase.toShort(), keyStep.toInt(), keyLow.toInt(), fieldOut)
                // getLong(null) reads a static field. A missing name or a field that is not a long
                // ends in the RuntimeException below.
                val stamp = holder.getField(fieldOut[0] as String).getLong(null)
                // The -1 sentinel is tested before the window. Without it, -1 + 2027 would count
                // as fresh during the first 2026 ms after boot.
                if ((if (stamp != -1L) 50 else 39) != 50) {
                    false
                } else {
                    (if (stamp + 2027L >= (Class.forName(clockClass).getDeclaredMethod(clockMethod)
                            .invoke(null) as Long)) 0 else 1) == 0
                }
            } catch (e: Exception) {
                // Any reflective failure while checking the stamp is replaced by a bare
                // RuntimeException, which does not carry the original cause.
                throw RuntimeException()
            }

            // When fresh, the stored table is read back from its static field and narrowed through
            // the mix and select methods. When stale or never set, a new table is built from the
            // writer's identity hash and stored with a new stamp.
            val table: Array<*> = if (cacheFresh) {
                val step = flowCounterA + 121
                flowCounterB = step % 128
                val parity = step % 2
                val holder = ReflectionCache.loadClass(1078 - Color.red(0), Color.blue(0).toChar(),
                    19 - TextUtils.getTrimmedLength("")) as Class<*>
                val fieldOut = arrayOfNulls<Any>(1)
                decodeStringA(keyBase.toShort(), keyBase.toInt(), keyBase.toInt(), fieldOut)
                // get(null) returns the static value as an Object; select receives it unchanged as
                // its array argument.
                val stored = holder.getField(fieldOut[0] as String).get(null)
                try {
                    // The mix method takes two ints and returns an int. It is memoised under key
                    // 299110162, and every later mix lookup in dispatch uses that same entry.
                    val mixArgs = arrayOf<Any?>(-659768117, zeroArg)
                    val cache = ReflectionCache.methods
                    var mixMethod = cache[299110162]
                    if (mixMethod == null) {
                        val owner = ReflectionCache.loadClass(1077 - TextUtils.lastIndexOf("", '0'),
                            ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            Gravity.getAbsoluteGravity(0, 0) + 19) as Class<*>
                        // The triple (0, 3, 0) passed to decodeStringA names the mix method at
                        // every mix lookup site in dispatch.
                        val nameKey = (keyBase + 3).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                        mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType)
                        cache[299110162] = mixMethod
                    }
                    val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                    // The select method takes an Object array and the mixed int and returns an
                    // array. It is memoised under key 1817752003, which every select site below
                    // shares, even though each site recomputes its own loadClass arguments.
                    val selectArgs = arrayOf<Any?>(stored, mixed)
                    var selectMethod = cache[1817752003]
                    if (selectMethod == null) {
                        val uptimeA = SystemClock.uptimeMillis()
                        val uptimeB = SystemClock.uptimeMillis()
                        selectMethod = (ReflectionCache.loadClass(
                            (if (uptimeA < 0L) -1 else if (uptimeA == 0L) 0 else 1) + 2571,
                            ((if (uptimeB < 0L) -1 else if (uptimeB == 0L) 0 else 1) + 20602).toChar(),
                            18 - Gravity.getAbsoluteGravity(0, 0)) as Class<*>)
                            .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                        cache[1817752003] = selectMethod
                    }
                    (selectMethod as Method).invoke(null, *selectArgs) as Array<*>
                } catch (t: Throwable) {
                    // Same cause unwrapping as in the companion init, so callers see the exception
                    // raised inside the invoked method.
                    throw t.cause ?: t
                }
            } else {
                val hashOwnerOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), Color.blue(0) + 16, hashOwnerOut)
                val hashOwner = Class.forName("java.lang.System")
                val hashNameOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), 15 - Process.getGidForName(""), hashNameOut)
                // System.identityHashCode of the writer becomes the build method's first argument;
                // a fixed constant is the second.
                val writerHash = hashOwner.getMethod("identityHashCode", Any::class.java)
                    .invoke(null, writer) as Int
                // The build method takes two ints, returns the table array, and is memoised under
                // key -588393519.
                val built = try {
                    val buildArgs = arrayOf<Any?>(writerHash, -659768117)
                    val cache = ReflectionCache.methods
                    var buildMethod = cache[-588393519]
                    if (buildMethod == null) {
                        val classId = (ViewConfiguration.getEdgeSlop() shr 16) + 1078
                        val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val owner = ReflectionCache.loadClass(classId,
                            (-1 - (if (packedChild < 0L) -1 else if (packedChild == 0L) 0 else 1)).toChar(),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 19) as Class<*>
                        // keyTableA's current size feeds the decodeStringA arguments here, so
                        // changing that table's length changes the name produced for this lookup.
                        val lengthKey = keyTableA!!.size.toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeStringA(keyBase.toShort(), lengthKey.toInt(), (lengthKey - 4).toByte().toInt(), nameOut)
                        buildMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType)
                        cache[-588393519] = buildMethod
                    }
                    (buildMethod as Method).invoke(null, *buildArgs) as Array<*>
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                val tableHolder = ReflectionCache.loadClass(1077 - ExpandableListView.getPackedPositionChild(0L),
                    View.resolveSize(0, 0).toChar(), 19 - View.MeasureSpec.makeMeasureSpec(0, 0)) as Class<*>
                val tableFieldOut = arrayOfNulls<Any>(1)
                decodeStringA(keyBase.toShort(), keyBase.toInt(), keyBase.toInt(), tableFieldOut)
                // The new table is stored using the same decodeStringA arguments as the fresh
                // branch's read. This lets later calls within the window skip the rebuild.
                tableHolder.getField(tableFieldOut[0] as String).set(null, built)
                val now: Long = try {
                    // The new stamp comes from the same elapsedRealtime call used in the freshness
                    // test, so the two are compared in one time base.
                    Class.forName(clockClass).getDeclaredMethod(clockMethod).invoke(null) as Long
                } catch (e: Exception) {
                    throw RuntimeException()
                }
                val stampHolder = ReflectionCache.loadClass(1078 - View.MeasureSpec.getSize(0),
                    TextUtils.getCapsMode("", 0, 0).toChar(), View.resolveSize(0, 0) + 19) as Class<*>
                val stampFieldOut = arrayOfNulls<Any>(1)
                decodeStringA(keyBase.toShort(), keyStep.toInt(), keyLow.toInt(), stampFieldOut)
                // The stamp is written after the table, so a stored stamp is never newer than the
                // table it describes. It uses the same decodeStringA arguments as the stamp read
                // at the start.
                stampHolder.getField(stampFieldOut[0] as String).set(null, now)
                built
            }

            // The first ints of entries 0 and 1 are compared. When they match, the selection comes
            // from mixing one of the table's seed ints and selecting from the table itself.
            val second = (table[1] as IntArray)[0]
            val first = (table[0] as IntArray)[0]
            val selection: Array<*> = if (first == second) {
                // The counter's parity picks the seed: an odd step uses table[3][0] and an even
                // step uses table[2][1]. Both feed the same mix and select methods with a zero
                // second argument.
                val step = flowCounterA + 59
                flowCounterB = step % 128
                if ((if (step % 2 == 0) 0 else 1) != 0) {
                    val seed = (table[3] as IntArray)[0]
                    try {
                        val mixArgs = arrayOf<Any?>(seed, zeroArg)
                        val cache = ReflectionCache.methods
                        var mixMethod = cache[299110162]
                        if (mixMethod == null) {
                            val owner = ReflectionCache.loadClass(1078 - View.MeasureSpec.getMode(0),
                                (Color.rgb(0, 0, 0) + 16777216).toChar(),
                                TextUtils.lastIndexOf("", '0', 0, 0) + 20) as Class<*>
                            val nameKey = (keyBase + 3).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                            mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType)
                            cache[299110162] = mixMethod
                        }
                        val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                        val selectArgs = arrayOf<Any?>(table, mixed)
                        var selectMethod = cache[1817752003]
                        if (selectMethod == null) {
                            selectMethod = (ReflectionCache.loadClass(
                                2572 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                                (-16756613 - Color.rgb(0, 0, 0)).toChar(),
                                TextUtils.getOffsetAfter("", 0) + 18) as Class<*>)
                                .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                            cache[1817752003] = selectMethod
                        }
                        (selectMethod as Method).invoke(null, *selectArgs) as Array<*>
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                } else {
                    val seed = (table[2] as IntArray)[1]
                    val picked: Any? = try {
                        val mixArgs = arrayOf<Any?>(seed, zeroArg)
                        val cache = ReflectionCache.methods
                        var mixMethod = cache[299110162]
                        if (mixMethod == null) {
                            val owner = ReflectionCache.loadClass(
                                (ViewConfiguration.getKeyRepeatDelay() shr 16) + 1078,
                                (-1 - TextUtils.indexOf("", '0', 0)).toChar(),
                                19 - (ViewConfiguration.getTapTimeout() shr 16)) as Class<*>
                            val nameKey = (keyBase + 3).toByte()
                            val nameOut = arrayOfNulls<Any>(1)
                            decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                            mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                                Int::class.javaPrimitiveType)
                            cache[299110162] = mixMethod
                        }
                        val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                        val selectArgs = arrayOf<Any?>(table, mixed)
                        var selectMethod = cache[1817752003]
                        if (selectMethod == null) {
                            selectMethod = (ReflectionCache.loadClass(Color.alpha(0) + 2572,
                                (KeyEvent.normalizeMetaState(0) + 20603).toChar(),
                                View.MeasureSpec.getSize(0) + 18) as Class<*>)
                                .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                            cache[1817752003] = selectMethod
                        }
                        (selectMethod as Method).invoke(null, *selectArgs)
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    picked as Array<*>
                }
            } else {
                ArrayList<String>().add(table[2] as String)
                val marks = IntArray(first)
                val lastMark = first - 1
                marks[lastMark] = 1
                Toast.makeText(null, marks[first * lastMark % 2 - 1], 1).show()
                // When entries 0 and 1 differ, the selection is still made by mixing table[3][0]
                // with 0 and selecting from the table.
                val seed = (table[3] as IntArray)[0]
                val picked: Any? = try {
                    val mixArgs = arrayOf<Any?>(seed, zeroArg)
                    val cache = ReflectionCache.methods
                    var mixMethod = cache[299110162]
                    if (mixMethod == null) {
                        val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val maxVolume = AudioTrack.getMaxVolume()
                        val owner = ReflectionCache.loadClass(
                            (if (packedChild < 0L) -1 else if (packedChild == 0L) 0 else 1) + 1079,
                            (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                            19 - View.MeasureSpec.getMode(0)) as Class<*>
                        val nameKey = (keyBase + 3).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                        mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType)
                        cache[299110162] = mixMethod
                    }
                    val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                    val selectArgs = arrayOf<Any?>(table, mixed)
                    var selectMethod = cache[1817752003]
                    if (selectMethod == null) {
                        val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        selectMethod = (ReflectionCache.loadClass(
                            (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 2572,
                            ((if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 20603).toChar(),
                            View.resolveSizeAndState(0, 0, 0) + 18) as Class<*>)
                            .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                        cache[1817752003] = selectMethod
                    }
                    (selectMethod as Method).invoke(null, *selectArgs)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                picked as Array<*>
            }

            // stampKey is 0 or 6, which is 6. It names the session stamp field both when it is
            // read here and when it is rewritten below.
            val stampKey = (keyBase.toInt() or 6).toByte()
            // Second cache, for the session table. It uses the same -1 convention as the first,
            // with a window of 2028 ms instead of 2027.
            val sessionStamp: Long = try {
                val holder = ReflectionCache.loadClass(1078 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24).toChar(),
                    19 - Drawable.resolveOpacity(0, 0)) as Class<*>
                val fieldOut = arrayOfNulls<Any>(1)
                decodeStringA(keyBase.toShort(), stampKey.toInt(), keyBase.toInt(), fieldOut)
                holder.getField(fieldOut[0] as String).getLong(null)
            } catch (e: Exception) {
                throw RuntimeException()
            }
            val sessionMissing = if (sessionStamp != -1L) 0 else 1

            val sessionTable: Array<*> = run resolve@{
                if (sessionMissing == 0) {
                    val step = flowCounterA + 61
                    flowCounterB = step % 128
                    val parity = step % 2
                    // With a 2028 ms window, a session stamp of 5000 keeps the stored table usable
                    // until elapsedRealtime passes 7028.
                    val expiry = sessionStamp + 2028L
                    val now: Long = try {
                        Class.forName(clockClass).getDeclaredMethod(clockMethod).invoke(null) as Long
                    } catch (e: Exception) {
                        throw RuntimeException()
                    }
                    // Within the window the stored table is reused, read from the field named by
                    // the (0, 7, 0) triple. The counter's parity only decides whether mix gets 1
                    // or 0 as its second argument.
                    if (expiry >= now) {
                        val branch = flowCounterB + 31
                        flowCounterA = branch % 128
                        val picked: Any? = if (branch % 2 != 0) {
                            val holder = ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0', 0, 0) + 1079,
                                (KeyEvent.getMaxKeyCode() shr 16).toChar(),
                                19 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>
                            val fieldOut = arrayOfNulls<Any>(1)
                            decodeStringA(keyBase.toShort(), (keyBase.toInt() or 7).toByte().toInt(), keyBase.toInt(),
                                fieldOut)
                            val stored = holder.getField(fieldOut[0] as String).get(null)
                            try {
                                val mixArgs = arrayOf<Any?>(706462100, 1)
                                val cache = ReflectionCache.methods
                                var mixMethod = cache[299110162]
                                if (mixMethod == null) {
                                    val owner = ReflectionCache.loadClass(1078 - View.resolveSize(0, 0),
                                        KeyEvent.getDeadChar(0, 0).toChar(),
                                        19 - Gravity.getAbsoluteGravity(0, 0)) as Class<*>
                                    val nameKey = (keyBase + 3).toByte()
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(),
                                        nameOut)
                                    mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType)
                                    cache[299110162] = mixMethod
                                }
                                val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                                val selectArgs = arrayOf<Any?>(stored, mixed)
                                var selectMethod = cache[1817752003]
                                if (selectMethod == null) {
                                    selectMethod = (ReflectionCache.loadClass(Gravity.getAbsoluteGravity(0, 0) + 2572,
                                        (TextUtils.lastIndexOf("", '0', 0, 0) + 20604).toChar(),
                                        17 - TextUtils.indexOf("", '0', 0, 0)) as Class<*>)
                                        .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                    cache[1817752003] = selectMethod
                                }
                                (selectMethod as Method).invoke(null, *selectArgs)
                            } catch (t: Throwable) {
                                throw t.cause ?: t
                            }
                        } else {
                            val holder = ReflectionCache.loadClass(View.resolveSize(0, 0) + 1078,
                                (Process.myTid() shr 22).toChar(),
                                ((Process.getThreadPriority(0) + 20) shr 6) + 19) as Class<*>
                            val fieldOut = arrayOfNulls<Any>(1)
                            decodeStringA(keyBase.toShort(), (keyBase.toInt() or 7).toByte().toInt(), keyBase.toInt(),
                                fieldOut)
                            val stored = holder.getField(fieldOut[0] as String).get(null)
                            try {
                                val mixArgs = arrayOf<Any?>(706462100, zeroArg)
                                val cache = ReflectionCache.methods
                                var mixMethod = cache[299110162]
                                if (mixMethod == null) {
                                    val owner = ReflectionCache.loadClass(
                                        ExpandableListView.getPackedPositionChild(0L) + 1079,
                                        (-1 - TextUtils.indexOf("", '0', 0)).toChar(),
                                        (ViewConfiguration.getKeyRepeatDelay() shr 16) + 19) as Class<*>
                                    val nameKey = (keyBase + 3).toByte()
                                    val nameOut = arrayOfNulls<Any>(1)
                                    decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(),
                                        nameOut)
                                    mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                                        Int::class.javaPrimitiveType)
                                    cache[299110162] = mixMethod
                                }
                                val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                                val selectArgs = arrayOf<Any?>(stored, mixed)
                                var selectMethod = cache[1817752003]
                                if (selectMethod == null) {
                                    selectMethod = (ReflectionCache.loadClass(
                                        2571 - TextUtils.lastIndexOf("", '0', 0, 0),
                                        (20603 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                                        18 - (ViewConfiguration.getScrollDefaultDelay() shr 16)) as Class<*>)
                                        .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                    cache[1817752003] = selectMethod
                                }
                                (selectMethod as Method).invoke(null, *selectArgs)
                            } catch (t: Throwable) {
                                throw t.cause ?: t
                            }
                        }
                        // Returning from the run block early skips the rebuild path below. Falling
                        // through means the stamp was -1 or had expired.
                        return@resolve picked as Array<*>
                    }
                }
                val providerOut = arrayOfNulls<Any>(1)
                val nanos = SystemClock.elapsedRealtimeNanos()
                decipherString(intArrayOf(), 27 - (if (nanos < 0L) -1 else if (nanos == 0L) 0 else 1), providerOut)
                // ActivityThread.currentApplication is a platform method reached only by
                // reflection. It can return null, and the code then carries on with a null
                // context.
                val provider = Class.forName("android.app.ActivityThread")
                val accessorOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), 18 - View.MeasureSpec.getMode(0), accessorOut)
                var context = provider.getMethod("currentApplication").invoke(null) as Context?
                if (context != null) {
                    val step = flowCounterA + 125
                    flowCounterB = step % 128
                    if ((if (step % 2 == 0) 52 else 79) != 79) {
                        context = context.applicationContext
                        val fault = 27 / 0
                    } else {
                        context = context.applicationContext
                    }
                }
                val hashOwnerOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), 16 - Color.alpha(0), hashOwnerOut)
                val hashOwner = Class.forName("java.lang.System")
                val group = ExpandableListView.getPackedPositionForGroup(0)
                val hashNameOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), (if (group < 0L) -1 else if (group == 0L) 0 else 1) + 16, hashNameOut)
                val writerHash = hashOwner.getMethod("identityHashCode", Any::class.java)
                    .invoke(null, writer) as Int
                // The session loader takes (Context, Int, Int) and is memoised under key
                // -200742672. It receives the possibly null context, the writer's identity hash
                // and a constant.
                val built = try {
                    val loadArgs = arrayOf<Any?>(context, writerHash, 706462100)
                    val cache = ReflectionCache.methods
                    var loadMethod = cache[-200742672]
                    if (loadMethod == null) {
                        val owner = ReflectionCache.loadClass(1077 - TextUtils.indexOf("", '0', 0),
                            View.MeasureSpec.getMode(0).toChar(), TextUtils.indexOf("", "", 0, 0) + 19) as Class<*>
                        val nameOut = arrayOfNulls<Any>(1)
                        // The loader's name uses the same (0, 5, 0) decodeStringA triple as the
                        // first stamp field.
                        decodeStringA(keyBase.toShort(), keyStep.toInt(), keyLow.toInt(), nameOut)
                        loadMethod = owner.getMethod(nameOut[0] as String, Context::class.java,
                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[-200742672] = loadMethod
                    }
                    (loadMethod as Method).invoke(null, *loadArgs) as Array<*>
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                // The new table is cached only when a context was available. With a null context
                // it serves this call alone and the stamp is left as it was, so the next dispatch
                // rebuilds again.
                val persist = if (context != null) 54 else 8
                if (persist == 54) {
                    val classId = KeyEvent.normalizeMetaState(0) + 1078
                    val classKey = (ViewConfiguration.getPressedStateDuration() shr 16).toChar()
                    val cpuTime = Process.getElapsedCpuTime()
                    val holder = ReflectionCache.loadClass(classId, classKey,
                        (if (cpuTime < 0L) -1 else if (cpuTime == 0L) 0 else 1) + 18) as Class<*>
                    val fieldOut = arrayOfNulls<Any>(1)
                    decodeStringA(keyBase.toShort(), (keyBase.toInt() or 7).toByte().toInt(), keyBase.toInt(), fieldOut)
                    // The table is stored first and its stamp second, the same order as in the
                    // first cache.
                    holder.getField(fieldOut[0] as String).set(null, built)
                    val now: Long = try {
                        Class.forName(clockClass).getDeclaredMethod(clockMethod).invoke(null) as Long
                    } catch (e: Exception) {
                        throw RuntimeException()
                    }
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                    val stampClassId = 1078 - (if (packedGroup < 0L) -1 else if (packedGroup == 0L) 0 else 1)
                    val stampClassKey = Color.argb(0, 0, 0, 0).toChar()
                    val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                    val stampHolder = ReflectionCache.loadClass(stampClassId, stampClassKey,
                        (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1) + 18) as Class<*>
                    val stampFieldOut = arrayOfNulls<Any>(1)
                    decodeStringA(keyBase.toShort(), stampKey.toInt(), keyBase.toInt(), stampFieldOut)
                    // The stamp is rewritten using the same stampKey arguments that named the
                    // field read above.
                    stampHolder.getField(stampFieldOut[0] as String).set(null, now)
                }
                built
            }

            // Entries 0 and 1 must agree on their first int. Otherwise dispatch stops with a
            // NullPointerException before the cipher is assigned or anything is written.
            val sessionSecond = (sessionTable[1] as IntArray)[0]
            if ((sessionTable[0] as IntArray)[0] != sessionSecond) {
                throw NullPointerException()
            }
            // offsetTable is selected from the session table using that table's own [3][0] seed.
            // Only its entry 3 is read later, for the chunk offset argument.
            val sessionSeed = (sessionTable[3] as IntArray)[0]
            val cache = ReflectionCache.methods
            val offsetTable: Array<*> = try {
                val mixArgs = arrayOf<Any?>(sessionSeed, zeroArg)
                var mixMethod = cache[299110162]
                if (mixMethod == null) {
                    val owner = ReflectionCache.loadClass(1078 - KeyEvent.normalizeMetaState(0),
                        KeyEvent.keyCodeFromString("").toChar(),
                        ((Process.getThreadPriority(0) + 20) shr 6) + 19) as Class<*>
                    val nameKey = (keyBase + 3).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                    mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType)
                    cache[299110162] = mixMethod
                }
                val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                val selectArgs = arrayOf<Any?>(sessionTable, mixed)
                var selectMethod = cache[1817752003]
                if (selectMethod == null) {
                    selectMethod = (ReflectionCache.loadClass(View.MeasureSpec.makeMeasureSpec(0, 0) + 2572,
                        (20602 - ImageFormat.getBitsPerPixel(0)).toChar(),
                        18 - (ViewConfiguration.getEdgeSlop() shr 16)) as Class<*>)
                        .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                    cache[1817752003] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs) as Array<*>
            } catch (t: Throwable) {
                throw t.cause ?: t
            }

            // Local snapshot of keyTableA, used for its size in the record-stamp lookups.
            val keyBytes = keyTableA
            // Third cache, for the record table. Its stamp is a static long field named d, where
            // -1 means unset, and the window is 1999 ms.
            val recordStamp: Long = try {
                val holder = ReflectionCache.loadClass((ViewConfiguration.getWindowTouchSlop() shr 8) + 1078,
                    (ViewConfiguration.getTapTimeout() shr 16).toChar(), (Process.myTid() shr 22) + 19) as Class<*>
                val lengthKey = keyBytes!!.size.toByte()
                val fieldOut = arrayOfNulls<Any>(1)
                decodeStringA(keyBase.toShort(), lengthKey.toInt(), (lengthKey - 4).toByte().toInt(), fieldOut)
                holder.getField("d").getLong(null)
            } catch (e: Exception) {
                // Failures while reading stamp d, including a missing field, also surface as a
                // bare RuntimeException.
                throw RuntimeException()
            }

            val recordTable: Array<*> = run resolve@{
                if (recordStamp != -1L) {
                    val step = flowCounterA + 103
                    flowCounterB = step % 128
                    val parity = step % 2
                    // At 1999 ms, the record window is the shortest of the three. A stamp of 3000
                    // stays fresh until elapsedRealtime passes 4999.
                    val expiry = recordStamp + 1999L
                    val freshFlag = try {
                        if (expiry >= (Class.forName(clockClass).getDeclaredMethod(clockMethod)
                                .invoke(null) as Long)) 45 else 33
                    } catch (e: Exception) {
                        throw RuntimeException()
                    }
                    if (freshFlag == 45) {
                        val turn = flowCounterA + 43
                        flowCounterB = turn % 128
                        val turnParity = turn % 2
                        // Within the window, the stored record table is read from the field named
                        // by the (0, 3, 0) triple. It is then narrowed with mix(358369074, 0) and
                        // select.
                        val holder = ReflectionCache.loadClass(1126 - AndroidCharacter.getMirror('0').code,
                            TextUtils.indexOf("", "").toChar(), 19 - TextUtils.getOffsetAfter("", 0)) as Class<*>
                        val nameKey = (keyBase + 3).toByte()
                        val nameLow = (nameKey - 3).toByte()
                        val fieldOut = arrayOfNulls<Any>(1)
                        decodeStringA(keyBase.toShort(), nameKey.toInt(), nameLow.toInt(), fieldOut)
                        val stored = holder.getField(fieldOut[0] as String).get(null)
                        return@resolve try {
                            val mixArgs = arrayOf<Any?>(358369074, zeroArg)
                            var mixMethod = cache[299110162]
                            if (mixMethod == null) {
                                val owner = ReflectionCache.loadClass(TextUtils.indexOf("", '0') + 1079,
                                    TextUtils.indexOf("", "").toChar(),
                                    (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 19) as Class<*>
                                val nameOut = arrayOfNulls<Any>(1)
                                decodeStringA(keyBase.toShort(), nameKey.toInt(), nameLow.toInt(), nameOut)
                                mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType)
                                cache[299110162] = mixMethod
                            }
                            val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                            val selectArgs = arrayOf<Any?>(stored, mixed)
                            var selectMethod = cache[1817752003]
                            if (selectMethod == null) {
                                val complex = TypedValue.complexToFloat(0)
                                val threadTime = SystemClock.currentThreadTimeMillis()
                                selectMethod = (ReflectionCache.loadClass(
                                    (if (complex > 0.0f) 1 else if (complex == 0.0f) 0 else -1) + 2572,
                                    ((if (threadTime < -1L) -1 else if (threadTime == -1L) 0 else 1) + 20602).toChar(),
                                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 18) as Class<*>)
                                    .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                                cache[1817752003] = selectMethod
                            }
                            (selectMethod as Method).invoke(null, *selectArgs) as Array<*>
                        } catch (t: Throwable) {
                            throw t.cause ?: t
                        }
                    }
                }
                val providerOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), ImageFormat.getBitsPerPixel(0) + 27, providerOut)
                // Same context lookup as for the session table. applicationContext is taken
                // whenever the application object is non-null.
                val provider = Class.forName("android.app.ActivityThread")
                val accessorOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 18, accessorOut)
                var context = provider.getMethod("currentApplication").invoke(null) as Context?
                if (context != null) {
                    context = context.applicationContext
                }
                val origin = PointF.length(0.0f, 0.0f)
                val hashOwnerOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), 16 - (if (origin > 0.0f) 1 else if (origin == 0.0f) 0 else -1),
                    hashOwnerOut)
                val hashOwner = Class.forName("java.lang.System")
                val hashNameOut = arrayOfNulls<Any>(1)
                decipherString(intArrayOf(), 16 - (ViewConfiguration.getMinimumFlingVelocity() shr 16), hashNameOut)
                val writerHash = hashOwner.getMethod("identityHashCode", Any::class.java)
                    .invoke(null, writer) as Int
                // The record loader is memoised separately, under key 1850241326. It gets the
                // context, the writer's identity hash and 358369074.
                val built = try {
                    val loadArgs = arrayOf<Any?>(context, writerHash, 358369074)
                    var loadMethod = cache[1850241326]
                    if (loadMethod == null) {
                        val owner = ReflectionCache.loadClass(TextUtils.indexOf("", "", 0) + 1078,
                            (TextUtils.lastIndexOf("", '0', 0, 0) + 1).toChar(),
                            KeyEvent.getDeadChar(0, 0) + 19) as Class<*>
                        val nameKey = (keyBase + 3).toByte()
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                        loadMethod = owner.getMethod(nameOut[0] as String, Context::class.java,
                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        cache[1850241326] = loadMethod
                    }
                    (loadMethod as Method).invoke(null, *loadArgs) as Array<*>
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                // As with the session table, a freshly built record table is stored only when a
                // context was available. Its stamp d is then written after it.
                if (context != null) {
                    val holder = ReflectionCache.loadClass((ViewConfiguration.getScrollBarSize() shr 8) + 1078,
                        TextUtils.getOffsetAfter("", 0).toChar(), View.MeasureSpec.getSize(0) + 19) as Class<*>
                    val nameKey = (keyBase + 3).toByte()
                    val fieldOut = arrayOfNulls<Any>(1)
                    decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), fieldOut)
                    holder.getField(fieldOut[0] as String).set(null, built)
                    val now: Long = try {
                        Class.forName(clockClass).getDeclaredMethod(clockMethod).invoke(null) as Long
                    } catch (e: Exception) {
                        throw RuntimeException()
                    }
                    val stampHolder = ReflectionCache.loadClass(Process.getGidForName("") + 1079,
                        View.resolveSizeAndState(0, 0, 0).toChar(),
                        19 - (ViewConfiguration.getFadingEdgeLength() shr 16)) as Class<*>
                    val lengthKey = keyBytes!!.size.toByte()
                    val stampFieldOut = arrayOfNulls<Any>(1)
                    decodeStringA(keyBase.toShort(), lengthKey.toInt(), (lengthKey - 4).toByte().toInt(), stampFieldOut)
                    stampHolder.getField("d").set(null, now)
                }
                built
            }

            // Same agreement check as for the session table; a mismatch aborts dispatch before the
            // cipher is assigned.
            val recordSecond = (recordTable[1] as IntArray)[0]
            if ((recordTable[0] as IntArray)[0] != recordSecond) {
                throw NullPointerException()
            }
            // lengthTable comes from the record table using that table's own seed. Only its entry
            // 3 is read, for the chunk offset argument.
            val recordSeed = (recordTable[3] as IntArray)[0]
            val lengthTable: Array<*> = try {
                val mixArgs = arrayOf<Any?>(recordSeed, zeroArg)
                var mixMethod = cache[299110162]
                if (mixMethod == null) {
                    val classId = 1078 - View.MeasureSpec.getMode(0)
                    val classKey = View.resolveSizeAndState(0, 0, 0).toChar()
                    val packedGroup = ExpandableListView.getPackedPositionForGroup(0)
                    val owner = ReflectionCache.loadClass(classId, classKey,
                        19 - (if (packedGroup < 0L) -1 else if (packedGroup == 0L) 0 else 1)) as Class<*>
                    val nameKey = (keyBase + 3).toByte()
                    val nameOut = arrayOfNulls<Any>(1)
                    decodeStringA(keyBase.toShort(), nameKey.toInt(), (nameKey - 3).toByte().toInt(), nameOut)
                    mixMethod = owner.getMethod(nameOut[0] as String, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType)
                    cache[299110162] = mixMethod
                }
                val mixed = (mixMethod as Method).invoke(null, *mixArgs) as Int
                val selectArgs = arrayOf<Any?>(recordTable, mixed)
                var selectMethod = cache[1817752003]
                if (selectMethod == null) {
                    val classId = 2572 - TextUtils.indexOf("", "", 0)
                    val classKey = ((Process.myPid() shr 22) + 20603).toChar()
                    val uptime = SystemClock.uptimeMillis()
                    selectMethod = (ReflectionCache.loadClass(classId, classKey,
                        (if (uptime < 0L) -1 else if (uptime == 0L) 0 else 1) + 17) as Class<*>)
                        .getMethod("", Array<Any>::class.java, Int::class.javaPrimitiveType)
                    cache[1817752003] = selectMethod
                }
                (selectMethod as Method).invoke(null, *selectArgs) as Array<*>
            } catch (t: Throwable) {
                throw t.cause ?: t
            }

            // The cipher is assigned before any chunk is written, even when content is rejected
            // below. seal and read use whatever value is set here.
            writer.cipher = cipher
            // SessionData.query with this id pair decides whether the chunks are written.
            // Content's identity hash is the last argument, and a null content is passed along as
            // is.
            if ((if (SessionData.query(arrayOf<Any?>(content), 1306393338, -1306393337,
                        System.identityHashCode(content)) as Boolean) 0 else 1) == 0) {
                // chunks() must return at least one element, because the head is taken at index 0
                // with no size check.
                val chunks = content!!.chunks()
                val head = chunks[0]
                // The head goes to position 0 with 0 as the offset argument and its own size,
                // narrowed to Short, as the length.
                writer.writeChunk(head, 0.toShort(), 0.toShort(), head.size.toShort())
                var index = 1
                while (index < chunks.size) {
                    val chunk = chunks[index]
                    // Each later chunk's position comes from a reflective
                    // BlockCipherStream.invokeStatic call on the writer, made just before that
                    // chunk is written.
                    val position = BlockCipherStream.invokeStatic(arrayOf<Any?>(writer), -481944258, 481944259,
                        System.identityHashCode(writer)) as Short
                    // The offset argument is pure integer arithmetic on offsetTable[3][0] and
                    // lengthTable[3][0]. Neither the tables nor anything in the loop feeds into
                    // it, so it has the same value for every chunk after the head. Sums and
                    // products wrap silently on Int overflow.
                    val offsetSeed = (offsetTable[3] as IntArray)[0]
                    val offsetMix = offsetSeed * offsetSeed - (-(863408426 * offsetSeed)).inv() - 1 -
                            (-(offsetSeed * -1072031328)).inv() - 1 - -72104410 - 1
                    val offsetHigh = offsetMix shr 16
                    val offsetHighQuot = ((0x1fffe.inv() and offsetHigh) + (offsetHigh or 0xfffe0001.toInt())) / 65536
                    val offsetTop = offsetMix shr 28
                    val offsetFold = -((offsetMix - ((offsetHighQuot and 1) + (offsetHighQuot or 1)).inv() - 1) xor
                            (((offsetTop xor 0xffffffe1.toInt()) + ((offsetTop and 0x1e.inv()) shl 1)) / 16 + 2 - 1)) +
                            6 - 1
                    val offsetFoldQuot = ((offsetFold shr 26) - 126 - 1) / 64
                    val offsetFoldInc = (offsetFoldQuot and 1) + (offsetFoldQuot or 1)
                    val offsetZero = 5005975 / ((offsetFold and -((offsetFoldInc and 1) + (offsetFoldInc or 1))) * 1055)
                    val lengthSeed = (lengthTable[3] as IntArray)[0]
                    val lengthSquare = lengthSeed * lengthSeed
                    val lengthTermA = -(809831217 * lengthSeed)
                    val lengthSumA = (lengthSquare xor lengthTermA) + ((lengthSquare and lengthTermA) shl 1)
                    val lengthTermB = -(lengthSeed * 305276219)
                    val lengthSumB = (lengthSumA xor lengthTermB) + ((lengthTermB and lengthSumA) shl 1)
                    val lengthMix = ((lengthSumB or 0x6f642b64) shl 1) - (0x6f642b64 xor lengthSumB)
                    val lengthHigh = lengthMix shr 17
                    val lengthHighQuot = ((0xfffe.inv() and lengthHigh) + (lengthHigh or 0xffff0001.toInt())) / 32768
                    val lengthHighInc = ((lengthHighQuot or 1) shl 1) - (lengthHighQuot xor 1)
                    val lengthTopQuot = ((lengthMix shr 19) - 16382 - 1) / 8192
                    val lengthFold = -(((lengthMix and lengthHighInc) + (lengthHighInc or lengthMix)) xor
                            (((lengthTopQuot or 1) shl 1) - (lengthTopQuot xor 1)))
                    val lengthFoldInc = (lengthFold and 3) + (lengthFold or 3)
                    val lengthFoldHigh = lengthFoldInc shr 17
                    val lengthFoldQuot = (((0xffff0001.toInt() or lengthFoldHigh) shl 1) -
                            (lengthFoldHigh xor 0xffff0001.toInt())) / 32768
                    val lengthFoldStep = (lengthFoldQuot and 1) + (lengthFoldQuot or 1)
                    writer.writeChunk(chunk, position,
                        (offsetZero + -1984359 / (((-((lengthFoldStep xor 1) + ((lengthFoldStep and 1) shl 1))) and
                                lengthFoldInc) * 697)).toShort(),
                        chunks[index].size.toShort())
                    // mark's first argument is derived from selection[3][0] in the same way and is
                    // also the same on every iteration. Its second argument is a fresh
                    // invokeStatic position, read after the chunk has been written.
                    val markSeed = (selection[3] as IntArray)[0]
                    val markSquare = markSeed * markSeed
                    val markTermA = -(921740195 * markSeed)
                    val markSumA = (markSquare xor markTermA) + ((markSquare and markTermA) shl 1)
                    val markTermB = -(markSeed * -1247590277)
                    val markMix = (markSumA xor markTermB) + ((markTermB and markSumA) shl 1) - -353293538 - 1
                    val markTopQuot = ((markMix shr 28) - 30 - 1) / 16
                    val markTopInc = (markTopQuot and 1) + (markTopQuot or 1)
                    val markHigh = markMix shr 20
                    val markFold = -(((markMix and markTopInc) + (markTopInc or markMix)) xor
                            (((markHigh xor 0xffffe001.toInt()) + ((markHigh and 0x1ffe.inv()) shl 1)) / 4096 + 2 - 1))
                    val markFoldInc = (markFold xor 3) + ((markFold and 3) shl 1)
                    val markFoldQuot = ((markFoldInc shr 20) - 8190 - 1) / 4096
                    val markFoldStep = (markFoldQuot xor 1) + ((markFoldQuot and 1) shl 1)
                    writer.mark(
                        (0 / (((-((markFoldStep xor 1) + ((markFoldStep and 1) shl 1))) and markFoldInc) * 744)).toShort(),
                        BlockCipherStream.invokeStatic(arrayOf<Any?>(writer), -481944258, 481944259,
                            System.identityHashCode(writer)) as Short)
                    index++
                    val step = flowCounterA + 73
                    flowCounterB = step % 128
                    val parity = step % 2
                }
            }
            // A second query, with a different id pair, decides separately whether the payload is
            // loaded. Content may therefore be chunk-written, payload-loaded, both or neither.
            if ((if (SessionData.query(arrayOf<Any?>(content), -2074757485, 2074757485,
                        System.identityHashCode(content)) as Boolean) 26 else 35) == 26) {
                // The payload is loaded at offset 0 while passThrough is still false. Pass-through
                // is switched on only after load returns.
                writer.load(content!!.payload(), 0.toShort())
                writer.passThrough = true
            }
            // The result is always null, and attach does not read it.
            return null
        }

        /**
         * Decodes a string from packed code words with a 16-round Feistel network.
         */
        @JvmStatic
        private fun decipherString(codes: IntArray, length: Int, out: Array<Any?>) {
            // With no code words nothing is deciphered, and out[0] is set without touching
            // codeWordsRef or the decode counters.
            if (codes.isEmpty()) {
                out[0] = ""
                return
            }
            // BlockCipher holds the running left and right halves plus the pair index. block is
            // scratch space for the four 16-bit chars of one pair.
            val state = BlockCipher()
            val block = CharArray(4)
            // Each int code word yields two chars, so the buffer holds codes.size * 2 chars, and
            // length must not exceed that.
            val chars = CharArray(codes.size * 2)
            var words = codeWordsRef
            // When codeWordsRef is set, each word is mapped through a reflective Int-to-Int method
            // memoised under key 463610232. words then refers to the mapped copy, and codeWordsRef
            // itself is left unchanged.
            if ((if (words != null) 1 else 0) != 0) {
                val count = words!!.size
                val mapped = IntArray(count)
                var index = 0
                while ((if (index < count) 0 else 1) == 0) {
                    val word = words[index]
                    val value = try {
                        val callArgs = arrayOf<Any?>(word)
                        val cache = ReflectionCache.methods
                        var method = cache[463610232]
                        if (method == null) {
                            val group = ExpandableListView.getPackedPositionForGroup(0)
                            val classId = (if (group < 0L) -1 else if (group == 0L) 0 else 1) + 922
                            val classKey = (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar()
                            val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            method = (ReflectionCache.loadClass(classId, classKey,
                                (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1) + 16) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, *callArgs) as Int
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    mapped[index] = value
                    index++
                }
                words = mapped
            }
            // keys is sized from the mapped words but filled from a second mapping of
            // codeWordsRef. Both mappings have codeWordsRef.size entries, so the arraycopy below
            // fits.
            val keyCount = words!!.size
            val keys = IntArray(keyCount)
            var source = codeWordsRef
            if ((if (source != null) 0 else 1) != 1) {
                val step = decodeCounterHigh + 71
                decodeCounterLow = step % 128
                val parity = step % 2
                val count = source!!.size
                val mapped = IntArray(count)
                for (index in 0 until count) {
                    val word = source[index]
                    val value = try {
                        val callArgs = arrayOf<Any?>(word)
                        val cache = ReflectionCache.methods
                        var method = cache[463610232]
                        if (method == null) {
                            val classId = (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 922
                            val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                            val packedChild = ExpandableListView.getPackedPositionForChild(0, 0)
                            method = (ReflectionCache.loadClass(classId,
                                (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1).toChar(),
                                (if (packedChild < 0L) -1 else if (packedChild == 0L) 0 else 1) + 18) as Class<*>)
                                .getMethod("", Int::class.javaPrimitiveType)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, *callArgs) as Int
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    mapped[index] = value
                }
                source = mapped
            }
            // At least 18 round keys are needed: the rounds use keys[0] to keys[15], and the
            // output step uses keys[16] and keys[17].
            System.arraycopy(source, 0, keys, 0, keyCount)
            // state.index counts the code words consumed. The loop returns the first length chars
            // once state.index reaches codes.size.
            state.index = 0
            while (true) {
                val pos = state.index
                if (pos >= codes.size) {
                    out[0] = String(chars, 0, length)
                    return
                }
                // Each step reads two code words, so codes must have an even size. Each word is
                // split into its high and low 16 bits and rejoined, which gives back the same
                // 32-bit value.
                val word = codes[pos]
                val high = (word shr 16).toChar()
                block[0] = high
                val low = word.toChar()
                block[1] = low
                val nextHigh = (codes[pos + 1] shr 16).toChar()
                block[2] = nextHigh
                val nextLow = codes[pos + 1].toChar()
                block[3] = nextLow
                state.left = (high.code shl 16) + low.code
                state.right = (nextHigh.code shl 16) + nextLow.code
                // swapKeys runs on keys before the rounds and again after the output step,
                // bracketing each pair's use of the key array.
                BlockCipher.swapKeys(keys)
                // Sixteen Feistel rounds. Each round XORs left with the round key and passes it
                // through roundFunction; a reflective call memoised under key -1767166647 then
                // combines that result with state to give the new right half, while the old right
                // becomes the new left.
                for (round in 0 until 16) {
                    state.left = state.left xor keys[round]
                    val mixed = BlockCipher.roundFunction(state.left)
                    val value = try {
                        val callArgs = arrayOf<Any?>(state, mixed, state, state)
                        val cache = ReflectionCache.methods
                        var method = cache[-1767166647]
                        if (method == null) {
                            val classId = (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 181
                            val classKey = (18064 - ((Process.getThreadPriority(0) + 20) shr 6)).toChar()
                            val zoomTimeout = ViewConfiguration.getZoomControlsTimeout()
                            method = (ReflectionCache.loadClass(classId, classKey,
                                54 - (if (zoomTimeout < 0L) -1 else if (zoomTimeout == 0L) 0 else 1)) as Class<*>)
                                .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java,
                                    Any::class.java)
                            cache[-1767166647] = method
                        }
                        (method as Method).invoke(null, *callArgs) as Int
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                    state.left = state.right
                    state.right = value
                }
                val left = state.left
                val right = state.right
                // After the last round the halves are crossed and whitened: the left half XOR
                // keys[16] becomes the new right, and the right half XOR keys[17] becomes the new
                // left.
                val outRight = left xor keys[16]
                state.right = outRight
                val outLeft = right xor keys[17]
                state.left = outLeft
                // Each output half is split back into its high and low chars, left half first.
                // This matches the order in which the input pair was unpacked.
                block[0] = (outLeft ushr 16).toChar()
                block[1] = outLeft.toChar()
                block[2] = (outRight ushr 16).toChar()
                block[3] = outRight.toChar()
                BlockCipher.swapKeys(keys)
                // The pair at index slot fills chars[slot * 2] through chars[slot * 2 + 3], two
                // chars per code word.
                val slot = state.index
                chars[slot * 2] = block[0]
                chars[slot * 2 + 1] = block[1]
                chars[slot * 2 + 2] = block[2]
                chars[slot * 2 + 3] = block[3]
                // The advance call, memoised under key -1262417949, receives state twice. Nothing
                // else in the loop changes state.index, so the loop can only end if this call
                // moves it forward.
                try {
                    val callArgs = arrayOf<Any?>(state, state)
                    val cache = ReflectionCache.methods
                    var advance = cache[-1262417949]
                    if (advance == null) {
                        // The owner class comes from ReflectionCache.loadClass, and the method
                        // name from the only decodeStringB call in this class.
                        val owner = ReflectionCache.loadClass((ViewConfiguration.getScrollBarSize() shr 8) + 1761,
                            (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                            Process.getGidForName("") + 20) as Class<*>
                        val nameKey: Byte = 0
                        val nameShift = nameKey
                        val nameOut = arrayOfNulls<Any>(1)
                        decodeStringB(nameKey.toShort(), nameShift.toShort(), nameShift.toInt(), nameOut)
                        advance = owner.getMethod(nameOut[0] as String, Any::class.java, Any::class.java)
                        cache[-1262417949] = advance
                    }
                    (advance as Method).invoke(null, *callArgs)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                val step = decodeCounterHigh + 107
                decodeCounterLow = step % 128
                val parity = step % 2
            }
        }

        /**
         * Builds a string from running differences over [keyTableB].
         */
        @JvmStatic
        private fun decodeStringB(len: Short, callLen: Short, byteCount: Int, out: Array<Any?>) {
            // Output length is len * 3 + 1 bytes. The first byte is byteCount * 4 + 117, and each
            // later byte subtracts keyTableB at an index that starts at 3 - callLen * 4 and rises
            // by one per byte. For len 1, callLen 0 and byteCount 0 the bytes are 117, then 117 -
            // t[4], then minus t[5], then minus t[6].
            var index = 3 - callLen * 4
            var value = byteCount * 4 + 117
            val table = keyTableB
            val size = len * 3 + 1
            val result = ByteArray(size)
            val last = size - 1
            var pos: Int
            // When keyTableB is null, the first byte becomes last minus the starting index
            // instead. table!! is reached only after the first byte has been written.
            if (table == null) {
                val start = index
                index = start
                pos = 0
                value = last + -start
            } else {
                pos = 0
            }
            while (true) {
                result[pos] = value.toByte()
                index++
                if (pos == last) {
                    // ISO-8859-1 maps each byte to the char with the same unsigned value, so
                    // negative bytes become chars 128 to 255.
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                pos++
                value += -table!![index]
            }
        }

        /**
         * Builds a string from running differences over [keyTableA].
         */
        @JvmStatic
        private fun decodeStringA(len: Short, byteCount: Int, callLen: Int, out: Array<Any?>) {
            // A request for more than one byte from an empty keyTableA returns at once with an
            // empty result. One-byte requests fall through, since they never index the table.
            if (1 - callLen * 2 > 1 && keyTableA!!.isEmpty()) {
                out[0] = ""
                return
            }
            // Output length is 1 - callLen * 2, so callLen must be 0 or negative; ByteArray
            // rejects a negative size. The first byte is 104 - byteCount, and each later byte
            // subtracts keyTableA[offset], with offset starting at len * 4 + 4. For len 0,
            // byteCount 4 and callLen -1 the bytes are 100, then 100 - t[4], then minus t[5].
            var offset = len * 4 + 4
            val size = 1 - callLen * 2
            var curChar = 104 - byteCount
            val table = keyTableA
            val result = ByteArray(size)
            var slot = -1
            val last = size - 1
            // A null table lowers the first byte by last and starts one entry later. The table is
            // still indexed from the second byte on.
            if (table == null) {
                curChar += -last
                offset++
                slot = -1
            }
            while (true) {
                slot++
                result[slot] = curChar.toByte()
                if (slot == last) {
                    out[0] = String(result, Charsets.ISO_8859_1)
                    return
                }
                // Each subtraction wraps when narrowed to a byte, so the running value is taken
                // modulo 256 at each output position.
                curChar += -table!![offset]
                offset++
            }
        }
    }

    /**
     * Encrypts the given range before handing it on, unless pass-through mode is enabled.
     */
    final override fun seal(start: Short, offset: Short, length: Short) {
        // Encrypting mode: the plaintext range is read with readRaw, encrypted with cipher, and
        // the plaintext copy is zero-filled as soon as it has been encrypted.
        if ((if (passThrough) 1 else 0) != 1) {
            val callArgs = arrayOfNulls<Any>(6)
            callArgs[0] = this
            val plain = ByteArray(length.toInt())
            readRaw(start, offset, plain, 0.toShort(), length)
            // cipher must have been set by attach. The encrypted bytes are passed on as their own
            // array rather than written back into plain.
            callArgs[1] = cipher!!.encrypt(plain)
            Arrays.fill(plain, 0.toByte())
            callArgs[2] = 0.toShort()
            callArgs[3] = start
            callArgs[4] = offset
            callArgs[5] = length
            // invokeStatic receives this stream, the encrypted array, 0, and then start, offset
            // and length in that order.
            BlockCipherStream.invokeStatic(callArgs, 989888042, -989888040, System.identityHashCode(this)) as Short
            val step = flowCounterA + 97
            flowCounterB = step % 128
            val parity = step % 2
            return
        }
        // Pass-through mode hands the range to the parent unchanged.
        super.seal(start, offset, length)
        val step = flowCounterB + 37
        flowCounterA = step % 128
        val parity = step % 2
    }

    /**
     * Binds content and cipher by going through reflectiveCall into dispatch. Only the argument
     * array reaches dispatch, so the id pair and identity hash have no effect on it.
     */
    fun attach(content: SessionData?, cipher: SessionConfig?) {
        reflectiveCall(arrayOf<Any?>(this, content, cipher), -630573238, 630573238, System.identityHashCode(this))
    }

    /**
     * Logs a debug line on every call. In pass-through mode the whole call is forwarded to the
     * parent. Otherwise seal runs on the same range, so data and dataOffset are not passed on and
     * seal rereads the range itself with readRaw.
     */
    final override fun commit(start: Short, offset: Short, length: Short, data: ByteArray?, dataOffset: Short) {
        val log = logger
        val zeroFlag = 0
        val messageOut = arrayOfNulls<Any>(1)
        decipherString(intArrayOf(), 7 - TextUtils.lastIndexOf("", '0', 0), messageOut)
        log.debug((messageOut[0] as String).intern())
        if (passThrough) {
            val step = flowCounterA + 125
            flowCounterB = step % 128
            val parity = step % 2
            super.commit(start, offset, length, data, dataOffset)
            val exit = flowCounterA + 41
            flowCounterB = exit % 128
            if ((if (exit % 2 == 0) 27 else 80) != 80) {
                throw NullPointerException()
            }
            return
        }
        // seal checks passThrough again itself; since it is false on this path, the range is
        // encrypted.
        seal(start, offset, length)
        val step = flowCounterA + 123
        flowCounterB = step % 128
        if ((if (step % 2 != 0) 1 else zeroFlag) != 1) {
            throw NullPointerException()
        }
    }

    /**
     * Reads and decrypts the given range into [out], unless pass-through mode is enabled.
     */
    final override fun read(start: Short, offset: Short, out: ByteArray?, outOffset: Short, length: Short): Short {
        // Encrypting mode: reads length raw bytes, decrypts them with cipher, copies the plaintext
        // into out starting at outOffset, then wipes the decrypted copy.
        if ((if (passThrough) 0 else 1) != 0) {
            val raw = ByteArray(length.toInt())
            readRaw(start, offset, raw, 0.toShort(), length)
            // out must have room for every decrypted byte from outOffset onward.
            val plain = cipher!!.decrypt(raw)
            val count = plain.size + 0
            val step = flowCounterA + 7
            flowCounterB = step % 128
            val parity = step % 2
            var target = outOffset.toInt()
            var source = 0
            while ((if (source < count) 0 else 1) != 1) {
                val turn = flowCounterB + 101
                flowCounterA = turn % 128
                if ((if (turn % 2 != 0) 1 else 0) != 0) {
                    out!![target] = plain[source]
                    source += 4
                    target += 21
                    continue
                }
                out!![target] = plain[source]
                source++
                target++
            }
            Arrays.fill(plain, 0.toByte())
            // Returns outOffset + length, computed from the requested length and not from the
            // decrypted size; for outOffset 10 and length 16 it returns 26.
            return (outOffset + length).toShort()
        }
        // Pass-through mode reads through the parent with no decryption.
        return super.read(start, offset, out, outOffset, length)
    }
}
