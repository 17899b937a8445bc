/*
 * Keeps a required tag together with its byte data and stores the data through ArrayUtils.copy.
 * seosData returns another ArrayUtils.copy, so the field itself is never handed out. Equality and
 * hashing use the tag and the byte contents. Private static helpers build strings from the
 * encodedChars table: decodeString turns each character into a value with charToLong and
 * unscramble, and steps through positions with advance. Each of those three helpers resolves its
 * target method by reflection once and keeps it in the shared ReflectionCache.methodCache under a
 * fixed int key. The static initializer sets up the tables at class load, before any decoding can
 * run.
 */
package com.assaabloy.seos.access.domain;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

abstract class SeosObjectBase implements SeosObject {

    private final SeosTag seosTag;
    private final byte[] data;

    /**
     * Both arguments go through DataValidator.notNull before any field is assigned. The tag check
     * runs before the decodeString call and the data check runs after it.
     */
    public SeosObjectBase(SeosTag seosTag, byte[] data) {
        DataValidator.notNull(seosTag, "seosTag");
        int length = 4 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        int offset = ExpandableListView.getPackedPositionGroup(0L);
        long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
        char key = (char) ((packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 62457);
        Object[] name = new Object[1];
        decodeString(length, offset, key, name);
        DataValidator.notNull(data, "data");

        this.seosTag = seosTag;
        this.data = ArrayUtils.copy(data);
    }

    @Override
    public SeosTag seosTag() {
        return seosTag;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any SeosObject, not only this class, and compares through that object's seosTag
        // and seosData accessors. An object of another implementation with the same tag and bytes
        // therefore counts as equal.
        if (!(o instanceof SeosObject)) return false;

        SeosObject that = (SeosObject) o;

        return seosTag.equals(that.seosTag()) && Arrays.equals(data, that.seosData());
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares; for example, a tag hash h and a
        // content hash c give 31 * h + c.
        int result = seosTag.hashCode();
        result = 31 * result + Arrays.hashCode(data);
        return result;
    }

    @Override
    public String toString() {
        return
            "SeosObjectBase{"
                + "tag="
                + seosTag
                + ", data="
                + HexUtils.toHex(data)
                + '}';
    }

    /**
     * Resets the method-name byte source and the base value. The static initializer calls this
     * before it sets the other tables, and calling it again later replaces both fields.
     */
    public static void initDecoderData() {
        methodNameData = new byte[]{};
        methodNameBase = 90;
    }

    // Builds the name of a reflectively looked up method from methodNameData.
    private static void decodeMethodName(int seed, int position, int size, Object[] out) {
        // Each argument shifts a start value: seed sets the first byte (110 minus three per step),
        // size sets the output length (1 minus four per step) and position sets the read index (3
        // minus three per step). With all zeros, as in advance, the length is 1, so only byte 110
        // is stored; seed 1, as in charToLong, stores 107.
        int value = 110 - seed * 3;
        int length = 1 - size * 4;
        int index = 3 - position * 3;
        byte[] source = methodNameData;
        byte[] result = new byte[length];
        int count = 0;

        // With no source array, the first byte becomes index plus length instead of the seed-based
        // value.
        if (source == null) {
            value = index + length;
        }

        // Each pass writes the running value and then adds the next source byte to it. Because the
        // length check comes before the read, a length of 1 never touches the source.
        while (true) {
            index++;
            int next = count + 1;
            result[count] = (byte) value;

            if (next == length) {
                // The String(byte[], int hibyte) constructor sets the high byte of every char to
                // the given value, here 0.
                out[0] = new String(result, 0);
                return;
            }

            byte b = source[index];
            count = next;
            value = b + value;
        }
    }

    private static byte[] methodNameData;

    private static int methodNameBase;

    private static char[] encodedChars;

    private static long decodeKey;

    static {
        initDecoderData();
        encodedChars = new char[]{};
        decodeKey = 7410374111893863303L;
    }

    // Decodes a string of the given length from encodedChars, starting at offset.
    private static void decodeString(int length, int offset, char key, Object[] out) {
        // An empty table returns an empty result before any reflective call or any use of length
        // and offset.
        if (encodedChars.length == 0) {
            out[0] = "";
            return;
        }
        DecoderState state = new DecoderState();

        long[] values = new long[length];

        state.index = 0;

        // This loop never changes state.index itself, so it ends only through advance. It reads
        // encodedChars[offset] through encodedChars[offset + length - 1], so offset plus length
        // must fit the table.
        while (state.index < length) {
            int index = state.index;
            char encoded = encodedChars[offset + index];
            long scrambled = charToLong(encoded);
            values[index] = unscramble(scrambled, state.index, decodeKey, key);
            advance(state);
        }

        // A second pass narrows each decoded long to a char, which keeps only its low 16 bits.
        char[] chars = new char[length];
        state.index = 0;

        while (state.index < length) {
            int index = state.index;
            chars[index] = (char) (int) values[index];
            advance(state);
        }

        out[0] = new String(chars);
    }

    // Moves the decoder state on through a reflectively resolved method.
    private static void advance(DecoderState state) {
        try {
            Object[] args = {state, state};
            Map cache = ReflectionCache.methodCache;
            // The Method is resolved on the first call and stored under this fixed key, so later
            // calls skip class resolution and name building. charToLong and unscramble use other
            // keys in the same map.
            Object method = cache.get(-1046026790);
            if (method == null) {
                Class type = (Class) ReflectionCache.resolveClass(
                    TextUtils.indexOf("", '0', 0, 0) + 2028,
                    (char) ((ViewConfiguration.getTouchSlop() >> 8) + 59588),
                    (ViewConfiguration.getTapTimeout() >> 16) + 20
                );

                Object[] name = new Object[1];
                decodeMethodName(0, 0, 0, name);
                method = type.getMethod((String) name[0], Object.class, Object.class);

                cache.put(-1046026790, method);
            }

            ((Method) method).invoke(null, args);
        } catch (Throwable ex) {
            // Method.invoke wraps an exception thrown by the target in InvocationTargetException,
            // so a present cause is rethrown to surface the original exception. Otherwise the
            // caught throwable itself is rethrown.
            Throwable cause = ex.getCause();

            if (cause != null) {
                throw sneakyThrow(cause);
            }

            throw sneakyThrow(ex);
        }
    }


    private static long charToLong(char encoded) {
        try {
            Object[] args = {(int) encoded};
            Map cache = ReflectionCache.methodCache;
            Object method = cache.get(-1082056856);

            if (method == null) {
                Class type = (Class) ReflectionCache.resolveClass(
                    1908 - Gravity.getAbsoluteGravity(0, 0),
                    (char) KeyEvent.getDeadChar(0, 0), 20 - (ViewConfiguration.getEdgeSlop() >> 16));

                Object[] name = new Object[1];
                decodeMethodName(1, 0, 0, name);
                method = type.getMethod((String) name[0], int.class);

                cache.put(-1082056856, method);
            }

            // The method is invoked with a null receiver, so it must be static, and its boxed
            // result is unboxed as a Long.
            return (Long) ((Method) method).invoke(null, args);
        } catch (Throwable ex) {
            Throwable cause = ex.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(ex);
        }
    }


    private static long unscramble(long scrambled, long position, long decodeKey, char key) {
        try {
            // The key char is widened to int to match the looked-up method's int parameter.
            Object[] args = {scrambled, position, decodeKey, (int) key};
            Map cache = ReflectionCache.methodCache;
            Object method = cache.get(1116823229);
            if (method == null) {
                Class type = (Class) ReflectionCache.resolveClass(
                    Gravity.getAbsoluteGravity(0, 0) + 472,
                    (char) (ViewConfiguration.getJumpTapTimeout() >> 16),
                    (ViewConfiguration.getPressedStateDuration() >> 16) + 53);

                method = type.getMethod("", long.class, long.class, long.class, int.class);
                cache.put(1116823229, method);
            }

            return (Long) ((Method) method).invoke(null, args);
        } catch (Throwable ex) {
            Throwable cause = ex.getCause();
            if (cause != null) {
                throw sneakyThrow(cause);
            }
            throw sneakyThrow(ex);
        }
    }

    /**
     * The cast to T is unchecked and erased, so checked exceptions pass out without a throws
     * clause. The RuntimeException return type only lets callers write throw; the method never
     * returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
