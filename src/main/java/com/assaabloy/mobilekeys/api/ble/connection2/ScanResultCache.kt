/*
 * Keeps a cache of BLE peripherals keyed by address, built from pooled scan results whose
 * advertisement bytes are parsed into packages. getOrAdd creates or updates an entry, keeps a
 * running count of advertisers whose service data is privileged, and tells the scan-state
 * callbacks and the peripheral listener what changed. removeExpired drops entries older than the
 * scan timeout and reports when the cache has gone empty, while a delayed task tied to an
 * elapsed-time view of the map drives periodic cleanup once reset() has scheduled it. Subclasses
 * decide how entries are created and how they are wrapped before callers see them.
 */
package com.assaabloy.mobilekeys.api.ble.connection2

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger

import java.lang.reflect.Method
import java.util.Collections
import java.util.LinkedHashMap

import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementParser
import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementPackage
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.PeripheralListener
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.dispatch.DelayedTask
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher as BlockCipherState

abstract class ScanResultCache<T : PeripheralDevice>(
    private val scanConfig: ScanConfig,
    scheduler: TaskScheduler,
    internal val listener: PeripheralListener,
    internal val store: ScanStateCallbacks,
) {
    // The logger factory is looked up through the reflective method cache.
    internal val logger: Log4KeysLogger = try {
        // The resolved Method is cached under a fixed integer key, so the class lookup runs only
        // on first use and later instances reuse it.
        val cache = ReflectionCache.methodCache
        var method = cache[-697036319]
        if (method == null) {
            method = (ReflectionCache.resolveClass(
                KeyEvent.normalizeMetaState(0) + 752,
                (-1 - ExpandableListView.getPackedPositionChild(0L)).toChar(),
                43 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
            ) as Class<*>).getMethod("", Class::class.java)
            cache[-697036319] = method
        }
        (method as Method).invoke(null, ScanResultCache::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Reflective invocation wraps failures, so the underlying cause is rethrown when one
        // exists and the caller sees the original exception type.
        throw e.cause ?: e
    }
    /**
     * Insertion-ordered map keyed by the scan result's address; single operations are
     * synchronized, but compound sequences such as getOrPut are not locked as a whole.
     */
    private val entries: MutableMap<String, T> = Collections.synchronizedMap(LinkedHashMap<String, T>())
    /**
     * This view shares the same map, so expiry it reports sees exactly the entries that getOrAdd
     * and removeExpired change.
     */
    private val expiringView = ElapsedTimeReporter(entries, ScanTimeForwarder(this))
    /**
     * Created but not posted here; within this class only reset() schedules it, so periodic
     * cleanup starts only after reset() is called.
     */
    private val cleanupTimer: DelayedTask<*> = DelayedTask(scheduler, expiringView, scanConfig.scanCleanupInterval())
    private val vendorData = AdvertisementParser(scanConfig.defaultAdvertisementVendorData())
    /**
     * Count of cached entries whose latest advertisement is privileged; getOrAdd adjusts it and
     * clear() zeroes it.
     */
    internal var numPrivilegedAdvertisers = 0

    /**
     * Called only while adding an address that is not yet in the map.
     */
    abstract fun createEntry(address: String, advertisementPackage: AdvertisementPackage): T
    /**
     * Applied to every entry that getOrAdd returns and that the listener is given, whether it was
     * added or updated.
     */
    abstract fun wrapEntry(entry: T): T

    fun getOrAdd(pooledScanResult: PooledScanResult): T {
        // Read before insertion, so only the very first entry of a scan triggers the start
        // callback below.
        val wasEmpty = entries.isEmpty()
        val address = pooledScanResult.address
        // The parser is given a copy, so it never works on the pooled result's own array.
        val packageWithResult = vendorData.parse(pooledScanResult.data.copyOf())
        var isAdded = false
        // The flag is set inside the lambda because getOrPut runs it only when the address is
        // missing.
        val entry = entries.getOrPut(address) {
            isAdded = true
            createEntry(address, packageWithResult).also {
                if (it.advertisementPackage.serviceData.isPrivileged) numPrivilegedAdvertisers++
            }
        }
        // For an existing entry the old package is read before update() is called, so it still
        // reflects the previous advertisement. Example: old not privileged, new privileged, so the
        // count goes from 0 to 1.
        if (!isAdded) {
            val hadPrivilegedInfo = entry.advertisementPackage.serviceData.isPrivileged
            val hasPrivilegedInfo = packageWithResult.serviceData.isPrivileged
            if (hadPrivilegedInfo != hasPrivilegedInfo) {
                if (hasPrivilegedInfo) numPrivilegedAdvertisers++
                else if (hadPrivilegedInfo) numPrivilegedAdvertisers--
            }
        }
        // Runs for new and existing entries alike, passing the configured RSSI sensitivity.
        entry.update(pooledScanResult, packageWithResult, scanConfig.rssiSensitivity())
        if (wasEmpty) {
            logger.debug(decryptString(intArrayOf(), 28 - (ViewConfiguration.getLongPressTimeout() shr 16)).intern())
            store.onScanStarted()
        }
        // Called on every result: with at least one privileged advertiser the store gets
        // onScanStopped, otherwise onScanResumed, even when the count did not change.
        if (numPrivilegedAdvertisers > 0) {
            store.onScanStopped()
        } else {
            store.onScanResumed()
        }
        // Listeners receive the wrapped entry, not the stored one.
        return wrapEntry(entry).also {
            if (isAdded) listener.onAdded(it) else listener.onUpdated(it)
        }
    }

    /**
     * Linear, case-insensitive scan over the entries' own address() rather than a key lookup, so
     * differently cased addresses still match.
     */
    fun findByAddress(address: String): T? {
        return entries.values.firstOrNull { it.address().equals(address, true) }
    }

    fun getEntries(): List<T> = getSortedEntries()

    /**
     * Resets the count without calling the store or the listener.
     */
    fun clear() {
        entries.clear()
        numPrivilegedAdvertisers = 0
    }

    /**
     * Cancels the pending cleanup without rescheduling it.
     */
    fun release() {
        cleanupTimer.isScheduled = false
        cleanupTimer.scheduler.cancel(cleanupTimer)
    }

    /**
     * Cancels any pending cleanup first, so at most one post of the timer stays queued.
     */
    fun reset() {
        cleanupTimer.isScheduled = false
        cleanupTimer.scheduler.cancel(cleanupTimer)
        scheduleCleanup()
    }

    /**
     * Clears lastRun and marks the task scheduled before posting it with the configured cleanup
     * interval.
     */
    private fun scheduleCleanup() {
        val delayMs = cleanupTimer.delayMs
        cleanupTimer.lastRun = null
        cleanupTimer.isScheduled = true
        cleanupTimer.scheduler.postDelayed(cleanupTimer, delayMs)
    }

    fun removeExpired(currentTimeMs: Long) {
        val wasEmpty = entries.isEmpty()
        // Example: current time 10000 ms with a 3000 ms timeout gives a cutoff of 7000 ms.
        val cutoffTimeMs = currentTimeMs - scanConfig.scanTimeout()
        // ScanEntryHandler decides for each map entry whether it is removed, given the cutoff and
        // this cache.
        entries.entries.removeAll(ScanEntryHandler(cutoffTimeMs, this))
        // Fires only on a change from non-empty to empty; a call on an already empty map reports
        // nothing.
        if (entries.isEmpty() && !wasEmpty) {
            logger.debug(decryptString(intArrayOf(), (ViewConfiguration.getFadingEdgeLength() shr 16) + 39).intern())
            store.onScanPaused()
        }
    }

    /**
     * Returns the cached entries sorted with [RssiComparator].
     */
    private fun getSortedEntries(): List<T> = entries.values.sortedWith(RssiComparator())

    companion object {
        private val cipherKey: IntArray? = intArrayOf()
        private val methodNameBytes: ByteArray? = byteArrayOf()

        // Decodes an obfuscated string constant block by block.
        private fun decryptString(data: IntArray, length: Int): String {
            // An empty input returns at once, before any key setup.
            if (data.isEmpty()) return ""
            val state = BlockCipherState()
            val block = CharArray(4)
            val output = CharArray(data.size * 2)
            // Each key word is passed through a reflected int-to-int method, cached under its own
            // key, before use.
            var key = cipherKey
            if (key != null) {
                val size = key.size
                val transformed = IntArray(size)
                var i = 0
                while (i < size) {
                    val word = key[i]
                    val value = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[463610232]
                        if (method == null) {
                            val classId = 922 - KeyEvent.normalizeMetaState(0)
                            val classKey = TextUtils.getTrimmedLength("").toChar()
                            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                            method = (ReflectionCache.resolveClass(
                                classId,
                                classKey,
                                18 - elapsedCpuTime.compareTo(0L)
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, word) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    transformed[i] = value
                    i++
                }
                key = transformed
            }
            // The key is transformed a second time into a separate copy, which becomes the working
            // round keys.
            val keySize = key!!.size
            val roundKeys = IntArray(keySize)
            var keyCopy = cipherKey
            if (keyCopy != null) {
                val copySize = keyCopy.size
                val transformedCopy = IntArray(copySize)
                for (i in 0 until copySize) {
                    val word = keyCopy[i]
                    val value = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[463610232]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(
                                KeyEvent.getModifierMetaStateMask().toByte() + 923,
                                (android.os.Process.myPid() shr 22).toChar(),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 17
                            ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                            cache[463610232] = method
                        }
                        (method as Method).invoke(null, word) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    transformedCopy[i] = value
                }
                keyCopy = transformedCopy
            }
            System.arraycopy(keyCopy, 0, roundKeys, 0, keySize)
            state.index = 0
            // The loop body never assigns state.index; it moves forward only through the calls
            // made on state at the end of each block.
            while (state.index < data.size) {
                val index = state.index
                val word = data[index]
                // Each block takes two ints, data[index] and data[index + 1], and splits each into
                // its high and low 16-bit halves.
                block[0] = (word shr 16).toChar()
                block[1] = word.toChar()
                block[2] = (data[index + 1] shr 16).toChar()
                block[3] = data[index + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // swapKeys is called on the round keys before and after each block's rounds.
                BlockCipherState.swapKeys(roundKeys)
                // Sixteen rounds: the left half is mixed with that round's key, the reflected call
                // yields the new right half, and the old right half becomes the left.
                for (round in 0 until 16) {
                    state.left = state.left xor roundKeys[round]
                    val mixed = BlockCipherState.roundFunction(state.left)
                    val next = try {
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1767166647]
                        if (method == null) {
                            method = (ReflectionCache.resolveClass(
                                181 - (ViewConfiguration.getTapTimeout() shr 16),
                                (18064 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                                53 - TextUtils.getCapsMode("", 0, 0)
                            ) as Class<*>).getMethod(
                                "",
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java
                            )
                            cache[-1767166647] = method
                        }
                        (method as Method).invoke(null, state, mixed, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = next
                }
                val left = state.left
                val right = state.right
                // After the rounds, round keys 16 and 17 are applied with the halves swapped, so
                // the key needs at least 18 words.
                val newRight = left xor roundKeys[16]
                state.right = newRight
                val newLeft = right xor roundKeys[17]
                state.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                BlockCipherState.swapKeys(roundKeys)
                val position = state.index
                // Four chars are written from position * 2, which is why the output buffer holds
                // twice as many chars as there are input ints.
                output[position * 2] = block[0]
                output[position * 2 + 1] = block[1]
                output[position * 2 + 2] = block[2]
                output[position * 2 + 3] = block[3]
                try {
                    val cache = ReflectionCache.methodCache
                    var method = cache[-1262417949]
                    if (method == null) {
                        val owner = ReflectionCache.resolveClass(
                            Color.blue(0) + 1761,
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            19 - (ViewConfiguration.getEdgeSlop() shr 16)
                        ) as Class<*>
                        method = owner.getMethod(decodeMethodName(0, 0, 0), Any::class.java, Any::class.java)
                        cache[-1262417949] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Only the first length chars are returned, since length is passed in separately from
            // the buffer size.
            return String(output, 0, length)
        }

        // Rebuilds an obfuscated method name from the running byte deltas.
        private fun decodeMethodName(start: Int, base: Byte, count: Int): String {
            // The read position into the delta table starts at 4 - start * 2.
            var index = 4 - start * 2
            val source = methodNameBytes
            // Yields count * 3 + 1 bytes: the first is 117 - base * 3, and each later byte is the
            // previous value plus the next table entry.
            val size = count * 3 + 1
            var value = 117 - base * 3
            val out = ByteArray(size)
            val last = size - 1
            var position = 0
            if (source == null) {
                value = index++ + value
            }
            while (true) {
                out[position] = value.toByte()
                if (position == last) {
                    // Each byte is masked to 0..255 before becoming a char, so negative bytes map
                    // to the upper Latin-1 range.
                    return String(CharArray(out.size) { (out[it].toInt() and 0xFF).toChar() })
                }
                position++
                value += source!![index]
                index++
            }
        }
    }
}
