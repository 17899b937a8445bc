/*
 * Models a writable SEOS object with tag 0xCF whose payload is at most MAX_DIVERSIFIER_DATA_SIZE
 * bytes. The constructor hands the tag, data, a true flag and the diversifier priority to
 * WritableSeosObjectBase, then passes the data to DataValidator.length. The overridden accessors
 * delegate to the base class while stepping two static counter pairs. A private decoder turns
 * encodedChars into a string through two reflected transforms cached in ReflectionCache.cache,
 * with method names built by decodeMethodName. Parser builds an instance from raw bytes when the
 * first tag equals DIVERSIFIER_TAG.
 */
package com.assaabloy.seos.access.domain;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * <p>Diversifier SEOS object.</p>
 */
public final class Diversifier extends WritableSeosObjectBase {
    /**
     * Byte table read by decodeMethodName; byteSeed masked with 5 supplies that method's seed on
     * some lookups.
     */
    private static byte[] encodedBytes = null;
    private static int byteSeed;
    /**
     * Maximum size in bytes for diversifier data.
     */
    private static final int MAX_DIVERSIFIER_DATA_SIZE = 14;
    /**
     * decodeKey is the third argument of the second reflected transform; encodedChars is the
     * source table, read through offset and index.
     */
    private static long decodeKey;
    private static char[] encodedChars;
    /**
     * These counter pairs are kept in 0..127 by modulo 128: decodeCounter and decodeToggle serve
     * decodeString, and callCounter and callToggle serve the overrides.
     */
    private static int decodeCounter;
    private static int decodeToggle;
    private static int callCounter;
    private static int callToggle;
    /**
     * Created in the static initializer after both tables are set, and compared against by
     * Parser.canParse.
     */
    public static final SeosTag DIVERSIFIER_TAG;

    static {
        // initEncodedBytes runs next and overwrites this, so byteSeed is 115 once class
        // initialization finishes.
        byteSeed = 0;
        initEncodedBytes();
        decodeCounter = 0;
        decodeToggle = 1;
        callCounter = 0;
        callToggle = 1;
        initTables();
        DIVERSIFIER_TAG = new SeosTag(0xCF);
        int step = callToggle + 119;
        callCounter = step % 128;
        int parity = step % 2;
    }

    /**
     * Constructs a new diversifier.
     *
     * @param data diversifier data, at most 14 bytes
     */
    public Diversifier(byte[] data) {
        // The base constructor receives the data first, so the length check at the end runs only
        // after the base class has already taken it.
        super(DIVERSIFIER_TAG, data, true, AmrObjectPriority.DIVERSIFIER_PRIORITY);
        // A fade duration below 65536 ms shifts to 0, so length is 4. offset is 0 for any max key
        // code below 65536, and key is 0 because complexToFraction(0, 0, 0) is 0.
        int length = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 4;
        int offset = KeyEvent.getMaxKeyCode() >> 16;
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        char key = (char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1);
        Object[] out = new Object[1];
        decodeString(length, offset, key, out);
        // Passes bounds 0 and MAX_DIVERSIFIER_DATA_SIZE with the argument name data.
        DataValidator.length(data, 0, MAX_DIVERSIFIER_DATA_SIZE, "data");
    }

    /**
     * Because this is public, calling it again resets encodedChars and decodeKey for every later
     * decode.
     */
    public static void initTables() {
        encodedChars = new char[]{};
        decodeKey = 674135690043240165L;
    }

