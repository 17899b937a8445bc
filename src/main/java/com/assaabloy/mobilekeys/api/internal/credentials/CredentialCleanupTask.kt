/*
 * Decides whether a stored credential record should be cleaned up and reports the outcome as a
 * KeyProvisioner status. getStatus opens a SharedPreferences file and checks whether the bundle's
 * preference store holds a counter other than -1. If it does, clearStoredCredential builds the
 * endpoint properties, compares their checksum with that counter, and removes one preference entry
 * either way; only a match rewrites the store alias and reports COMPLETED. Preference file names
 * and keys come from decodeString at run time, which in turn gets the names of reflectively called
 * methods from decodeLiteral. All tables and counters live in the companion object and are shared
 * by every instance.
 */
package com.assaabloy.mobilekeys.api.internal.credentials

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioTrack
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.commands.DeviceUpdater
import com.assaabloy.mobilekeys.api.internal.commands.EndpointBundle
import com.assaabloy.mobilekeys.api.internal.commands.CommandMessage
import com.assaabloy.mobilekeys.api.internal.migration.KeyProvisioner
import com.assaabloy.mobilekeys.common.codec.EntryBytesFunction
import com.assaabloy.mobilekeys.common.codec.encodeEntries
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import java.lang.reflect.Method

/**
 * Wraps the endpoint bundle and application properties so that the KeyProvisioner status check can
 * read and rewrite its preference store.
 */
