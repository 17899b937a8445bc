/*
 * Keeps analytics data for one namespace in a SharedPreferences file: per-name long counters, one
 * JSON settings string and a random device id. The constructor decodes the file name and three key
 * names, then defers opening the file to a lazy value. On first use, that value goes through
 * dispatch and accessOpenPreferences to openPreferences, which creates the device id if none is
 * stored. Counters are stored as separate entries named keyPrefix + name, while settings are a
 * single string under dataKey that is read through dispatch and always rewritten whole. Step
 * counters in the companion are shared by every instance and stepped modulo 128 on most calls.
 */
package com.assaabloy.mobilekeys.api.analytics.storage

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ImageFormat
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as PairCipherState
import java.lang.reflect.Method
import java.util.UUID
import org.json.JSONObject

/**
 * Every write goes through commit(), which writes synchronously, so each setter blocks until the
 * preference file is saved.
 */
class PrefsAnalyticsStore(private val context: Context, private val namespace: String) : UsageStats {
   /**
    * File name passed to getSharedPreferences: a decoded prefix followed by the constructor's
    * namespace, so each namespace gets its own file.
    */
   private val prefsName: String
   /**
    * Single key that holds the whole settings JSON as one string.
    */
   private val dataKey: String
   /**
    * Prefix that marks counter entries; getCounters strips it, and setCounter and removeCounter
    * prepend it.
    */
   private val keyPrefix: String
   /**
    * Key of the device id string that openPreferences creates on first open.
    */
   private val deviceIdKey: String
   /**
    * Lazy, so that no preference file is opened until a method first needs it.
    */
   private val prefs: Lazy<SharedPreferences>

