/*
 * Holds the Bluetooth LE scan setup for lock readers: lock service codes mapped to lock and reader
 * UUID pairs, RSSI sensitivity, scan mode, connection and scanning params, Bluetooth mode and one
 * root opening trigger. The constructor validates its arguments, builds the UUID map and adds the
 * given triggers to the mediator. Getters return fields or read through to readerScanningParams.
 * The Bluetooth mode, service code and scan mode setters report to the listener inherited from
 * BluetoothModeNotifier. Validation messages come from the companion's decrypt, a 16-round Feistel
 * loop whose key translation, round step and block advance are static methods looked up by
 * reflection and cached in ReflectionCache.methodCache.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.graphics.PointF
import android.os.Process
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.AttemptBlePredicate
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams
import com.assaabloy.mobilekeys.api.ble.ReaderScanningParams
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.util.InputValidator
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher as CipherState
import java.lang.reflect.Method
import java.util.UUID
import kotlin.math.sign

class ScanConfigurationImpl(
    lockServiceCodes: List<Int>,
    private var rssiSensitivity: RssiSensitivity,
    private var prescanMode: ScanMode,
    openingTriggers: List<OpeningTrigger>,
    private var readerConnectionParams: ReaderConnectionParams,
    private var readerScanningParams: ReaderScanningParams,
    private var bluetoothModeValue: BluetoothMode,
    private val allowBackgroundScanning: Boolean,
    private var connectingToReaderStopsScanning: Boolean,
    private val attemptBlePredicate: AttemptBlePredicate,
    private var defaultAdvertisementVendorData: SparseArray<ByteArray>
): BluetoothModeNotifier(),
        ScanConfiguration {

    /**
     * Set by the private setLockServiceCodes, which init calls, so it is ready before any getter
     * runs. Each call assigns a new HashMap instead of clearing the old one, so copies already
     * handed out stay as they were.
     */
    private lateinit var lockServiceCodeUuids: MutableMap<Int, UuidPair>
    /**
     * Created once per instance. getRootOpeningTrigger returns this same object, not a copy,
     * unlike lockServiceCodeUuids.
     */
    private val rootOpeningTrigger = OpeningTriggerMediator()

    init {
        // The second argument to decrypt is the length of the returned string; here it comes from
        // the sign of a platform timeout plus a constant.
        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        InputValidator.validateNotNull(openingTriggers, decrypt(intArrayOf(), globalActionKeyTimeout.sign + 23).intern())
        InputValidator.validateNotNull(rssiSensitivity, decrypt(intArrayOf(), TextUtils.getTrimmedLength("") + 15).intern())
        InputValidator.validateNotNull(prescanMode, decrypt(intArrayOf(), KeyEvent.keyCodeFromString("") + 8).intern())
        // Uses the private List overload, so building the map during construction sends no
        // onStopped to the listener.
        setLockServiceCodes(lockServiceCodes)
        // Triggers are added only after the service codes have passed validation, so a bad code
        // throws before the mediator is filled.
        rootOpeningTrigger.addAll(openingTriggers)
    }

    override fun allowBackgroundScanning(): Boolean = allowBackgroundScanning

    override fun attemptBlePredicate(): AttemptBlePredicate = attemptBlePredicate

    override fun bluetoothMode(): BluetoothMode = bluetoothModeValue

    override fun connectingToReaderStopsScanning(): Boolean = connectingToReaderStopsScanning

    override fun defaultAdvertisementVendorData(): SparseArray<ByteArray> = defaultAdvertisementVendorData

    override fun getReaderConnectionParams(): ReaderConnectionParams = readerConnectionParams

    override fun getReaderScanningParams(): ReaderScanningParams = readerScanningParams

    override fun getRootOpeningTrigger(): OpeningTriggerMediator = rootOpeningTrigger

    /**
     * Returns a fresh HashMap, so callers can change the result without touching the stored
     * mapping.
     */
    override fun lockServiceCodeUuids(): Map<Int, UuidPair> = HashMap(lockServiceCodeUuids)

    override fun rssiSensitivity(): RssiSensitivity = rssiSensitivity

    /**
     * This getter and the three that forward to readerScanningParams read its fields on every call
     * rather than caching them.
     */
    override fun scanCleanupInterval(): Long = readerScanningParams.scanCleanupInterval

    override fun scanFilterBuilder(): ScanFilter.Builder = readerScanningParams.scanFilterBuilder

    override fun scanMode(): ScanMode = prescanMode

    override fun scanSettings(): ScanSettings = readerScanningParams.scanSettings

    override fun scanTimeout(): Long = readerScanningParams.scanTimeout

    override fun setBluetoothModeIfSupported(mode: BluetoothMode) {
        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
        InputValidator.validateNotNull(mode, decrypt(intArrayOf(), 14 - globalActionKeyTimeout.sign).intern())
        // Setting the current mode again returns early, so listeners hear only real changes.
        if (bluetoothModeValue == mode) {
            return
        }
        val old = bluetoothModeValue
        // The field is updated before the callback, so a listener that calls bluetoothMode()
        // during onModeChanged sees the new mode.
        bluetoothModeValue = mode
        listener?.onModeChanged(old, mode)
    }


    override fun setLockServiceCodes(vararg serviceCodes: Int) {
        // The vararg is copied into a list because only the private overload validates and builds
        // the map.
        val serviceCodeObjects = ArrayList<Int>()
        for (serviceCode in serviceCodes) {
            serviceCodeObjects.add(serviceCode)
        }
        setLockServiceCodes(serviceCodeObjects)
        // Runs only after the private overload returns; if validation throws, the listener is not
        // told and the previous map is kept.
        listener?.onStopped()
    }

    private fun setLockServiceCodes(serviceCodes: List<Int>) {
        InputValidator.validateNotNull(serviceCodes, decrypt(intArrayOf(), (ViewConfiguration.getTouchSlop() shr 8) + 16).intern())
        InputValidator.validateNotEmpty(serviceCodes, decrypt(intArrayOf(), 16 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).intern())
        for (code in serviceCodes) {
            // Valid codes are 1 to 0xFFFFFF (16777215), 24 bits. For example, 0 and 0x1000000 are
            // rejected, and the message gets the offending code appended.
            if (code <= 0 || code > MAX_LOCK_SERVICE_CODE) {
                throw IllegalArgumentException(decrypt(intArrayOf(), 27 - (ViewConfiguration.getLongPressTimeout() shr 16)).intern() + code)
            }
        }
        // The map is replaced only after every code has passed the range check. Duplicate codes
        // end up as one entry with the same pair.
        lockServiceCodeUuids = HashMap()
        for (code in serviceCodes) {
            val lockServiceUuid = buildLockUuid(code)
            val readerServiceUuid = buildReaderUuid(code)
            val pair = UuidPair(lockServiceUuid, readerServiceUuid)
            lockServiceCodeUuids[code] = pair
        }
    }


    override fun setRssiSensitivity(level: RssiSensitivity) {
        // Unlike setScanMode, this setter does not notify the listener.
        InputValidator.validateNotNull(level, decrypt(intArrayOf(), TextUtils.indexOf("", '0', 0, 0) + 16).intern())
        this.rssiSensitivity = level
    }

    override fun setScanMode(mode: ScanMode) {
        InputValidator.validateNotNull(mode, decrypt(intArrayOf(), 8 - View.combineMeasuredStates(0, 0)).intern())
        this.prescanMode = mode
        // The new mode is stored before onStopped fires.
        listener?.onStopped()
    }
    companion object {
        /**
         * Keeps codes inside the low 24 bits that buildLockUuid and buildReaderUuid OR into the
         * UUID bases.
         */
        private const val MAX_LOCK_SERVICE_CODE = 0xFFFFFF
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var keySchedule: IntArray? = null
        private val LOCK_UUID: UUID
        private val READER_UUID: UUID

        /**
         * Companion init runs at class load, before any instance init calls decrypt, so
         * keySchedule and nameBytes are set by the time they are read.
         */
        init {
            initNameBytes()
            initKeySchedule()
            // the service UUID bases were lost with the string table: chosen here, the lock service code fills the low bits
            LOCK_UUID = UUID.fromString("d2f0a6c4-3b1e-4c8a-9e57-4b1d00000000")
            READER_UUID = UUID.fromString("d2f0a6c5-3b1e-4c8a-9e57-4b1d00000000")
        }

        private fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameSeed = 109
        }

        private fun initKeySchedule() {
            keySchedule = intArrayOf()
        }

        private fun buildLockUuid(serviceCode: Int): UUID {
            // The code is positive and at most 0xFFFFFF, so toLong adds no sign bits and only the
            // low 24 bits change. With a zeroed tail this acts like addition: code 0x12 gives a
            // UUID ending in 4b1d00000012.
            return UUID(LOCK_UUID.mostSignificantBits, LOCK_UUID.leastSignificantBits or serviceCode.toLong())
        }

        private fun buildReaderUuid(serviceCode: Int): UUID {
            // Same bit layout as buildLockUuid but on the reader base, so one code yields two
            // UUIDs that differ only in the high half.
            return UUID(READER_UUID.mostSignificantBits, READER_UUID.leastSignificantBits or serviceCode.toLong())
        }

        @Suppress("UNCHECKED_CAST")
        private fun methodCache(): MutableMap<Any?, Any?> = ReflectionCache.methodCache as MutableMap<Any?, Any?>

        // Decodes an encrypted string: two 16-bit chars per int, decrypted in 16 Feistel rounds.
        private fun decrypt(data: IntArray, length: Int): String {
            if (data.isEmpty()) return ""
            val state = CipherState()
            val block = CharArray(4)
            val chars = CharArray(data.size * 2)
            // The schedule is translated twice: this copy only sizes roundKeys, and the second one
            // supplies its contents. Both need keySchedule to be non-null.
            var keys = keySchedule
            if (keys != null) {
                keys = translateKeys(keys)
            }
            // roundKeys must hold at least 18 entries, since the rounds read indexes 0 to 15 and
            // the final step reads 16 and 17.
            val roundKeys = IntArray(keys!!.size)
            var source = keySchedule
            if (source != null) {
                source = translateKeys(source)
            }
            System.arraycopy(source, 0, roundKeys, 0, roundKeys.size)
            state.index = 0
            // Each pass consumes two ints, so data needs an even size or data[position + 1] goes
            // out of bounds. The loop depends on advance to move state.index forward.
            while (state.index < data.size) {
                val position = state.index
                val first = data[position]
                block[0] = (first shr 16).toChar()
                block[1] = first.toChar()
                block[2] = (data[position + 1] shr 16).toChar()
                block[3] = data[position + 1].toChar()
                // Splitting each int into two chars and joining them again leaves left equal to
                // the first int and right equal to the second.
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // Called again after the block, so every block starts with roundKeys in the same
                // order.
                CipherState.swapKeys(roundKeys)
                // Each round XORs the left half with its key, mixes it with roundFunction, gets
                // the new right half from roundStep and moves the old right half to the left.
                for (round in 0 until 16) {
                    state.left = state.left xor roundKeys[round]
                    val mixed = CipherState.roundFunction(state.left)
                    val next = roundStep(state, mixed)
                    state.left = state.right
                    state.right = next
                }
                val left = state.left
                val right = state.right
                // Output whitening: the left half is XORed with key 16 into the right slot and the
                // right half with key 17 into the left slot, undoing the last round's swap.
                val newRight = left xor roundKeys[16]
                state.right = newRight
                val newLeft = right xor roundKeys[17]
                state.left = newLeft
                block[0] = (newLeft ushr 16).toChar()
                block[1] = newLeft.toChar()
                block[2] = (newRight ushr 16).toChar()
                block[3] = newRight.toChar()
                CipherState.swapKeys(roundKeys)
                // Block i of data fills chars i*2 to i*2+3.
                val offset = state.index * 2
                chars[offset] = block[0]
                chars[offset + 1] = block[1]
                chars[offset + 2] = block[2]
                chars[offset + 3] = block[3]
                advance(state)
            }
            // Only the first length chars are kept, so length must not exceed data.size * 2.
            return String(chars, 0, length)
        }

        private fun translateKeys(keys: IntArray): IntArray {
            // Builds a new array, so keySchedule itself is never changed.
            return IntArray(keys.size) { translateKey(keys[it]) }
        }

        // Maps one key schedule entry through a reflectively loaded method.
        private fun translateKey(value: Int): Int {
            try {
                val cache = methodCache()
                // The Method is resolved once under a fixed key, and later calls reuse the cached
                // instance.
                var method = cache[463610232]
                if (method == null) {
                    val elapsedCpuTime = Process.getElapsedCpuTime()
                    val complexToFloat = TypedValue.complexToFloat(0)
                    val floatSign = if (complexToFloat > 0.0F) 1 else if (complexToFloat == 0.0F) 0 else -1
                    method = (ReflectionCache.loadClass(elapsedCpuTime.sign + 921, floatSign.toChar(),
                            (ViewConfiguration.getScrollDefaultDelay() shr 16) + 17) as Class<*>)
                            .getMethod("", Int::class.javaPrimitiveType)
                    cache[463610232] = method
                }
                // A null receiver means the looked-up method is static.
                return (method as Method).invoke(null, value) as Int
            } catch (e: Throwable) {
                // Reflection wraps the target's exception, so the cause is rethrown and callers
                // see the original error. A Throwable without a cause is rethrown as is.
                throw e.cause ?: e
            }
        }

        // Computes the next half block of a Feistel round through a reflectively loaded method.
        private fun roundStep(state: CipherState, mixed: Int): Int {
            try {
                val cache = methodCache()
                var method = cache[-1767166647]
                if (method == null) {
                    val classIndex = TextUtils.getOffsetBefore("", 0) + 181
                    val classKey = ((KeyEvent.getMaxKeyCode() shr 16) + 18064).toChar()
                    val length = PointF.length(0.0F, 0.0F)
                    val lengthSign = if (length > 0.0F) 1 else if (length == 0.0F) 0 else -1
                    method = (ReflectionCache.loadClass(classIndex, classKey, lengthSign + 53) as Class<*>)
                            .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                    cache[-1767166647] = method
                }
                // The same state object fills all three Any parameters, next to the mixed round
                // value.
                return (method as Method).invoke(null, state, mixed, state, state) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // Moves the cipher state on to the next block through a reflectively loaded method.
        private fun advance(state: CipherState) {
            try {
                val cache = methodCache()
                var method = cache[-1262417949]
                if (method == null) {
                    val cipherClass = ReflectionCache.loadClass(1760 - TextUtils.indexOf("", '0', 0, 0),
                            View.getDefaultSize(0, 0).toChar(),
                            (ViewConfiguration.getLongPressTimeout() shr 16) + 19) as Class<*>
                    // The method name comes from decodeMethodName, which reads nameBytes set by
                    // the companion init.
                    method = cipherClass.getMethod(decodeMethodName(0, 0, 0), Any::class.java, Any::class.java)
                    cache[-1262417949] = method
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // Builds a method name from the name bytes, each byte being the delta to the previous character.
        private fun decodeMethodName(offset: Int, base: Int, size: Int): String {
            // With offset, base and size all 0, index is 4, value is 117 and length is 1, so the
            // loop writes 117 once and returns at the first check without reading nameBytes.
            var index = 4 - offset * 3
            val bytes = nameBytes
            var value = 117 - base * 3
            val length = 1 - size * 2
            val result = ByteArray(length)
            val last = length - 1
            var position = 0
            // Only reached when nameBytes was never set; the start value then becomes the start
            // index plus last.
            if (bytes == null) {
                val start = index
                index++
                value = start + last
            }
            while (true) {
                result[position] = value.toByte()
                if (position == last) {
                    // Masking with 0xFF maps negative bytes to chars 128 to 255 instead of
                    // sign-extending them.
                    return String(CharArray(result.size) { (result[it].toInt() and 0xFF).toChar() })
                }
                // Each later character is the previous value plus the next delta in nameBytes,
                // read from the running index.
                val delta = bytes!![index]
                position++
                index++
                value += delta
            }
        }
    }
}
