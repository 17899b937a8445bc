/*
 * Keeps at most one pending request, made of a URL, a body and an HTTP method, in the "tsm" shared
 * preferences file and exposes it as a java.util.Queue. Each operation gets the SharedPreferences
 * through getPreferences, which also routes poll to removeEntry. offer writes through insertEntry,
 * while peek and iterator read through readEntry. Whether an entry exists depends on
 * pending_url_path alone. Writes use commit, so they reach storage before the call returns.
 */
package com.assaabloy.mobilekeys.api.internal.cookies;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

/**
 * AbstractQueue builds add, remove and element on offer, poll and peek. So add throws
 * IllegalStateException when an entry is already pending, and remove throws NoSuchElementException
 * when none is.
 */
public final class PreferenceQueue extends AbstractQueue implements Queue {
  /**
   * Byte table stepped through by decodeMethodName; set only by initTables.
   */
  private static byte[] tableBytes = null;
  private static int tableOffset = 0;
  private static long seed;
  /**
   * Character table and seed read by decodeString, both set only by initConstants; an empty table
   * makes decodeString return an empty string at once.
   */
  private static char[] table;
  /**
   * Counters shared by all instances and threads. Each update stores another counter plus a
   * positive constant, modulo 128, so every value stays in 0..127; their parity picks branches in
   * several methods.
   */
  private static int writeIndex;
  private static int readIndex;
  private static int cursor;
  private static int rotation;

  /**
   * Source of getSharedPreferences, held for as long as this queue is reachable.
   */
  private final Context context;

  static {
    // Fills the static tables before any decodeString call can read them, then gives the counters
    // fixed starting values.
    initTables();
    writeIndex = 0;
    readIndex = 1;
    cursor = 0;
    rotation = 1;
    initConstants();
    AudioTrack.getMinVolume();
    Drawable.resolveOpacity(0, 0);
    TypedValue.complexToFloat(0);
    PointF.length(0.0F, 0.0F);
    SystemClock.uptimeMillis();
    View.getDefaultSize(0, 0);
    SystemClock.uptimeMillis();
    CdmaCellLocation.convertQuartSecToDecDegrees(0);
    View.getDefaultSize(0, 0);
    ExpandableListView.getPackedPositionChild(0L);
    ViewConfiguration.getPressedStateDuration();
    View.MeasureSpec.getMode(0);
    int _b = rotation + 89;
    cursor = _b % 128;
    if ((_b % 2 == 0 ? 1 : 0) != 1) {
      throw null;
    }
  }

  /**
   * Does no I/O; the preferences file is looked up again on each operation through getPreferences.
   */
  public PreferenceQueue(Context context) {
    this.context = context;
  }

  private static void initConstants() {
    table = new char[]{};
    seed = -752186151706873198L;
  }

  private static void initTables() {
    tableBytes = new byte[]{};
    tableOffset = 56;
  }

  private SharedPreferences openPreferences() {
    return (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129, System.identityHashCode(this));
  }