    // Decodes an obfuscated string from the char table into out[0].
    private static void decodeString(int length, int offset, char key, Object[] out) {
        // An empty char table yields an empty string at once, before length or offset are used.
        if (encodedChars.length == 0) {
            out[0] = "";
            return;
        }
        try {
            DecoderState state = new DecoderState();
            // One long per output char; each slot is filled by the second reflected transform
            // before the chars are built.
            long[] values = new long[length];
            state.index = 0;
            int step = decodeToggle + 95;
            decodeCounter = step % 128;
            int parity = step % 2;
            Throwable error;
            // state.index is never incremented here. Each pass relies on the reflected call that
            // takes state twice to move it forward, and any thrown exception ends the loop.
            while (true) {
                int index = state.index;
                // True exactly when index has reached length, which starts the output phase.
                if ((index < length ? 25 : 59) == 59) {
                    char[] chars = new char[length];
                    state.index = 0;
                    while (true) {
                        int position = state.index;
                        if (position >= length) {
                            out[0] = new String(chars);
                            return;
                        }
                        int innerStep = decodeCounter + 53;
                        decodeToggle = innerStep % 128;
                        int innerParity = innerStep % 2;
                        // The cast keeps only the low 16 bits, so a value of 0x10041 becomes 0x41.
                        chars[position] = (char) (int) values[position];
                        try {
                            Object[] args = {state, state};
                            Map cache = ReflectionCache.cache;
                            Object method = cache.get(-1046026790);
                            if (method == null) {
                                Class helper = (Class) ReflectionCache.loadClass(AndroidCharacter.getMirror('0') + 1979,
                                        (char) (59587 - TextUtils.indexOf("", '0')),
                                        (ViewConfiguration.getEdgeSlop() >> 16) + 20);
                                byte seed = (byte) 0;
                                byte indexSeed = (byte) seed;
                                Object[] name = new Object[1];
                                decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                                method = helper.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-1046026790, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e3) {
                            error = e3;
                            // This break leaves only the inner loop; the break after it then
                            // leaves the outer loop, so error is handled below.
                            break;
                        }
                    }
                    break;
                }
                // The parity of this step picks the table position: odd reads offset >>> index,
                // even reads offset + index. On the first call decodeToggle is 1, so step is 14,
                // which is even, and the first char comes from offset + index.
                int branchStep = decodeToggle + 13;
                decodeCounter = branchStep % 128;
                if ((branchStep % 2 != 0 ? 0 : 1) != 1) {
                    // Unsigned shift of offset by index; with offset 0 this reads slot 0 for every
                    // index.
                    char encodedChar = Diversifier.encodedChars[offset >>> index];
                    Map cache;
                    long longValue;
                    try {
                        // The char goes to a reflected int-to-long transform, and its Long result
                        // is then combined with index, decodeKey and key.
                        Object[] args = {(int) encodedChar};
                        cache = ReflectionCache.cache;
                        Object method = cache.get(-1082056856);
                        if (method == null) {
                            Class helper = (Class) ReflectionCache.loadClass((ViewConfiguration.getKeyRepeatDelay() >> 16) + 1908,
                                    (char) KeyEvent.getDeadChar(0, 0),
                                    20 - (ViewConfiguration.getScrollBarFadeDuration() >> 16));
                            // seed is byteSeed & 5, so it is 0, 1, 4 or 5, and indexSeed is one
                            // less; both also set the name length and start in decodeMethodName.
                            byte seed = (byte) (byteSeed & 5);
                            byte indexSeed = (byte) (seed - 1);
                            Object[] name = new Object[1];
                            decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                            method = helper.getMethod((String) name[0], int.class);
                            cache.put(-1082056856, method);
                        }
                        longValue = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable e2) {
                        error = e2;
                        break;
                    }
                    long indexValue = state.index;
                    long keyValue = Diversifier.decodeKey;
                    long decodedValue;
                    try {
                        Object[] args = new Object[4];
                        args[3] = (int) key;
                        args[2] = keyValue;
                        args[1] = indexValue;
                        args[0] = longValue;
                        // Looked up once under its key and then reused; the parameter types must
                        // match long, long, long, int exactly, or getMethod throws
                        // NoSuchMethodException.
                        Object method = cache.get(1116823229);
                        if (method == null) {
                            Class helper = (Class) ReflectionCache.loadClass(472 - View.getDefaultSize(0, 0),
                                    (char) (ViewConfiguration.getScrollBarSize() >> 8), -16777163 - Color.rgb(0, 0, 0));
                            Class[] types = new Class[4];
                            Class<Long> longType = long.class;
                            types[0] = longType;
                            types[1] = longType;
                            types[2] = longType;
                            types[3] = int.class;
                            method = helper.getMethod("", types);
                            cache.put(1116823229, method);
                        }
                        decodedValue = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable e2) {
                        error = e2;
                        break;
                    }
                    values[index] = decodedValue;
                    try {
                        Object[] args = {state, state};
                        Object method = cache.get(-1046026790);
                        if (method == null) {
                            Class helper = (Class) ReflectionCache.loadClass(TextUtils.getOffsetBefore("", 0) + 2027,
                                    (char) (59588 - Color.alpha(0)), 20 - (ViewConfiguration.getScrollBarSize() >> 8));
                            byte seed = (byte) 0;
                            byte indexSeed = (byte) seed;
                            Object[] name = new Object[1];
                            decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                            method = helper.getMethod((String) name[0], Object.class, Object.class);
                            cache.put(-1046026790, method);
                        }
                        ((Method) method).invoke(null, args);
                        continue;
                    } catch (Throwable e2) {
                        error = e2;
                    }
                } else {
                    // Same pipeline as the odd branch; only the table position and the loadClass
                    // arguments used on a cache miss differ.
                    char encodedChar = Diversifier.encodedChars[offset + index];
                    Map cache;
                    long longValue;
                    try {
                        Object[] args = {(int) encodedChar};
                        cache = ReflectionCache.cache;
                        Object method = cache.get(-1082056856);
                        if (method == null) {
                            Class helper = (Class) ReflectionCache.loadClass((ViewConfiguration.getWindowTouchSlop() >> 8) + 1908,
                                    (char) KeyEvent.keyCodeFromString(""),
                                    (byte) KeyEvent.getModifierMetaStateMask() + 21);
                            byte seed = (byte) (byteSeed & 5);
                            byte indexSeed = (byte) (seed - 1);
                            Object[] name = new Object[1];
                            decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                            method = helper.getMethod((String) name[0], int.class);
                            cache.put(-1082056856, method);
                        }
                        longValue = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable e2) {
                        error = e2;
                        break;
                    }
                    long indexValue = state.index;
                    long keyValue = Diversifier.decodeKey;
                    long decodedValue;
                    try {
                        Object[] args = new Object[4];
                        args[3] = (int) key;
                        args[2] = keyValue;
                        args[1] = indexValue;
                        args[0] = longValue;
                        Object method = cache.get(1116823229);
                        if (method == null) {
                            long uptimeMillis = SystemClock.uptimeMillis();
                            Class helper = (Class) ReflectionCache.loadClass(473 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1),
                                    (char) Color.argb(0, 0, 0, 0), (ViewConfiguration.getKeyRepeatDelay() >> 16) + 53);
                            Class[] types = new Class[4];
                            Class<Long> longType = long.class;
                            types[0] = longType;
                            types[1] = longType;
                            types[2] = longType;
                            types[3] = int.class;
                            method = helper.getMethod("", types);
                            cache.put(1116823229, method);
                        }
                        decodedValue = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable e2) {
                        error = e2;
                        break;
                    }
                    values[index] = decodedValue;
                    try {
                        Object[] args = {state, state};
                        Object method = cache.get(-1046026790);
                        if (method == null) {
                            int classIndex = 2026 - TextUtils.indexOf("", '0');
                            float minVolume = AudioTrack.getMinVolume();
                            float maxVolume = AudioTrack.getMaxVolume();
                            Class helper = (Class) ReflectionCache.loadClass(classIndex,
                                    (char) ((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 59588),
                                    21 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1));
                            byte seed = (byte) 0;
                            byte indexSeed = (byte) seed;
                            Object[] name = new Object[1];
                            decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                            method = helper.getMethod((String) name[0], Object.class, Object.class);
                            cache.put(-1046026790, method);
                        }
                        ((Method) method).invoke(null, args);
                        continue;
                    } catch (Throwable e2) {
                        error = e2;
                    }
                }
                break;
            }
            // invoke wraps callee failures, so the cause is thrown in preference to the
            // InvocationTargetException.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Builds a reflective method name from the encoded byte table into out[0].
    private static void decodeMethodName(int seed, int indexSeed, byte lengthSeed, Object[] out) {
        // The length is 4*lengthSeed + 1 and the start value is 110 - 3*seed. Table reads begin at
        // 4 - 3*indexSeed, and each later byte adds the next entry to the running value.
        int length = lengthSeed * 4 + 1;
        int index = 4 - indexSeed * 3;
        byte[] source = encodedBytes;
        int value = 110 - seed * 3;
        byte[] result = new byte[length];
        int position;
        if (source == null) {
            value += length;
            index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            // Each byte is stored before the length check, so a length of 1 returns after one
            // store without reading the table.
            result[position] = (byte) value;
            if (next == length) {
                // A hibyte of 0 maps each byte to a char from 0 to 255.
                out[0] = new String(result, 0);
                return;
            }
            value = source[index] + value;
            index++;
            position = next;
        }
    }

    /**
     * Sets byteSeed to 115, so byteSeed & 5 gives seed 1 and indexSeed 0 for the lookups in
     * decodeString.
     */
    public static void initEncodedBytes() {
        encodedBytes = new byte[]{};
        byteSeed = 115;
    }

    @Override
    public final AmrObjectPriority amrObjectPriority() {
        int step = callToggle + 113;
        callCounter = step % 128;
        if ((step % 2 != 0 ? 1 : 0) != 0) {
            super.amrObjectPriority();
            throw null;
        }
        return super.amrObjectPriority();
    }

    @Override
    public final boolean equals(Object o) {
        int step = callCounter + 1;
        callToggle = step % 128;
        int even = step % 2 == 0 ? 1 : 0;
        // Equality comes entirely from the base class.
        boolean equals = super.equals(o);
        if (even == 1) {
            int unused = 88 / 0;
        }
        return equals;
    }

    @Override
    public final int hashCode() {
        int step = callToggle + 29;
        callCounter = step % 128;
        int parity = step % 2;
        // The hash comes from the base class, the same class that decides equals.
        int hashCode = super.hashCode();
        int nextStep = callToggle + 123;
        callCounter = nextStep % 128;
        if ((nextStep % 2 != 0 ? 18 : 89) != 89) {
            throw null;
        }
        return hashCode;
    }

    @Override
    public final byte[] seosData() {
        int step = callCounter + 35;
        callToggle = step % 128;
        int parity = step % 2;
        byte[] data = super.seosData();
        int nextStep = callToggle + 75;
        callCounter = nextStep % 128;
        if ((nextStep % 2 != 0 ? 1 : 0) == 1) {
            throw null;
        }
        return data;
    }

    @Override
    public final SeosTag seosTag() {
        int step = callCounter + 53;
        callToggle = step % 128;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            super.seosTag();
            throw null;
        }
        SeosTag tag = super.seosTag();
        int nextStep = callCounter + 5;
        callToggle = nextStep % 128;
        if ((nextStep % 2 == 0 ? 86 : 69) == 86) {
            throw null;
        }
        return tag;
    }

    @Override
    public final byte[] tlvEncode() {
        int step = callToggle + 1;
        callCounter = step % 128;
        int parity = step % 2;
        // Returns the base TLV encoding unchanged; the counters move before and after the call.
        byte[] encoded = super.tlvEncode();
        int nextStep = callToggle + 11;
        callCounter = nextStep % 128;
        if ((nextStep % 2 != 0 ? 73 : 83) != 83) {
            int unused = 11 / 0;
        }
        return encoded;
    }

    @Override
    public final String toString() {
        // Goes through the overridden seosData, so this call also steps the counters; the output
        // is Diversifier{data=...} with the hex form from HexUtils.
        String s = new StringBuilder("Diversifier{data=").append(HexUtils.toHex(seosData())).append("}").toString();
        int step = callToggle + 51;
        callCounter = step % 128;
        int parity = step % 2;
        return s;
    }

    @Override
    public final boolean writeEmpty() {
        int step = callToggle + 5;
        callCounter = step % 128;
        int parity = step % 2;
        // Returns the base flag unchanged.
        boolean writeEmpty = super.writeEmpty();
        int nextStep = callCounter + 95;
        callToggle = nextStep % 128;
        int nextParity = nextStep % 2;
        return writeEmpty;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast throws the original throwable; the return type only lets callers write
        // throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * A stateless parser: canParse accepts by the first tag alone, and parse builds a Diversifier
     * from the bytes, ignoring both tags.
     */
    public static class Parser implements Parsable<Diversifier> {
        @Override
        public Diversifier parse(SeosTag seosTag, SeosTag seosTag2, byte[] byArray) {
            // Any failure of the constructor's length check propagates out of parse.
            return new Diversifier(byArray);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag seosTag2, byte[] byArray) {
            // Only the first tag is compared; the second tag and the bytes do not affect
            // acceptance, and a null seosTag throws NullPointerException.
            return seosTag.equals(Diversifier.DIVERSIFIER_TAG);
        }
    }
}
