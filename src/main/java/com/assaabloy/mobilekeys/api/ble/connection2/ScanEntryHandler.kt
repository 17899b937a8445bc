/*
 * Acts as a predicate over cached scan entries. An entry whose last RSSI timestamp is older than
 * the cutoff is logged and reported to the cache's listener as removed, and the predicate returns
 * true for it. If the entry is privileged, it is also taken off the privileged-advertiser tally,
 * and the store is told scanning resumed once that tally reaches zero. Log text comes from decode,
 * a two-char block cipher whose round function and cursor step are looked up by reflection, named
 * via decodeMethodName, and memoized in a shared method cache.
 */
package com.assaabloy.mobilekeys.api.ble.connection2

import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CharCursor
import java.lang.reflect.Method

/**
 * Holds the cutoff and the cache whose logger, privileged counter, store and listener each expired
 * entry touches; it can be passed anywhere a Map.Entry-to-Boolean function is expected.
 */
internal class ScanEntryHandler(
    private val cutoffTime: Long,
    private val scanResultCache: ScanResultCache<*>
) : (Map.Entry<String, PeripheralDevice>) -> Boolean {

    override fun invoke(entry: Map.Entry<String, PeripheralDevice>): Boolean {
        val value = entry.value

        // The comparison is strict, so with cutoff 1000 a timestamp of 999 expires while 1000 is
        // kept.
        if (cutoffTime > value.scanRssiHolder.timestamp) {
            val logger = scanResultCache.logger
            val filteredMessage = arrayOfNulls<Any>(1)
            // For any fling velocity below 65536 the shift yields 0, so the requested length is
            // 31.
            decode("", (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 31, filteredMessage)
            logger.debug((filteredMessage[0] as String).intern(), value)
            if (value.advertisementPackage.serviceData.isPrivileged) {
                // The counter is lowered before the check below, so the last privileged entry to
                // expire is the one that triggers the resume.
                scanResultCache.numPrivilegedAdvertisers--
                if (scanResultCache.numPrivilegedAdvertisers <= 0) {
                    val expiredLogger = scanResultCache.logger
                    val expiredMessage = arrayOfNulls<Any>(1)
                    // After boot elapsedRealtime is positive, so compareTo gives 1 and the length
                    // is 59.
                    decode("", SystemClock.elapsedRealtime().compareTo(0L) + 58, expiredMessage)
                    expiredLogger.debug((expiredMessage[0] as String).intern())
                    scanResultCache.store.onScanResumed()
                }
            }
            // The cache is typed with a wildcard, so it is cast to reach wrapEntry with a
            // PeripheralDevice.
            val wrapped = (scanResultCache as ScanResultCache<PeripheralDevice>).wrapEntry(value)
            scanResultCache.listener.onRemoved(wrapped)
            return true
        }
        return false
    }

    companion object {
        private var methodNameTable: ByteArray? = byteArrayOf()
        private val secondRoundKey: Char = '\u9155'
        private val secondMixKey: Char = '\uff3f'
        private val firstMixKey: Char = '\u6327'
        private val firstRoundKey: Char = '\u42d6'

        // Decodes an obfuscated string two chars at a time with a 16-round cipher whose
        // round function and cursor step are resolved by reflection.
        private fun decode(encoded: String, length: Int, out: Array<Any?>) {
            // An empty input returns at once, before any reflection lookup happens.
            if (encoded.isEmpty()) {
                out[0] = ""
                return
            }
            val input = encoded.toCharArray()
            val cursor = CharCursor()
            val output = CharArray(input.size)
            cursor.position = 0
            val block = CharArray(2)
            // Each pass consumes two chars, so the input must have even length or the read of
            // block[1] runs past the end.
            while (cursor.position < input.size) {
                var position = cursor.position
                block[0] = input[position]
                position++
                block[1] = input[position]
                // The round constant starts at 58224 and drops by 40503 per round, ending at
                // -589824 after 16 rounds, well inside Int range.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val right = block[1]
                    val left = block[0]
                    val leftMix = (left.code + sum) xor
                        ((left.code shl 4) + (firstMixKey.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val leftShift = left.code ushr 5
                    val methodCache = ReflectionCache.methodCache
                    // The first half-round derives a new right char from the old right, the mixed
                    // left, the shifted left and the first round key.
                    val newRight = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = firstRoundKey.code
                        args[2] = leftShift
                        args[1] = leftMix
                        args[0] = right.code
                        // Both half-rounds share this cache key, so whichever resolves the method
                        // first serves the other.
                        var method = methodCache.get(-327420348)
                        if (method == null) {
                            val minVolume = AudioTrack.getMinVolume()
                            val uptimeMillis = SystemClock.uptimeMillis()
                            val threadTimeMillis = SystemClock.currentThreadTimeMillis()
                            // With a zero minimum volume, positive uptime and non-negative thread
                            // time, these arguments come out as 2126, char 0 and 19.
                            val roundClass = ReflectionCache.loadClass(
                                2126 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1),
                                (uptimeMillis.compareTo(0L) - 1).toChar(),
                                threadTimeMillis.compareTo(-1L) + 18
                            ) as Class<*>
                            val nameHolder = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 1, nameHolder)
                            val methodName = nameHolder[0] as String
                            val intType = Int::class.javaPrimitiveType
                            method = roundClass.getMethod(methodName, intType, intType, intType, intType)
                            methodCache.put(-327420348, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps failures from the invoked method, so the underlying
                        // cause is rethrown when present.
                        throw e.cause ?: e
                    }
                    // The right half is replaced before the second half-round, which then mixes
                    // the new right into the left.
                    block[1] = newRight
                    val oldLeft = block[0]
                    val rightMix = (newRight.code + sum) xor
                        ((newRight.code shl 4) + (secondMixKey.code.toLong() xor 0x443eee5a59870eedL).toInt().toChar().code)
                    val rightShift = newRight.code ushr 5
                    val newLeft = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = secondRoundKey.code
                        args[2] = rightShift
                        args[1] = rightMix
                        args[0] = oldLeft.code
                        var method = methodCache.get(-327420348)
                        if (method == null) {
                            // For thread ids below 4194304 the shift is 0, giving 2126; with the
                            // zero degrees below this path yields the same 2126 and 19 as the
                            // first half-round.
                            val classIndex = 2126 - (Process.myTid() shr 22)
                            val classChar = TextUtils.indexOf("", "", 0, 0).toChar()
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val roundClass = ReflectionCache.loadClass(
                                classIndex,
                                classChar,
                                19 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1)
                            ) as Class<*>
                            val nameHolder = arrayOfNulls<Any>(1)
                            decodeMethodName(0, 0, 1, nameHolder)
                            val methodName = nameHolder[0] as String
                            val intType = Int::class.javaPrimitiveType
                            method = roundClass.getMethod(methodName, intType, intType, intType, intType)
                            methodCache.put(-327420348, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = newLeft
                    // The constant changes only after both halves are updated, so both use the
                    // same value within a round.
                    sum -= 40503
                    round++
                }
                val outputPosition = cursor.position
                // The block is stored at the position the pair was read from, before the cursor
                // moves.
                output[outputPosition] = block[0]
                output[outputPosition + 1] = block[1]
                try {
                    // The loop ends only if this reflected call moves cursor.position forward.
                    val args = arrayOf<Any?>(cursor, cursor)
                    val methodCache = ReflectionCache.methodCache
                    var method = methodCache.get(-1488822954)
                    if (method == null) {
                        // makeMeasureSpec(0, 0) and the packed group of 0L are both 0, so the
                        // arguments are 1908, char 0 and 20.
                        val stepClass = ReflectionCache.loadClass(
                            View.MeasureSpec.makeMeasureSpec(0, 0) + 1908,
                            ExpandableListView.getPackedPositionGroup(0L).toChar(),
                            20 - ExpandableListView.getPackedPositionGroup(0L)
                        ) as Class<*>
                        val nameHolder = arrayOfNulls<Any>(1)
                        decodeMethodName(0, 0, 0, nameHolder)
                        method = stepClass.getMethod(nameHolder[0] as String, Any::class.java, Any::class.java)
                        methodCache.put(-1488822954, method)
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The length must not exceed the input size; shorter lengths drop the trailing decoded
            // chars.
            out[0] = String(output, 0, length)
        }

        // Builds a reflected method name from the byte table, one byte per char.
        private fun decodeMethodName(lengthSeed: Int, indexSeed: Short, valueSeed: Byte, out: Array<Any?>) {
            // Each call here passes lengthSeed 0, so total is 1 and only the first byte is
            // written; the table is never read.
            val total = 1 - lengthSeed * 2
            var value = valueSeed * 54 + 68
            var index = indexSeed * 2 + 4
            val table = methodNameTable
            val bytes = ByteArray(total)
            var written = 0
            var current: Int
            // With no table nothing is written up front, and the loop below builds every byte from
            // total.
            if (table == null) {
                current = total
            } else {
                current = value
                bytes[written++] = current.toByte()
                if (written != total) {
                    value = table[index].toInt()
                }
            }
            if (written != total) {
                while (true) {
                    index++
                    current += -value
                    bytes[written++] = current.toByte()
                    if (written == total) {
                        break
                    }
                    value = table!![index].toInt()
                }
            }
            // Masking with 0xFF maps each byte to a char from 0 to 255 instead of a sign-extended
            // value.
            out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() })
        }
    }
}