  /**
   * Reads first and deletes only when an entry exists, then returns it, or null when there is
   * none. pending_http_method is left behind, which is harmless because readEntry and size only
   * look at the URL, and insertEntry overwrites the method.
   */
  private KeyIdentifier removeEntry() {
    int _d = cursor + 19;
    rotation = _d % 128;
    int _c = _d % 2;
    KeyIdentifier entry = readEntry();
    if (entry != null) {
      SharedPreferences.Editor editor = ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
          System.identityHashCode(this))).edit();
      int length = ImageFormat.getBitsPerPixel(0) + 17;
      int offset = TextUtils.indexOf("", "");
      char key = (char) KeyEvent.keyCodeFromString("");
      Object[] out = new Object[1];
      decodeString(length, offset, key, out);
      SharedPreferences.Editor editor1 = editor.remove("pending_url_path");
      int length1 = Color.blue(0) + 12;
      int offset1 = (ViewConfiguration.getWindowTouchSlop() >> 8) + 48;
      char key1 = (char) (ViewConfiguration.getJumpTapTimeout() >> 16);
      Object[] out1 = new Object[1];
      decodeString(length1, offset1, key1, out1);
      // Both removals go in one synchronous commit, so the URL and body disappear together.
      editor1.remove("pending_body").commit();
    }
    int _b = rotation + 9;
    cursor = _b % 128;
    int _c2 = _b % 2;
    return entry;
  }

  /**
   * Reads all three keys with null as the default. A record without a URL counts as absent,
   * whatever the body or method hold.
   */
  private KeyIdentifier readEntry() {
    int _d = rotation + 13;
    cursor = _d % 128;
    int _c = _d % 2;
    SharedPreferences preferences = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
        System.identityHashCode(this));
    int length = (android.os.Process.myTid() >> 22) + 16;
    int offset = -1 - TextUtils.lastIndexOf("", '0', 0, 0);
    char key = (char) (ViewConfiguration.getKeyRepeatDelay() >> 16);
    Object[] out = new Object[1];
    decodeString(length, offset, key, out);
    String url = preferences.getString("pending_url_path", null);
    SharedPreferences preferences1 = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
        System.identityHashCode(this));
    int length1 = 12 - ExpandableListView.getPackedPositionGroup(0L);
    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
    int offset1 = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 48;
    char key1 = (char) (ImageFormat.getBitsPerPixel(0) + 1);
    Object[] out1 = new Object[1];
    decodeString(length1, offset1, key1, out1);
    String body = preferences1.getString("pending_body", null);
    SharedPreferences preferences2 = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
        System.identityHashCode(this));
    int length2 = 19 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
    int offset2 = Color.argb(0, 0, 0, 0) + 60;
    long packedPositionForGroup1 = ExpandableListView.getPackedPositionForGroup(0);
    char key2 = (char) (10143 - (packedPositionForGroup1 < 0L ? -1 : packedPositionForGroup1 == 0L ? 0 : 1));
    Object[] out2 = new Object[1];
    decodeString(length2, offset2, key2, out2);
    String mode = preferences2.getString("pending_http_method", null);
    // The URL alone decides whether an entry exists; the body may be null.
    if (url != null) {
      KeyIdentifier keyIdentifier = new KeyIdentifier(url, body, ApiClient.RequestMode.valueOf(mode));
      int _b = rotation + 91;
      cursor = _b % 128;
      if ((_b % 2 != 0 ? 34 : 98) != 98) {
        int _e = 69 / 0;
      }
      return keyIdentifier;
    }
    return null;
  }

  /**
   * Takes the queue as args[0]. The branch test below reduces per bit to first + second, so it
   * does not depend on hash. For example, 125558130 + -125558129 = 1 selects opening the file,
   * while poll's 1161489986 + -1161489986 = 0 selects removal.
   */
  public static Object getPreferences(Object[] args, int first, int second, int hash) {
    int notSecond = ~second;
    int notFirstOrHash = ~(first | hash);
    int notFirst = ~first;
    int mixed = ~(notFirst | second);
    Object result;
    // The argument mix selects between opening the preferences and removing the entry
    if (first * -813 + second * 408 + (~(notSecond | first) | notFirstOrHash) * -814
        + (~(notSecond | ~hash) | mixed | notFirstOrHash) * 407
        + (~(notFirst | hash) | mixed | ~(second | hash)) * 407 != 1) {
      // Any pair that does not sum to 1 lands here and removes the entry.
      result = removeFrom(args);
    } else {
      PreferenceQueue queue = (PreferenceQueue) args[0];
      int _d = rotation + 81;
      cursor = _d % 128;
      // An odd counter sum gives 93 and opens the file with mode 1. An even sum gives 69 and opens
      // it with mode 0 (Context.MODE_PRIVATE); both branches name the same "tsm" file.
      int branch = _d % 2 != 0 ? 93 : 69;
      Context context = queue.context;
      if (branch != 69) {
        int length = ExpandableListView.getPackedPositionType(0L) * 2;
        int offset = TextUtils.getOffsetBefore("", 0) * 74;
        char key = (char) (40880 % ExpandableListView.getPackedPositionGroup(1L));
        Object[] out = new Object[1];
        decodeString(length, offset, key, out);
        result = context.getSharedPreferences("tsm", 1);
      } else {
        int length = 3 - ExpandableListView.getPackedPositionType(0L);
        int offset = TextUtils.getOffsetBefore("", 0) + 79;
        char key = (char) (ExpandableListView.getPackedPositionGroup(0L) + 40880);
        Object[] out = new Object[1];
        decodeString(length, offset, key, out);
        result = context.getSharedPreferences("tsm", 0);
      }
      int _b = cursor + 117;
      rotation = _b % 128;
      int _c = _b % 2;
    }
    return result;
  }

  /**
   * Unpacks the queue from args[0] and returns whatever removeEntry gives: the removed entry, or
   * null.
   */
  private static Object removeFrom(Object[] args) {
    PreferenceQueue queue = (PreferenceQueue) args[0];
    int _d = cursor + 5;
    rotation = _d % 128;
    int _c = _d % 2;
    KeyIdentifier removed = queue.removeEntry();
    int _b = rotation + 85;
    cursor = _b % 128;
    if ((_b % 2 != 0 ? 0 : 1) != 0) {
      return removed;
    }
    int _e = 8 / 0;
    return removed;
  }

  /**
   * Capacity is one. It writes only when isEmpty() holds, and AbstractCollection derives that from
   * size(). So a second offer returns false and keeps the stored entry rather than replacing it.
   */
  private boolean insertEntry(KeyIdentifier entry) {
    int _d = cursor + 99;
    rotation = _d % 128;
    int _c = _d % 2;
    if (entry != null) {
      if (isEmpty()) {
        SharedPreferences.Editor editor = ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
            System.identityHashCode(this))).edit();
        int length = (ViewConfiguration.getJumpTapTimeout() >> 16) + 16;
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        int offset = complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1;
        char key = (char) (ViewConfiguration.getScrollBarSize() >> 8);
        Object[] out = new Object[1];
        decodeString(length, offset, key, out);
        // All three puts share one editor and one commit, so a reader never sees a URL without the
        // body and method written with it.
        SharedPreferences.Editor editor1 = editor.putString("pending_url_path", entry.url);
        int length1 = 12 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
        int offset1 = 48 - View.MeasureSpec.getSize(0);
        char key1 = (char) (ViewConfiguration.getPressedStateDuration() >> 16);
        Object[] out1 = new Object[1];
        decodeString(length1, offset1, key1, out1);
        // putString with null is equivalent to remove, so a null body leaves the key absent and
        // readEntry later reads null.
        SharedPreferences.Editor editor2 = editor1.putString("pending_body", entry.body);
        int length2 = (KeyEvent.getMaxKeyCode() >> 16) + 19;
        int offset2 = (ViewConfiguration.getJumpTapTimeout() >> 16) + 60;
        double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        char key2 = (char) ((convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)
            + 10143);
        Object[] out2 = new Object[1];
        decodeString(length2, offset2, key2, out2);
        // The method is stored as mode.toString(), and readEntry turns it back with
        // RequestMode.valueOf.
        editor2.putString("pending_http_method", entry.mode.toString()).commit();
        return true;
      }
      int _b = cursor + 47;
      rotation = _b % 128;
      int _c2 = _b % 2;
      return false;
    }
    // A null entry is rejected with IllegalArgumentException; its message comes from decodeString.
    int length = 32 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
    long uptimeMillis = SystemClock.uptimeMillis();
    int offset = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 15;
    long elapsedRealtime = SystemClock.elapsedRealtime();
    char key = (char) ((elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 1);
    Object[] out = new Object[1];
    decodeString(length, offset, key, out);
    String message = ((String) out[0]).intern();
    throw new IllegalArgumentException(message);
  }

  // Decodes a string of the given length from the character table
  private static void decodeString(int length, int offset, char key, Object[] out) {
    // Writes its result to out[0] because the method returns nothing. An empty table yields an
    // empty string before any reflection.
    if (table.length == 0) {
      out[0] = "";
      return;
    }
    // Runs in two passes. The first maps each table char at offset + index through one reflected
    // method and mixes it with its position, seed and key through another, storing longs in
    // values. The second narrows each long to a char. Both loops end only when state.index reaches
    // length, and only the reflected step call changes it.
    try {
      DecoderState state = new DecoderState();
      long[] values = new long[length];
      state.index = 0;
      Throwable failure;
      while (true) {
        int index = state.index;
        if (index >= length) {
          char[] chars = new char[length];
          state.index = 0;
          int _d = readIndex + 25;
          writeIndex = _d % 128;
          int _c = _d % 2;
          while (true) {
            int charIndex = state.index;
            if (charIndex >= length) {
              String decoded = new String(chars);
              int _b = writeIndex + 37;
              readIndex = _b % 128;
              if (_b % 2 == 0) {
                throw null;
              }
              out[0] = decoded;
              return;
            }
            // Casting through int keeps the low 16 bits of each combined long.
            chars[charIndex] = (char) (int) values[charIndex];
            try {
              Object[] stepArgs = {state, state};
              // Resolved Method objects live in the shared methodCache under fixed int keys, so
              // resolveClass and getMethod run only when the key is missing.
              Map cache = ReflectionCache.methodCache;
              Object method = cache.get(-1046026790);
              if (method == null) {
                Class stepClass = (Class) ReflectionCache.resolveClass(TextUtils.indexOf("", '0') + 2028,
                    (char) (59588 - (ViewConfiguration.getLongPressTimeout() >> 16)),
                    (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 20);
                byte zero = (byte) 0;
                byte same = (byte) zero;
                Object[] nameOut = new Object[1];
                decodeMethodName(zero, same, (byte) same, nameOut);
                method = stepClass.getMethod((String) nameOut[0], Object.class, Object.class);
                cache.put(-1046026790, method);
              }
              ((Method) method).invoke(null, stepArgs);
            } catch (Throwable t) {
              failure = t;
              break;
            }
          }
          break;
        }
        // offset + index must stay within table; otherwise the array exception propagates through
        // rethrow.
        char encoded = table[offset + index];
        Map cache;
        long mapped;
        try {
          Object[] mapArgs = {(int) encoded};
          cache = ReflectionCache.methodCache;
          Object method = cache.get(-1082056856);
          if (method == null) {
            Class mapClass = (Class) ReflectionCache.resolveClass(KeyEvent.keyCodeFromString("") + 1908,
                (char) (KeyEvent.getMaxKeyCode() >> 16), 20 - Color.red(0));
            byte zero = (byte) 0;
            byte one = (byte) (zero + 1);
            Object[] nameOut = new Object[1];
            decodeMethodName(zero, one, (byte) (one - 1), nameOut);
            method = mapClass.getMethod((String) nameOut[0], int.class);
            cache.put(-1082056856, method);
          }
          // The result is unboxed through a Long cast, so the reflected method must return long.
          mapped = (Long) ((Method) method).invoke(null, mapArgs);
        } catch (Throwable t) {
          failure = t;
          break;
        }
        // Position and seed travel as longs to match the three long parameters; key is passed as
        // an int.
        long position = state.index;
        long currentSeed = seed;
        long combined;
        try {
          Object[] combineArgs = new Object[4];
          combineArgs[3] = (int) key;
          combineArgs[2] = currentSeed;
          combineArgs[1] = position;
          combineArgs[0] = mapped;
          Object method = cache.get(1116823229);
          if (method == null) {
            float complexToFloat = TypedValue.complexToFloat(0);
            float scrollFriction = ViewConfiguration.getScrollFriction();
            Class combineClass = (Class) ReflectionCache.resolveClass(472
                - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                (char) (1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)),
                (ViewConfiguration.getJumpTapTimeout() >> 16) + 53);
            Class[] parameterTypes = new Class[4];
            Class<Long> longType = long.class;
            parameterTypes[0] = longType;
            parameterTypes[1] = longType;
            parameterTypes[2] = longType;
            parameterTypes[3] = int.class;
            method = combineClass.getMethod("", parameterTypes);
            cache.put(1116823229, method);
          }
          combined = (Long) ((Method) method).invoke(null, combineArgs);
        } catch (Throwable t) {
          failure = t;
          break;
        }
        values[index] = combined;
        try {
          Object[] stepArgs = {state, state};
          Object method = cache.get(-1046026790);
          if (method == null) {
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            Class stepClass = (Class) ReflectionCache.resolveClass(2028
                - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1),
                (char) (Color.rgb(0, 0, 0) + 16836804), (ViewConfiguration.getEdgeSlop() >> 16) + 20);
            byte zero = (byte) 0;
            byte same = (byte) zero;
            Object[] nameOut = new Object[1];
            decodeMethodName(zero, same, (byte) same, nameOut);
            method = stepClass.getMethod((String) nameOut[0], Object.class, Object.class);
            cache.put(-1046026790, method);
          }
          ((Method) method).invoke(null, stepArgs);
          continue;
        } catch (Throwable t) {
          failure = t;
        }
        break;
      }
      // A failed reflective call breaks out with failure set. Its cause, such as the target's own
      // exception inside an InvocationTargetException, is thrown when present; otherwise the
      // failure itself is thrown.
      Throwable cause = failure.getCause();
      if (cause != null) {
        throw cause;
      }
      throw failure;
    } catch (Throwable undeclared) {
      // rethrow lets a checked Throwable leave this method without a throws clause.
      throw rethrow(undeclared);
    }
  }

  // Builds a method name from the byte table
  private static void decodeMethodName(short count, int start, int position, Object[] out) {
    // Builds count*3 + 1 bytes. The first is 110 - 3*start, and each later byte subtracts the next
    // table byte from the running value, reading from index 4 - 4*position. Every caller passes
    // count 0, so size is 1 and the loop returns after the first byte without reading the table.
    byte[] bytes = tableBytes;
    int value = 110 - start * 3;
    int size = count * 3 + 1;
    int cursorPosition = 3 - position * 4;
    byte[] decoded = new byte[size];
    int written;
    if (bytes == null) {
      value = -value + cursorPosition;
      written = 0;
    } else {
      written = 0;
    }
    while (true) {
      cursorPosition++;
      int next = written + 1;
      decoded[written] = (byte) value;
      if (next == size) {
        // The String(byte[], int) constructor puts 0 in each char's high byte, so each byte
        // becomes one char in 0..255.
        out[0] = new String(decoded, 0);
        return;
      }
      value = -bytes[cursorPosition] + value;
      written = next;
    }
  }

  /**
   * Wipes every key in the "tsm" file, not only the three entry keys, and commits synchronously.
   */
  @Override
  public final void clear() {
    int _d = rotation + 69;
    cursor = _d % 128;
    if ((_d % 2 != 0 ? 0 : 1) == 0) {
      ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129, System.identityHashCode(this))).edit()
          .clear().commit();
      throw null;
    }
    ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129, System.identityHashCode(this))).edit()
        .clear().commit();
  }

  /**
   * Yields nothing when empty; otherwise yields one entry read fresh from storage. The backing
   * list is fixed-size, so Iterator.remove and AbstractCollection methods built on it, such as
   * remove(Object), throw UnsupportedOperationException.
   */
  @Override
  public final Iterator<KeyIdentifier> iterator() {
    int _d = cursor + 91;
    rotation = _d % 128;
    int _c = _d % 2;
    if (_c == 0) {
      boolean empty = isEmpty();
      int _e = 66 / 0;
      if (empty) {
        int _b = cursor + 23;
        rotation = _b % 128;
        int _c2 = _b % 2;
        return Collections.<KeyIdentifier>emptyList().iterator();
      }
    } else if (isEmpty()) {
      int _b = cursor + 23;
      rotation = _b % 128;
      int _c2 = _b % 2;
      return Collections.<KeyIdentifier>emptyList().iterator();
    }
    return Arrays.asList(new KeyIdentifier[]{readEntry()}).iterator();
  }

  /**
   * Returns true when the entry was stored and false when one is already pending. A null item
   * throws IllegalArgumentException from insertEntry.
   */
  @Override
  public final boolean offer(Object item) {
    int _d = rotation + 73;
    cursor = _d % 128;
    int _c = _d % 2;
    boolean inserted = insertEntry((KeyIdentifier) item);
    int _b = rotation + 123;
    cursor = _b % 128;
    int _c2 = _b % 2;
    return inserted;
  }

  /**
   * Returns the stored entry, or null when the URL key is absent, without changing storage.
   */
  @Override
  public final Object peek() {
    int _d = cursor + 61;
    rotation = _d % 128;
    int _c = _d % 2;
    KeyIdentifier entry = readEntry();
    int _b = cursor + 125;
    rotation = _b % 128;
    if ((_b % 2 == 0 ? 1 : 0) == 1) {
      throw null;
    }
    return entry;
  }

  /**
   * Passes a pair that sums to 0, so getPreferences routes to removeFrom. The call removes and
   * returns the entry, or returns null when empty.
   */
  @Override
  public final Object poll() {
    return getPreferences(new Object[]{this}, 1161489986, -1161489986, System.identityHashCode(this));
  }

  /**
   * Only the URL key is consulted. When it is present the answer is 1, since at most one entry is
   * ever stored.
   */
  @Override
  public final int size() {
    SharedPreferences prefs = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
        System.identityHashCode(this));
    int length = 15 - MotionEvent.axisFromString("");
    int offset = ViewConfiguration.getWindowTouchSlop() >> 8;
    long elapsedRealtime = SystemClock.elapsedRealtime();
    char key = (char) (1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1));
    Object[] out = new Object[1];
    decodeString(length, offset, key, out);
    if (prefs.getString("pending_url_path", null) == null) {
      int _b = rotation + 125;
      cursor = _b % 128;
      if ((_b % 2 != 0 ? 0 : 1) != 0) {
        return 0;
      }
      return 1;
    }
    int _d = cursor + 107;
    rotation = _d % 128;
    if ((_d % 2 == 0 ? 37 : 90) == 37) {
      throw null;
    }
    return 1;
  }

  /**
   * The unchecked cast to the inferred type parameter lets any Throwable pass the compiler without
   * a throws clause. The RuntimeException return type lets callers write throw rethrow(t), so the
   * compiler knows control ends there.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
