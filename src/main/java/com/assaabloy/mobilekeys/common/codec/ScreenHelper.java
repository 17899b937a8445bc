/*
 * Reports whether the device screen is interactive by asking the PowerManager of a given Context,
 * and holds a character decoder that builds a string from an input array. Reflected helper methods
 * are looked up once and kept in ReflectionCache.cache under fixed integer keys; their names come
 * from decodeMethodName over encodedBytes. Two static counter pairs are stepped on each call, and
 * their parity picks between branches.
 */
package com.assaabloy.mobilekeys.common.codec;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

public final class ScreenHelper {
    /**
     * Byte table read by decodeMethodName; the static initializer fills it through
     * initEncodedBytes before any method can run.
     */
    private static byte[] encodedBytes = null;
    private static int byteSeed = 0;
    /**
     * decodeCounter and decodeToggle step each other inside decodeString and are always reduced
     * modulo 128, so they stay in 0..127.
     */
    private static int decodeCounter;
    private static int decodeToggle;
    /**
     * callCounter and callToggle play the same role for isScreenInteractive.
     */
    private static int callCounter;
    private static int callToggle;
    /**
     * Second int argument of the reflected per-character transform in decodeString.
     */
    private static int charKey;

    static {
        initEncodedBytes();
        decodeCounter = 0;
        decodeToggle = 1;
        callCounter = 0;
        callToggle = 1;
        charKey = 1656209860;
    }