   /**
    * All four names must be decoded before the lazy block first runs, because openPreferences
    * reads prefsName and deviceIdKey.
    */
   init {
      val builder = StringBuilder()
      val prefsShift = (ImageFormat.getBitsPerPixel(0) + 42).toByte()
      val prefsLength = 12 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
      val prefsOut = arrayOfNulls<Any>(1)
      decodeKey(prefsShift, "", prefsLength, prefsOut)
      // intern() returns the canonical String instance for the decoded text; the namespace is then
      // appended after the decoded prefix.
      prefsName = builder.append((prefsOut[0] as String).intern()).append(namespace).toString()
      val dataShift = (MotionEvent.axisFromString("") + 88).toByte()
      val dataLength = 16 - View.MeasureSpec.makeMeasureSpec(0, 0)
      val dataOut = arrayOfNulls<Any>(1)
      decodeKey(dataShift, "", dataLength, dataOut)
      dataKey = (dataOut[0] as String).intern()
      val prefixShift = (49 - View.MeasureSpec.getSize(0)).toByte()
      val prefixLength = 13 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)
      val prefixOut = arrayOfNulls<Any>(1)
      decodeKey(prefixShift, "", prefixLength, prefixOut)
      keyPrefix = (prefixOut[0] as String).intern()
      val deviceIdShift = ((ViewConfiguration.getEdgeSlop() shr 16) + 114).toByte()
      val deviceIdLength = 11 - Color.alpha(0)
      val deviceIdOut = arrayOfNulls<Any>(1)
      decodeKey(deviceIdShift, "", deviceIdLength, deviceIdOut)
      deviceIdKey = (deviceIdOut[0] as String).intern()
      // The dispatch selector and key add up to 0, which makes dispatch return the store's context
      // rather than the settings; the time-based salt does not change that choice.
      prefs = lazy {
         accessOpenPreferences(
            this,
            dispatch(arrayOf<Any?>(this), -634270622, 634270622, System.currentTimeMillis().toInt()) as Context
         )
      }
   }

   /**
    * Each read goes through the lazy value, so the first call on any instance opens the file and
    * may write the device id.
    */
   private val preferences: SharedPreferences
      get() {
         val step = callMarker + 61
         callCounter = step % 128
         val value: SharedPreferences
         if (step % 2 != 0) {
            value = this.prefs.value
            val trap = 55 / 0
         } else {
            value = this.prefs.value
         }
         val next = callCounter + 41
         callMarker = next % 128
         return value
      }

   // Opens the store's preferences and assigns a random device id on first use.
   private fun openPreferences(context: Context): SharedPreferences {
      // Mode 0 is Context.MODE_PRIVATE; the file is opened under the name built in init.
      val prefs = context.getSharedPreferences(this.prefsName, 0)
      // The device id is written only when none is stored, so it survives process restarts and
      // stays the same for the file's lifetime.
      if (prefs.getString(this.deviceIdKey, null) == null) {
         val step = callMarker + 115
         callCounter = step % 128
         // commit() makes the id visible to getDeviceId before this method returns.
         prefs.edit().putString(this.deviceIdKey, UUID.randomUUID().toString()).commit()
         val next = callMarker + 11
         callCounter = next % 128
      }
      return prefs
   }

   /**
    * Rebuilds the counter map on every call from a snapshot of all entries; entries without the
    * prefix, such as the device id and settings keys, are skipped.
    */
   override fun getCounters(): Map<String, Long>
      {
         val counters = HashMap<String, Long>()
         val all = this.preferences.all
         val iterator = all.entries.iterator()
         while (iterator.hasNext()) {
            val step = callCounter + 75
            callMarker = step % 128
            if (step % 2 == 0) {
               val entry = iterator.next()
               val key = entry.key
               // Whether the prefix match ignores case depends on the parity of the shared step
               // counter, and the two branches differ only in that flag.
               if (key.startsWith(keyPrefix, true)) {
                  // replace removes every occurrence of the prefix, not only the leading one: with
                  // prefix P_, the entry P_opens=3 becomes opens=3. A matching entry whose value
                  // text is not a whole number makes toLong throw NumberFormatException.
                  counters[key.replace(keyPrefix, "", false)] = entry.value.toString().toLong()
               }
            } else {
               val entry = iterator.next()
               val key = entry.key
               if (key.startsWith(keyPrefix, false)) {
                  counters[key.replace(keyPrefix, "", false)] = entry.value.toString().toLong()
               }
            }
            val next = callMarker + 53
            callCounter = next % 128
         }
         val step = callMarker + 103
         callCounter = step % 128
         return counters
      }

   /**
    * Relies on openPreferences having stored an id; if the entry is missing, the !! throws
    * NullPointerException.
    */
   override fun getDeviceId(): String
      {
         val step = callCounter + 111
         callMarker = step % 128
         if (step % 2 == 0) {
            this.preferences.getString(this.deviceIdKey, null)!!
            throw NullPointerException()
         }
         return this.preferences.getString(this.deviceIdKey, null)!!
      }

   /**
    * The selector and key add up to 1, which takes dispatch's settings branch: it reads dataKey
    * and parses the string as JSON.
    */
   override fun getSettings(): JSONObject
      = dispatch(arrayOf<Any?>(this), -2058149348, 2058149349, System.identityHashCode(this)) as JSONObject
   /**
    * Replaces the entire stored settings object with the given one; no merge with existing keys
    * takes place.
    */
   override fun setSettings(settings: JSONObject) {
         val step = callMarker + 77
         callCounter = step % 128
         val marker = if (step % 2 != 0) 1 else 0
         if (marker != 1) {
            this.preferences.edit().putString(this.dataKey, settings.toString()).commit()
         } else {
            this.preferences.edit().putString(this.dataKey, settings.toString()).commit()
            val trap = 67 / 0
         }
         val next = callCounter + 89
         callMarker = next % 128
      }

   /**
    * putLong stores the value as a Long entry, and getCounters later reads it back through
    * toString().toLong().
    */
   override fun setCounter(key: String, value: Long) {
      this.preferences.edit().putLong(this.keyPrefix + key, value).commit()
      val step = callCounter + 35
      callMarker = step % 128
   }

   /**
    * Removing a name that was never set is a no-op for SharedPreferences, so only the commit
    * happens.
    */
   override fun removeCounter(key: String) {
      preferences.edit().remove(keyPrefix + key).commit()
      val step = callCounter + 101
      callMarker = step % 128
      if (step % 2 == 0) {
         throw NullPointerException()
      }
   }

   /**
    * Read-modify-write: loads the settings through dispatch, removes the key (JSONObject.remove
    * does nothing for an absent key) and writes the whole object back.
    */
   override fun removeSetting(key: String) {
      val step = callMarker + 73
      callCounter = step % 128
      val marker = if (step % 2 != 0) 0 else 1
      if (marker != 1) {
         val settings = dispatch(arrayOf<Any?>(this), -2058149348, 2058149349, System.identityHashCode(this)) as JSONObject
         settings.remove(key)
         this.preferences.edit().putString(this.dataKey, settings.toString()).commit()
         throw NullPointerException()
      }
      val settings = dispatch(arrayOf<Any?>(this), -2058149348, 2058149349, System.identityHashCode(this)) as JSONObject
      settings.remove(key)
      this.preferences.edit().putString(this.dataKey, settings.toString()).commit()
      val next = callCounter + 49
      callMarker = next % 128
      if (next % 2 == 0) {
         throw NullPointerException()
      }
   }

   companion object {
      /**
       * Byte table that decodeMethodName adds into the running byte value; initNameBytes sets it
       * when the companion is first loaded.
       */
      private var nameBytes: ByteArray? = null
      private var nameSeed = 0

      init {
         initNameBytes()
      }

      // Counters driving the opaque branch predicates.
      private var decodeCounter = 0
      private var decodeMarker = 1
      private var callCounter = 0
      private var callMarker = 1
      /**
       * Character grid that decodeKey maps entry by entry into its lookup table; when it is empty,
       * decodeKey returns an empty string at once.
       */
      private var substitutionTable: CharArray? = charArrayOf()
      /**
       * Mapped through the same reflective method as the table entries; the resulting character
       * code is the row width that decodeKey uses for the grid.
       */
      private var tableKey = '\u556d'
      private var charMask = '\u26b8'
      /**
       * Together with charMask and longMask, XORed with one shared 64-bit constant and folded into
       * every character that decodeDefaultValue produces.
       */
      private var intMask = -258088679
      private var longMask = -6887075729790607079L

      @JvmStatic
      fun initNameBytes() {
         nameBytes = byteArrayOf()
         nameSeed = 191
      }

      /**
       * Returns the Context given to the store's constructor; the store instance is the only
       * element read from args.
       */
      private fun readContext(args: Array<Any?>): Any {
         val store = args[0] as PrefsAnalyticsStore
         val step = callCounter + 55
         callMarker = step % 128
         val marker = if (step % 2 == 0) 90 else 43
         val context = store.context
         if (marker != 43) {
            throw NullPointerException()
         }
         return context
      }

      // Resolves either the store's context or its stored settings, depending on the selector pair.
      @JvmStatic
      fun dispatch(args: Array<Any?>, selector: Int, key: Int, salt: Int): Any? {
         // The weighted bitwise expression below reduces to selector + key for any salt: the two
         // 398-weighted terms add up to 2(s xor k) + (s and k), and subtracting 1194(s or k)
         // leaves -398(s + k), which 399(s + k) turns into s + k. So -634270622 + 634270622 = 0
         // selects the context, and -2058149348 + 2058149349 = 1 selects the settings.
         val lowTerm = (selector.inv() or key).inv()
         val invertedKey = key.inv()
         val highTerm = (invertedKey or selector).inv()
         val result: Any?
         if (selector * 399 + key * 399 + (lowTerm or highTerm or (invertedKey or salt).inv()) * 398 +
            (selector or key) * -1194 + ((salt.inv() or invertedKey).inv() or lowTerm or highTerm) * 398 != 1
         ) {
            result = readContext(args)
         } else {
            val store = args[0] as PrefsAnalyticsStore
            val preferences = store.preferences
            val dataKey = store.dataKey
            val offsetBefore = TextUtils.getOffsetBefore("", 0)
            val mask = (Color.rgb(0, 0, 0) + 16825122).toChar()
            val out = arrayOfNulls<Any>(1)
            decodeDefaultValue("", "", offsetBefore, mask, "", out)
            // The decoded text is only the default used when no settings are stored yet. The !!
            // throws if the stored value is null, and JSONObject throws JSONException if the text
            // is not a valid JSON object.
            val string = preferences.getString(dataKey, (out[0] as String).intern())!!
            val json = JSONObject(string)
            val step = callMarker + 63
            callCounter = step % 128
            result = json
         }
         return result
      }

      @JvmStatic
      fun accessOpenPreferences(store: PrefsAnalyticsStore, context: Context): SharedPreferences {
         val step = callMarker + 55
         callCounter = step % 128
         if (step % 2 != 0) {
            store.openPreferences(context)
            throw NullPointerException()
         }
         return store.openPreferences(context)
      }

      // Decodes a key name from its pair-substituted, XOR-masked form.
      private fun decodeKey(shift: Byte, encoded: String?, length: Int, out: Array<Any?>) {
         // An empty grid leaves nothing to look up, so the method writes an empty string and
         // returns without reading encoded.
         if (substitutionTable!!.isEmpty()) {
            out[0] = ""
            return
         }
         val source = encoded?.toCharArray()
         val state = PairCipherState()
         // Builds a mapped copy of the grid; the companion's substitutionTable itself is never
         // modified here.
         var table = substitutionTable
         if (table != null) {
            val counter = decodeMarker + 33
            decodeCounter = counter % 128
            val tableLength = table.size
            val decodedTable = CharArray(tableLength)
            var index = 0
            while (index < tableLength) {
               val step = decodeCounter + 97
               decodeMarker = step % 128
               if (step % 2 == 0) {
                  val entry = table[index]
                  val mapped = try {
                     val args = arrayOf<Any?>(entry.code)
                     // The reflected method is looked up once, stored in
                     // ReflectionCache.methodCache under a fixed integer id, and reused on later
                     // calls.
                     val cache = ReflectionCache.methodCache
                     var method = cache[-1133624659]
                     if (method == null) {
                        val owner = ReflectionCache.loadClass(
                           1653 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                           (TextUtils.lastIndexOf("", '0') + 62042).toChar(),
                           (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 18
                        ) as Class<*>
                        val nameStart: Byte = 0
                        val nameEnd = (nameStart + 3).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(nameStart, nameEnd.toShort(), (nameEnd - 3).toShort(), name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[-1133624659] = method
                     }
                     (method as Method).invoke(null, *args) as Char
                  } catch (e: Throwable) {
                     // Method.invoke wraps errors in InvocationTargetException; rethrowing the
                     // cause surfaces the underlying exception to the caller.
                     throw e.cause ?: e
                  }
                  decodedTable[index] = mapped
                  index = index shl 1
                  continue
               }
               val entry = table[index]
               val mapped = try {
                  val args = arrayOf<Any?>(entry.code)
                  val cache = ReflectionCache.methodCache
                  var method = cache[-1133624659]
                  if (method == null) {
                     val base = KeyEvent.getDeadChar(0, 0) + 1653
                     val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                     val owner = ReflectionCache.loadClass(
                        base,
                        (62042 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                        MotionEvent.axisFromString("") + 19
                     ) as Class<*>
                     val nameStart: Byte = 0
                     val nameEnd = (nameStart + 3).toByte()
                     val name = arrayOfNulls<Any>(1)
                     decodeMethodName(nameStart, nameEnd.toShort(), (nameEnd - 3).toShort(), name)
                     method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                     cache[-1133624659] = method
                  }
                  (method as Method).invoke(null, *args) as Char
               } catch (e: Throwable) {
                  throw e.cause ?: e
               }
               decodedTable[index] = mapped
               index++
            }
            table = decodedTable
         }
         // keyChar.code serves as the grid width w, so a table index is row * w + column.
         val keyChar = try {
            val args = arrayOf<Any?>(tableKey.code)
            val cache = ReflectionCache.methodCache
            var method = cache[-1133624659]
            if (method == null) {
               val owner = ReflectionCache.loadClass(
                  1653 - View.MeasureSpec.makeMeasureSpec(0, 0),
                  (AndroidCharacter.getMirror('0').code + 61993).toChar(),
                  View.combineMeasuredStates(0, 0) + 18
               ) as Class<*>
               val nameStart: Byte = 0
               val nameEnd = (nameStart + 3).toByte()
               val name = arrayOfNulls<Any>(1)
               decodeMethodName(nameStart, nameEnd.toShort(), (nameEnd - 3).toShort(), name)
               method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
               cache[-1133624659] = method
            }
            (method as Method).invoke(null, *args) as Char
         } catch (e: Throwable) {
            throw e.cause ?: e
         }
         val result = CharArray(length)
         val pairEnd: Int
         // With an odd length, the last character is not part of any pair; only shift is
         // subtracted from it, and the pair loop stops one position earlier.
         if (length % 2 != 0) {
            pairEnd = length - 1
            result[pairEnd] = (source!![pairEnd].code - shift).toChar()
         } else {
            pairEnd = length
         }
         if (pairEnd > 1) {
            var next = 0
            // Walks the input two characters at a time, and state.position keeps the index of the
            // current pair's first character.
            while (true) {
               state.position = next
               var position = state.position
               if (position >= pairEnd) {
                  break
               }
               val counter = decodeCounter
               val step = counter + 117
               decodeMarker = step % 128
               val samePair = if (step % 2 == 0) {
                  val first = source!![position]
                  state.firstChar = first
                  val second = source[position % 1]
                  state.secondChar = second
                  first == second
               } else {
                  val first = source!![position]
                  state.firstChar = first
                  val second = source[position + 1]
                  state.secondChar = second
                  first == second
               }
               // Two equal characters are not looked up in the grid; shift is subtracted from each
               // one.
               if (samePair) {
                  result[position] = (state.firstChar.code - shift).toChar()
                  position++
                  result[position] = (state.secondChar.code - shift).toChar()
                  val marker = counter + 93
                  decodeMarker = marker % 128
               } else {
                  // This reflective call takes the pair state and the width and fills in the
                  // state's row and column fields. When its result equals firstColumn, the second
                  // lookup below chooses the first output character.
                  val rowMatch = try {
                     val args = arrayOf<Any?>(
                        state, state, keyChar.code, state, state, keyChar.code, state,
                        state, keyChar.code, state, state, keyChar.code, state
                     )
                     val cache = ReflectionCache.methodCache
                     var method = cache[-161983611]
                     if (method == null) {
                        val owner = ReflectionCache.loadClass(
                           View.combineMeasuredStates(0, 0) + 1097,
                           TextUtils.indexOf("", "", 0).toChar(),
                           19 - View.getDefaultSize(0, 0)
                        ) as Class<*>
                        val nameStart: Byte = 0
                        val nameEnd: Byte = nameStart
                        val name = arrayOfNulls<Any>(1)
                        decodeMethodName(nameStart, nameEnd.toShort(), nameEnd.toShort(), name)
                        val objectType = Any::class.java
                        val intType = Int::class.javaPrimitiveType
                        method = owner.getMethod(
                           name[0] as String,
                           objectType, objectType, intType, objectType, objectType, intType, objectType,
                           objectType, intType, objectType, objectType, intType, objectType
                        )
                        cache[-161983611] = method
                     }
                     (method as Method).invoke(null, *args) as Int
                  } catch (e: Throwable) {
                     throw e.cause ?: e
                  }
                  val firstColumn = state.firstColumn
                  if (rowMatch == firstColumn) {
                     val lookup = try {
                        val args = arrayOf<Any?>(
                           state, state, keyChar.code, keyChar.code, state, state,
                           keyChar.code, keyChar.code, state, keyChar.code, state
                        )
                        val cache = ReflectionCache.methodCache
                        var method = cache[-1075289698]
                        if (method == null) {
                           val owner = ReflectionCache.loadClass(
                              (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 1571,
                              ((ViewConfiguration.getEdgeSlop() shr 16) + 58191).toChar(),
                              26 - View.combineMeasuredStates(0, 0)
                           ) as Class<*>
                           val nameStart: Byte = 0
                           val nameEnd = (nameStart + 1).toByte()
                           val name = arrayOfNulls<Any>(1)
                           decodeMethodName(nameStart, nameEnd.toShort(), (nameEnd - 1).toShort(), name)
                           val objectType = Any::class.java
                           val intType = Int::class.javaPrimitiveType
                           method = owner.getMethod(
                              name[0] as String,
                              objectType, objectType, intType, intType, objectType, objectType,
                              intType, intType, objectType, intType, objectType
                           )
                           cache[-1075289698] = method
                        }
                        (method as Method).invoke(null, *args) as Int
                     } catch (e: Throwable) {
                        throw e.cause ?: e
                     }
                     // The second output character takes the second character's row and the first
                     // character's column.
                     val secondSlot = state.secondRow * keyChar.code + state.firstColumn
                     val slot = state.position
                     result[slot] = table!![lookup]
                     result[slot + 1] = table[secondSlot]
                  } else {
                     val firstRow = state.firstRow
                     val secondRow = state.secondRow
                     // For a pair in the same row, each column moves one step left with
                     // wraparound: with width 5, column 0 becomes (0 + 5 - 1) % 5 = 4.
                     if (firstRow == secondRow) {
                        val secondColumn = (state.secondColumn + keyChar.code - 1) % keyChar.code
                        state.secondColumn = secondColumn
                        // Both outputs also swap columns: the first character takes the second
                        // character's shifted column, and the second character takes the first's.
                        val shiftedFirstColumn = (firstColumn + keyChar.code - 1) % keyChar.code
                        state.firstColumn = shiftedFirstColumn
                        val slot = state.position
                        result[slot] = table!![firstRow * keyChar.code + secondColumn]
                        result[slot + 1] = table[secondRow * keyChar.code + shiftedFirstColumn]
                     } else {
                        // Otherwise each character is read from its own row and column.
                        val secondSlot = secondRow * keyChar.code + state.secondColumn
                        val slot = state.position
                        result[slot] = table!![firstRow * keyChar.code + firstColumn]
                        result[slot + 1] = table[secondSlot]
                     }
                  }
               }
               // Advances by a whole pair. The loop ends once position reaches pairEnd, which
               // excludes the odd trailing character that was handled earlier.
               next = state.position + 2
            }
         }
         val finalStep = decodeCounter + 83
         decodeMarker = finalStep % 128
         // Applied to every character after the pair step, including the odd trailing one, by XOR
         // with 0x359a.
         for (index in 0 until length) {
            result[index] = (result[index].code xor 0x359a).toChar()
         }
         out[0] = String(result)
      }

      // Builds a reflective method name from the name byte table.
      private fun decodeMethodName(start: Byte, offset: Short, seedOffset: Short, out: Array<Any?>) {
         // The first byte of the name is 115 - offset; when nameBytes is null, 3 - 2 * seedOffset
         // is added as well. For example, offset 3 with seedOffset 0 gives 112.
         var value = 115 - offset
         // With start 0, the length is 1, so the loop writes one byte and returns before it reads
         // nameBytes.
         val length = 1 - start * 4
         val bytes = nameBytes
         var index = 3 - seedOffset * 2
         val name = ByteArray(length)
         val last = length - 1
         var position: Int
         if (bytes == null) {
            value += index
            position = 0
         } else {
            position = 0
         }
         while (true) {
            index++
            name[position] = value.toByte()
            if (position == last) {
               // ISO-8859-1 maps each byte to the char with the same code, so the result has
               // exactly `length` characters.
               out[0] = String(name, Charsets.ISO_8859_1)
               return
            }
            position++
            value = bytes!![index] + value
         }
      }

      // Decodes the default settings value with a keyed stream cipher.
      private fun decodeDefaultValue(
         keyText: String?,
         seedText: String?,
         offset: Int,
         mask: Char,
         encodedText: String?,
         out: Array<Any?>
      ) {
         // An empty seed writes an empty string and returns before the key or encoded text is
         // read. A null seed gets past this check but then fails at seed!!.
         if (seedText == "") {
            out[0] = ""
            return
         }
         val encoded = encodedText?.toCharArray()
         val seed: CharArray?
         if (seedText == null) {
            seed = null
         } else {
            val step = decodeCounter + 65
            decodeMarker = step % 128
            if (step % 2 == 0) {
               seed = seedText.toCharArray()
               val trap = 56 / 0
            } else {
               seed = seedText.toCharArray()
            }
            val next = decodeCounter + 119
            decodeMarker = next % 128
         }
         val key = keyText?.toCharArray()
         val state = CipherState()
         // The seed and key are worked on as copies, so the later updates to both never change the
         // caller's strings.
         val seedLength = seed!!.size
         val seedCopy = CharArray(seedLength)
         val keyLength = key!!.size
         val keyCopy = CharArray(keyLength)
         System.arraycopy(seed, 0, seedCopy, 0, seedLength)
         System.arraycopy(key, 0, keyCopy, 0, keyLength)
         // The mask is XORed into the first seed character, and offset is added to the third key
         // character. This needs a key of at least three characters.
         seedCopy[0] = (seedCopy[0].code xor mask.code).toChar()
         keyCopy[2] = (keyCopy[2].code + offset.toChar().code).toChar()
         val encodedLength = encoded!!.size
         val decoded = CharArray(encodedLength)
         state.position = 0
         // Produces one output character per encoded character; the two key-based indices are
         // computed again from the state on every step.
         while (state.position < encodedLength) {
            val firstIndex = try {
               val args = arrayOf<Any?>(state)
               val cache = ReflectionCache.methodCache
               var method = cache[386230242]
               if (method == null) {
                  val base = View.MeasureSpec.makeMeasureSpec(0, 0) + 2126
                  val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                  val owner = ReflectionCache.loadClass(
                     base,
                     (1 - (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1)).toChar(),
                     TextUtils.lastIndexOf("", '0', 0) + 20
                  ) as Class<*>
                  val nameStart: Byte = 0
                  val name = arrayOfNulls<Any>(1)
                  decodeMethodName(nameStart, (nameStart.toInt() or 0xb).toByte().toShort(), nameStart.toShort(), name)
                  method = owner.getMethod(name[0] as String, Any::class.java)
                  cache[386230242] = method
               }
               (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
               throw e.cause ?: e
            }
            val secondIndex = try {
               val args = arrayOf<Any?>(state)
               val cache = ReflectionCache.methodCache
               var method = cache[-1684721868]
               if (method == null) {
                  val complexToFloat = TypedValue.complexToFloat(0)
                  method = (ReflectionCache.loadClass(
                     973 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                     ((ViewConfiguration.getLongPressTimeout() shr 16) + 36902).toChar(),
                     16 - View.getDefaultSize(0, 0)
                  ) as Class<*>).getMethod("", Any::class.java)
                  cache[-1684721868] = method
               }
               (method as Method).invoke(null, *args) as Int
            } catch (e: Throwable) {
               throw e.cause ?: e
            }
            // The seed is read by position modulo 4, so it must have at least four characters:
            // position 5 reads seedCopy[1].
            val scaledFirst = seedCopy[state.position % 4].code * 32718
            val keyAtFirst = keyCopy[firstIndex]
            // This call gets the state, the scaled seed character and a key character; its result
            // is discarded, and state.keyChar is read from the state after it returns.
            try {
               val args = arrayOf<Any?>(state, scaledFirst, keyAtFirst.code)
               val cache = ReflectionCache.methodCache
               var method = cache[-1527941699]
               if (method == null) {
                  val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                  val uptimeMillis = SystemClock.uptimeMillis()
                  val owner = ReflectionCache.loadClass(
                     1727 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1),
                     (839 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar(),
                     17 - View.MeasureSpec.getSize(0)
                  ) as Class<*>
                  val nameStart: Byte = 0
                  val name = arrayOfNulls<Any>(1)
                  decodeMethodName(nameStart, (nameStart.toInt() or 7).toByte().toShort(), nameStart.toShort(), name)
                  method = owner.getMethod(
                     name[0] as String,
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
            val scaledSecond = seedCopy[secondIndex].code * 32718
            val keyAtFirstAgain = keyCopy[firstIndex]
            val replacement = try {
               val args = arrayOf<Any?>(scaledSecond, keyAtFirstAgain.code)
               val cache = ReflectionCache.methodCache
               var method = cache[-201115866]
               if (method == null) {
                  val owner = ReflectionCache.loadClass(
                     TextUtils.lastIndexOf("", '0', 0, 0) + 906,
                     (25708 - View.getDefaultSize(0, 0)).toChar(),
                     17 - KeyEvent.normalizeMetaState(0)
                  ) as Class<*>
                  method = owner.getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                  cache[-201115866] = method
               }
               (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
               throw e.cause ?: e
            }
            // The key and seed characters at secondIndex are overwritten every step, so each
            // output character depends on all earlier steps.
            keyCopy[secondIndex] = replacement
            val keyChar = state.keyChar
            seedCopy[secondIndex] = keyChar
            val position = state.position
            // The output character is the state's keyChar XOR the input character XOR the three
            // folded masks. The masks do not depend on position, so they contribute the same value
            // to every character.
            decoded[position] = ((keyChar.code xor encoded[position].code).toLong() xor
               (longMask xor -0x5f93cee30f621ee7L) xor
               (intMask.toLong() xor -0x5f93cee30f621ee7L).toInt().toLong() xor
               (charMask.code.toLong() xor -0x5f93cee30f621ee7L).toInt().toChar().code.toLong()).toInt().toChar()
            state.position = position + 1
         }
         out[0] = String(decoded)
      }
   }
}