class CredentialCleanupTask(
    private val context: Context,
    private val settings: EndpointBundle,
    private val applicationProperties: List<ApplicationProperty>
): KeyProvisioner {

    /**
     * Every path opens the preferences first, so the file is opened even when the result is
     * SKIPPED. The counter arithmetic around it never changes the returned status.
     */
    override fun getStatus(): KeyProvisioner.Status {
        val counter = stepIndexA + 23
        stepIndexB = counter % 128
        val preferences = openPreferences(context)
        // A counter of -1 marks an empty store, which ends in SKIPPED without any edit to the
        // preferences.
        return if (isValueSet(settings.preferenceStore)) {
            clearStoredCredential(preferences, settings.preferenceStore)
        } else {
            val status = KeyProvisioner.Status.SKIPPED
            val exit = stepIndexB + 69
            stepIndexA = exit % 128
            status
        }
    }

    /**
     * The property map is built from settings.preferenceStore, while the comparison reads the
     * store parameter; getStatus passes that same store, so both refer to one object.
     */
    private fun clearStoredCredential(preferences: SharedPreferences, store: PreferenceStore): KeyProvisioner.Status {
        val counter = stepIndexB + 59
        stepIndexA = counter % 128
        val props: Map<EndpointApiProperty, String> = CommandMessage.buildEndpointProperties(
            settings.endpointInfo,
            settings.preferenceStore,
            settings.apiConfiguration,
            applicationProperties.toTypedArray()
        )
        // A checksum over the current endpoint, configuration and application properties is set
        // against the counter saved earlier, so any change in those inputs makes the two differ.
        val currentChecksum = DeviceUpdater.checksum(props)
        val checksum = store.legacyCounter
        val unchanged = checksum == currentChecksum
        return if (unchanged) {
            val step = stepIndexB + 75
            stepIndexA = step % 128
            // The alias is overwritten only when nothing has changed, and it then holds the
            // encoded property entries in place of its previous value.
            settings.preferenceStore.alias = encodeEntries(props, EntryBytesFunction.instance)
            val editor = preferences.edit()
            val keyOffset = (TextUtils.indexOf("", '0', 0) + 89).toByte()
            val length = 8 - TextUtils.indexOf("", "")
            val out = arrayOfNulls<Any>(1)
            // The decoded name, returned through the one-slot out array, picks the preference key
            // to delete.
            decodeString(keyOffset, "", length, out)
            // commit writes synchronously; its boolean result is dropped, so a failed write still
            // yields COMPLETED.
            editor.remove((out[0] as String).intern()).commit()
            KeyProvisioner.Status.COMPLETED
        } else {
            // On a checksum mismatch an entry is still removed, but the alias stays untouched and
            // the status is SKIPPED.
            val editor = preferences.edit()
            val keyOffset = ((ViewConfiguration.getTapTimeout() shr 16) + 88).toByte()
            val length = AndroidCharacter.getMirror('0').code - 40
            val out = arrayOfNulls<Any>(1)
            decodeString(keyOffset, "", length, out)
            editor.remove((out[0] as String).intern()).commit()
            val status = KeyProvisioner.Status.SKIPPED
            val exit = stepIndexA + 85
            stepIndexB = exit % 128
            status
        }
    }

    /**
     * The static state here is initialised once per class load and shared by every task instance.
     */
    companion object {
        private var keyTable: ByteArray? = null
        private var keyIndex: Int = 0

        /**
         * This block runs after the keyTable and keyIndex initialisers above it, so initTables
         * overwrites their values rather than being reset by them.
         */
        init {
            initTables()
        }

        // Step counters only steer the obfuscated control flow.
        private var stepCounterA: Int = 0

        private var stepCounterB: Int = 1

        private var stepIndexA: Int = 0

        private var stepIndexB: Int = 1

        /**
         * decodeString dereferences this with !!, and when it is empty returns an empty result
         * before reading any other argument.
         */
        private var keyChars: CharArray? = charArrayOf()
        /**
         * Passed through the same reflective mapping as the table characters; the mapped code
         * becomes the row width of the character grid.
         */
        private var keyChar: Char = '\u556d'

        @JvmStatic
        fun initTables() {
            keyTable = byteArrayOf()
            keyIndex = 113
        }

        @JvmStatic
        private fun openPreferences(context: Context): SharedPreferences {
            val counter = stepIndexB + 119
            stepIndexA = counter % 128
            val sharedPreferences: SharedPreferences
            if (counter % 2 == 0) {
                val keyOffset = (MotionEvent.axisFromString("") + 18).toByte()
                val minVolume = AudioTrack.getMinVolume()
                // The sign of the minimum volume, mapped to -1, 0 or 1, is added to 20 to give the
                // decoded length.
                val length = (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 20
                val out = arrayOfNulls<Any>(1)
                decodeString(keyOffset, "", length, out)
                sharedPreferences = context.getSharedPreferences((out[0] as String).intern(), Context.MODE_PRIVATE)
            } else {
                val keyOffset = (15 - MotionEvent.axisFromString("")).toByte()
                val minVolume = AudioTrack.getMinVolume()
                // Kotlin's shr uses only the low five bits of the shift count, so a sign of 0
                // gives 85, a sign of 1 gives 42, and -1 shifts by 31, giving 0.
                val length = 85 shr (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1)
                val out = arrayOfNulls<Any>(1)
                decodeString(keyOffset, "", length, out)
                sharedPreferences = context.getSharedPreferences((out[0] as String).intern(), Context.MODE_WORLD_READABLE)
            }
            val exit = stepIndexB + 25
            stepIndexA = exit % 128
            return sharedPreferences
        }

        @JvmStatic
        private fun isValueSet(store: PreferenceStore): Boolean {
            val counter = stepIndexB + 85
            stepIndexA = counter % 128
            if (store.legacyCounter != -1L) {
                val step = stepIndexB + 101
                stepIndexA = step % 128
                return true
            }
            return false
        }

        // Decodes an obfuscated literal through the shared character table.
        @JvmStatic
        private fun decodeString(keyOffset: Byte, s: String?, length: Int, out: Array<Any?>) {
            if (keyChars!!.isEmpty()) {
                out[0] = ""
                return
            }
            val counter = stepCounterA + 81
            stepCounterB = counter % 128
            val data = s?.toCharArray()
            val state = CipherState()
            var table = keyChars
            if (table != null) {
                val size = table.size
                val mapped = CharArray(size)
                var index = 0
                while (index < size) {
                    val c = table[index]
                    val converted: Char = try {
                        val args = arrayOf<Any?>(c.code)
                        val cache = ReflectionCache.methodCache
                        // Resolved methods are cached under an integer key, so resolveClass and
                        // getMethod run only on the first miss; later calls reuse the stored
                        // Method.
                        var method = cache[-1133624659]
                        if (method == null) {
                            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val owner = ReflectionCache.resolveClass(
                                1653 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                                (62041 - (ViewConfiguration.getPressedStateDuration() shr 16)).toChar(),
                                18 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                            ) as Class<*>
                            val zero: Byte = 0
                            val minusOne = (zero - 1).toByte()
                            val name = arrayOfNulls<Any>(1)
                            decodeLiteral(zero.toInt(), minusOne, (minusOne + 4).toByte(), name)
                            method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                            cache[-1133624659] = method
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Rethrowing the cause hands callers the exception raised inside the
                        // invoked method instead of the reflective wrapper around it.
                        throw e.cause ?: e
                    }
                    mapped[index] = converted
                    index++
                    val step = stepCounterA + 13
                    stepCounterB = step % 128
                }
                // Only the local reference changes, so keyChars itself stays unmapped and the
                // mapping is repeated on every call.
                table = mapped
            }
            val key = keyChar
            val charValue: Char = try {
                val args = arrayOf<Any?>(key.code)
                val cache = ReflectionCache.methodCache
                var method = cache[-1133624659]
                if (method == null) {
                    val owner = ReflectionCache.resolveClass(
                        1652 - ExpandableListView.getPackedPositionChild(0L),
                        (TextUtils.indexOf("", '0') + 62042).toChar(),
                        TextUtils.getCapsMode("", 0, 0) + 18
                    ) as Class<*>
                    val zero: Byte = 0
                    val minusOne = (zero - 1).toByte()
                    val name = arrayOfNulls<Any>(1)
                    decodeLiteral(zero.toInt(), minusOne, (minusOne + 4).toByte(), name)
                    method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    cache[-1133624659] = method
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Grid positions are indexed as row * width + col throughout the pair loop below.
            val width = charValue.code
            val decrypted = CharArray(length)
            val adjustedLength: Int
            // The pair loop consumes two characters at a time, so an odd trailing character is
            // shifted by keyOffset on its own. For length 7, index 6 is handled here and pairs
            // start at 0, 2 and 4.
            if (length % 2 != 0) {
                adjustedLength = length - 1
                decrypted[adjustedLength] = (data!![adjustedLength].code - keyOffset).toChar()
            } else {
                adjustedLength = length
            }
            // A length below 2 leaves only the odd tail and skips pair decoding entirely.
            if (adjustedLength > 1) {
                state.position = 0
                while (true) {
                    var position = state.position
                    if (position >= adjustedLength) {
                        break
                    }
                    val first = data!![position]
                    state.first = first
                    val second = data[position + 1]
                    state.second = second
                    // Two equal characters cannot be placed as a pair, so each is simply shifted
                    // down by keyOffset.
                    if (first != second) {
                        // The call receives the shared state object several times alongside the
                        // width, and state.col2 is read only after it returns, so the comparison
                        // uses whatever the call has left in state.
                        val computedColumn: Int = try {
                            val args = arrayOf<Any?>(
                                state, state, width, state, state, width,
                                state, state, width, state, state, width, state
                            )
                            val cache = ReflectionCache.methodCache
                            var method = cache[-161983611]
                            if (method == null) {
                                val complex = TypedValue.complexToFloat(0)
                                val owner = ReflectionCache.resolveClass(
                                    (if (complex > 0.0f) 1 else if (complex == 0.0f) 0 else -1) + 1097,
                                    (ViewConfiguration.getScrollBarSize() shr 8).toChar(),
                                    19 - KeyEvent.keyCodeFromString("")
                                ) as Class<*>
                                val zero: Byte = 0
                                val minusOne = (zero - 1).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeLiteral(zero.toInt(), minusOne, (minusOne + 1).toByte(), name)
                                val intType = Int::class.javaPrimitiveType
                                val types = arrayOf<Class<*>?>(
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java
                                )
                                method = owner.getMethod(name[0] as String, *types)
                                cache[-161983611] = method
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val col2 = state.col2
                        if (computedColumn == col2) {
                            // When the column check matches, the first output comes from an index
                            // computed by a second reflective call; the second output uses row2
                            // and col2 directly.
                            val firstIndex: Int = try {
                                val args = arrayOf<Any?>(
                                    state, state, width, width, state, state,
                                    width, width, state, width, state
                                )
                                val cache = ReflectionCache.methodCache
                                var method = cache[-1075289698]
                                if (method == null) {
                                    val owner = ReflectionCache.resolveClass(
                                        1571 - (ViewConfiguration.getTapTimeout() shr 16),
                                        (58191 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar(),
                                        Color.rgb(0, 0, 0) + 16777242
                                    ) as Class<*>
                                    val zero: Byte = 0
                                    val minusOne = (zero - 1).toByte()
                                    val name = arrayOfNulls<Any>(1)
                                    decodeLiteral(zero.toInt(), minusOne, (-minusOne).toByte(), name)
                                    val intType = Int::class.javaPrimitiveType
                                    val types = arrayOf<Class<*>?>(
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, intType, Any::class.java
                                    )
                                    method = owner.getMethod(name[0] as String, *types)
                                    cache[-1075289698] = method
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondIndex = state.row2 * width + state.col2
                            val target = state.position
                            decrypted[target] = table!![firstIndex]
                            decrypted[target + 1] = table[secondIndex]
                        } else {
                            val row1 = state.row1
                            val row2 = state.row2
                            // For two cells in the same row, each column moves one step left with
                            // wraparound. With width 5, col1 = 0 becomes (0 + 5 - 1) % 5 = 4, the
                            // last column.
                            if (row1 == row2) {
                                val step = stepCounterA + 83
                                stepCounterB = step % 128
                                state.col1 = (state.col1 + width - 1) % width
                                val shiftedCol1 = state.col1
                                state.col2 = (col2 + width - 1) % width
                                val shiftedCol2 = state.col2
                                val target = state.position
                                decrypted[target] = table!![row1 * width + shiftedCol1]
                                decrypted[target + 1] = table[row2 * width + shiftedCol2]
                            } else {
                                // For cells in different rows, each output keeps its own row and
                                // takes the other cell's column, like the opposite corners of a
                                // rectangle.
                                val secondIndex = row2 * width + state.col1
                                val target = state.position
                                decrypted[target] = table!![row1 * width + col2]
                                decrypted[target + 1] = table[secondIndex]
                            }
                        }
                    } else {
                        decrypted[position] = (first.code - keyOffset).toChar()
                        // This increment changes only the local copy; the loop advances
                        // state.position by 2 afterwards.
                        position++
                        decrypted[position] = (second.code - keyOffset).toChar()
                    }
                    state.position += 2
                }
            }
            // The XOR covers every output character, including those from equal pairs and the odd
            // tail.
            for (i in 0 until length) {
                decrypted[i] = (decrypted[i].code xor 0x359a).toChar()
            }
            out[0] = String(decrypted)
        }

        // Builds a reflective member name from the byte table.
        @JvmStatic
        private fun decodeLiteral(length: Int, start: Byte, seed: Byte, out: Array<Any?>) {
            var key = 115 - seed
            val size = length * 2 + 1
            var offset = start + 4
            val table = keyTable
            val buffer = ByteArray(size)
            val maxIndex = size - 1
            var idx = 0
            // With no table only the first byte can be produced, because any further byte reaches
            // table!!, which throws.
            if (table == null) {
                key = -offset + key
            }
            while (true) {
                offset++
                buffer[idx] = key.toByte()
                if (idx == maxIndex) {
                    // ISO-8859-1 maps each byte to exactly one character in the range 0 to 255, so
                    // the name has one character per buffer byte.
                    out[0] = String(buffer, kotlin.text.Charsets.ISO_8859_1)
                    return
                }
                // offset has already been incremented, so the first entry read is at start + 5.
                val step = table!![offset]
                idx++
                key = -step + key
            }
        }
    }
}