    public static boolean isScreenInteractive(Context context) {
        // Worked example: on the first call callToggle is 1, so step is 24 and callCounter becomes
        // 24; because step is even, the else branch below runs.
        int step = callToggle + 23;
        callCounter = step % 128;
        Object serviceName;
        if ((step % 2 != 0 ? 0 : 1) != 1) {
            int offset = 8439 % Color.red(1);
            float complexToFraction = TypedValue.complexToFraction(1, 2.0F, 0.0F);
            int rotation = 5 - (complexToFraction > 1.0F ? 1 : complexToFraction == 1.0F ? 0 : -1);
            float scrollFriction = ViewConfiguration.getScrollFriction();
            int length = (scrollFriction > 1.0F ? 1 : scrollFriction == 1.0F ? 0 : -1) + 4;
            Object[] out = new Object[1];
            decodeString(true, offset, rotation, length, "", out);
            serviceName = out[0];
        } else {
            // Color.red(0) is 0 and complexToFraction(0, 0, 0) yields 0, so offset is 163 and
            // rotation is 3; a positive scroll friction makes length 5.
            int offset = Color.red(0) + 163;
            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            int rotation = 3 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1);
            float scrollFriction = ViewConfiguration.getScrollFriction();
            int length = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 4;
            Object[] out = new Object[1];
            decodeString(true, offset, rotation, length, "", out);
            serviceName = out[0];
        }
        // The returned value is the live PowerManager.isInteractive() answer; a null context
        // throws here.
        boolean interactive = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
        // This update feeds the parity seen by the next call: from callCounter 24 it sets
        // callToggle to 49.
        int nextStep = callCounter + 25;
        callToggle = nextStep % 128;
        int parity = nextStep % 2;
        return interactive;
    }

    // Decodes an obfuscated string into out[0]: shifts each char, rotates and optionally reverses the result.
    private static void decodeString(boolean reverse, int offset, int rotation, int length, String encoded, Object[] out) {
        // Empty input returns an empty result before length is used, so no buffer is allocated.
        if ("".equals(encoded)) {
            out[0] = "";
            return;
        }
        try {
            Object source;
            // A null encoded leaves source null, so the cast below gives a null array and the
            // first read fails unless length is 0.
            if ((encoded != null ? 2 : 53) != 2) {
                source = encoded;
            } else {
                int step = decodeCounter + 25;
                decodeToggle = step % 128;
                int parity = step % 2;
                source = encoded.toCharArray();
            }
            char[] input = (char[]) source;
            DecoderState state = new DecoderState();
            // The output size comes from the length argument, not from encoded. encoded must hold
            // at least length chars, or the read below throws ArrayIndexOutOfBoundsException,
            // which the outer catch rethrows.
            char[] decoded = new char[length];
            state.index = 0;
            int step = decodeCounter + 123;
            decodeToggle = step % 128;
            int parity = step % 2;
            Throwable error;
            // The loop never increments state.index itself. Progress rests on the reflected method
            // that receives state twice after each character.
            decode: while (true) {
                int index = state.index;
                if (index >= length) {
                    // Same as rotation > 0; a zero or negative rotation leaves the order
                    // unchanged.
                    if ((rotation > 0 ? 92 : 6) != 6) {
                        state.rotation = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(decoded, 0, copy, 0, length);
                        int tail = state.rotation;
                        // Left rotation: the first rotation chars go to the tail and the rest move
                        // to the front, so ABCDE with rotation 2 becomes CDEAB. A rotation above
                        // length gives a negative index and throws.
                        System.arraycopy(copy, 0, decoded, length - tail, tail);
                        int head = state.rotation;
                        System.arraycopy(copy, head, decoded, 0, length - head);
                    }
                    // Reversal runs after rotation, so CDEAB becomes BAEDC.
                    if (reverse) {
                        char[] reversed = new char[length];
                        state.index = 0;
                        while (true) {
                            int position = state.index;
                            if (position >= length) {
                                break;
                            }
                            int innerStep = decodeToggle + 13;
                            decodeCounter = innerStep % 128;
                            // Both branches write the same mirrored character and call the same
                            // cached method; they differ only in the arguments handed to loadClass
                            // on a cache miss.
                            if ((innerStep % 2 != 0 ? 1 : 0) != 0) {
                                reversed[position] = decoded[length - position - 1];
                                try {
                                    Object[] args = {state, state};
                                    Map cache = ReflectionCache.cache;
                                    // The cache is shared by key, so the class and name lookup
                                    // below happens only on the first miss, and later calls reuse
                                    // the stored Method.
                                    Object method = cache.get(-1912469676);
                                    if (method == null) {
                                        Class helper = (Class) ReflectionCache.loadClass(1956
                                                - AndroidCharacter.getMirror('0'), (char) Color.argb(0, 0, 0, 0),
                                                (ViewConfiguration.getScrollDefaultDelay() >> 16) + 20);
                                        byte seed = (byte) 0;
                                        byte indexSeed = (byte) seed;
                                        Object[] name = new Object[1];
                                        decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                                        method = helper.getMethod((String) name[0], Object.class, Object.class);
                                        cache.put(-1912469676, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                } catch (Throwable e1) {
                                    error = e1;
                                    // The labelled break leaves both loops, so the failure reaches
                                    // the unwrap step below.
                                    break decode;
                                }
                            } else {
                                reversed[position] = decoded[length - position - 1];
                                try {
                                    Object[] args = {state, state};
                                    Map cache = ReflectionCache.cache;
                                    Object method = cache.get(-1912469676);
                                    if (method == null) {
                                        Class helper = (Class) ReflectionCache.loadClass((ViewConfiguration.getJumpTapTimeout()
                                                >> 16) + 1908, (char) (48 - AndroidCharacter.getMirror('0')),
                                                19 - TextUtils.indexOf("", '0', 0, 0));
                                        byte seed = (byte) 0;
                                        byte indexSeed = (byte) seed;
                                        Object[] name = new Object[1];
                                        decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                                        method = helper.getMethod((String) name[0], Object.class, Object.class);
                                        cache.put(-1912469676, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                } catch (Throwable e1) {
                                    error = e1;
                                    break decode;
                                }
                            }
                            int nextStep = decodeToggle + 89;
                            decodeCounter = nextStep % 128;
                            int nextParity = nextStep % 2;
                        }
                        decoded = reversed;
                    }
                    out[0] = new String(decoded);
                    return;
                }
                // offset is added to the input char and the sum is wrapped to 16 bits by the char
                // cast; for example, input 65 with offset 163 gives 228. state.currentChar keeps
                // the raw input char.
                char shifted = decoded[index] = (char) (offset + (state.currentChar = input[index]));
                int key = ScreenHelper.charKey;
                Map cache;
                char charValue;
                try {
                    Object[] args = new Object[2];
                    args[1] = key;
                    // The reflected transform receives the shifted value and charKey, and its
                    // Character result overwrites the shifted char in decoded.
                    args[0] = (int) shifted;
                    cache = ReflectionCache.cache;
                    Object method = cache.get(-858023218);
                    if (method == null) {
                        Class helper = (Class) ReflectionCache.loadClass(KeyEvent.getDeadChar(0, 0) + 2624,
                                (char) (31792 - (ViewConfiguration.getDoubleTapTimeout() >> 16)),
                                TextUtils.lastIndexOf("", '0', 0, 0) + 18);
                        Class[] types = new Class[2];
                        types[1] = types[0] = int.class;
                        method = helper.getMethod("", types);
                        cache.put(-858023218, method);
                    }
                    charValue = (Character) ((Method) method).invoke(null, args);
                } catch (Throwable e1) {
                    error = e1;
                    break;
                }
                decoded[index] = charValue;
                try {
                    Object[] args = {state, state};
                    Object method = cache.get(-1912469676);
                    if (method == null) {
                        Class helper = (Class) ReflectionCache.loadClass(1907
                                - ExpandableListView.getPackedPositionChild(0L),
                                (char) ExpandableListView.getPackedPositionGroup(0L),
                                19 - TextUtils.indexOf("", '0', 0));
                        byte seed = (byte) 0;
                        byte indexSeed = (byte) seed;
                        Object[] name = new Object[1];
                        decodeMethodName(seed, indexSeed, (byte) indexSeed, name);
                        method = helper.getMethod((String) name[0], Object.class, Object.class);
                        cache.put(-1912469676, method);
                    }
                    ((Method) method).invoke(null, args);
                    // On success the outer loop continues; only a caught failure falls through to
                    // the break.
                    continue;
                } catch (Throwable e1) {
                    error = e1;
                }
                break;
            }
            // Method.invoke wraps callee failures in InvocationTargetException, so the cause is
            // thrown when present, which surfaces the callee's own exception.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable undeclared) {
            // rethrow lets checked throwables leave a method that declares none.
            throw rethrow(undeclared);
        }
    }

    // Builds a reflective method name from the encoded byte table into out[0].
    private static void decodeMethodName(byte seed, byte indexSeed, byte lengthSeed, Object[] out) {
        // The length is 1 - 2*lengthSeed and the first byte is 66 + 2*seed. Each later byte adds
        // source[index] to the running value, reading the table upward from 3*indexSeed + 4.
        int index = indexSeed * 3 + 4;
        int length = 1 - lengthSeed * 2;
        int value = seed * 2 + 66;
        byte[] source = encodedBytes;
        byte[] result = new byte[length];
        int position;
        if (source == null) {
            value = index + length;
            index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            // When length is 1 the loop returns right after this store, so the table is never
            // read.
            result[position] = (byte) value;
            if (++position == length) {
                // String(byte[], int hibyte) with hibyte 0 maps each byte to a char from 0 to 255,
                // treating negative bytes as 128 to 255.
                out[0] = new String(result, 0);
                return;
            }
            value += source[index];
            index++;
        }
    }

    /**
     * Because this is public, a caller can reset the table and byteSeed at any time; the static
     * initializer calls it before the counters are set.
     */
    public static void initEncodedBytes() {
        encodedBytes = new byte[]{};
        byteSeed = 65;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
