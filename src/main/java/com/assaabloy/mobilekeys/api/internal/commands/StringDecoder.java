/*
 * Builds request path strings by joining caller values with fixed path segments through
 * String.format templates of "%s" slots, sometimes adding a trailing "/" part. The private decrypt
 * routine turns a slice of the shared character table into a string: it maps characters through
 * reflectively resolved static methods, then optionally rotates, reverses and subtracts a
 * constant. decodeLookupName derives the names of those reflective methods from keyBytes. The
 * counter pairs stateA/stateB (decrypt) and stateC/stateD (the public formatters) are shared by
 * every call, and the parity of their next values picks branches. The static initializer runs
 * initKeys and initBuffer so that keyBytes and charTable are set before any decoding reads them.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * All members are static, and callers reach the class through its public formatting methods.
 */
public final class StringDecoder {

    /**
     * Byte source that decodeLookupName subtracts from when a name is longer than one character;
     * initKeys leaves it as an empty array.
     */
    private static byte[] keyBytes;
    /**
     * Table that decrypt slices and transforms; initBuffer leaves it empty.
     */
    private static char[] charTable;
    private static int keySeed;

    /**
     * Counters stepped inside decrypt; for non-negative sums, % 128 keeps them in 0..127.
     */
    private static int stateA;
    private static int stateB;

    /**
     * Counters stepped by the public formatters, where the parity of the stepped value selects a
     * branch or a throw.
     */
    private static int stateC;
    private static int stateD;

    static {
        initKeys();

        stateA = 0;
        stateB = 1;

        stateC = 0;
        stateD = 1;

        initBuffer();

        // With stateC at 0, this makes stateD 51, so formatter calls start from an odd stateD.
        int a = stateC + 51;
        stateD = a % 128;
        int b = a % 2;
    }

    /**
     * Public, so a later call replaces the bytes decodeLookupName reads.
     */
    public static void initKeys() {
        keyBytes = new byte[]{};
        keySeed = 148;
    }

    public static void initBuffer() {
        charTable = new char[]{};
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown unchanged;
     * the RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    // Decodes a slice of the character table and stores the resulting string in outputHolder[0].
    private static void decrypt(boolean flag, int[] indices, String source, Object[] outputHolder) {
        // Empty indices store "" and return before any counter changes; each public formatter here
        // passes empty arrays, so they take this path.
        if (indices.length == 0) {
            outputHolder[0] = "";
            return;
        }
        try {
            byte[] maskBytes;
            int nextStateA = stateB + 119;
            stateA = nextStateA % 128;
            int nextParityA = nextStateA % 2;
            // maskBytes later picks, per output position, which of two transforms applies, and a
            // null source skips that pass entirely.
            if (source == null) {
                maskBytes = null;
            } else {
                maskBytes = source.getBytes("");
            }

            DecoderState decodeIndex = new DecoderState();

            // indices needs at least four entries: start offset into the table, slice length, the
            // value later subtracted from each char, and the rotation count.
            int startIndex = indices[0];
            int length = indices[1];
            int rotation = indices[2];
            int dataGroups = indices[3];

            char[] workingData = charTable;

            // Each table char is mapped through a static int-taking method found by reflection and
            // cached in ReflectionCache.methodCache under a fixed key, so the class and name
            // lookup happens only on a cache miss.
            if (workingData != null) {
                int n = workingData.length;
                char[] shifted = new char[n];
                int nextStateB = stateA + 89;
                stateB = nextStateB % 128;
                int nextParityB = nextStateB % 2;

                int idx = 0;
                while (idx < n) {
                    int stateB2 = stateB + 69;
                    stateA = stateB2 % 128;
                    // The parity of stateB + 69 picks the branch, but both branches use the same
                    // cache key and store into shifted[idx].
                    if ((stateB2 % 2 != 0 ? 1 : 0) != 1) {
                        char src = workingData[idx];
                        char decoded;
                        try {
                            Object[] args = {(int) src};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-960256294);
                            if (method == null) {
                                float scrollFriction = ViewConfiguration.getScrollFriction();
                                Class decoderClass = (Class) ReflectionCache.loadClass(2166
                                        - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                        (char) (ImageFormat.getBitsPerPixel(0) + 43231),
                                        -16777196 - Color.rgb(0, 0, 0));
                                byte nameSeed = 0;
                                byte nameOffset = nameSeed;
                                Object[] nameHolder = new Object[1];
                                // With all seeds 0, decodeLookupName yields a one-byte name built
                                // from 0 + 69 and reads nothing from keyBytes.
                                decodeLookupName(nameSeed, nameOffset, nameOffset, nameHolder);
                                method = decoderClass.getMethod((String) nameHolder[0], int.class);
                                cache.put(-960256294, method);
                            }
                            // The int argument is boxed, and the reflective result must be a
                            // Character or the cast fails.
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            // Reflection wraps the target's exception; its cause is thrown
                            // instead, and the outer catch passes it on unchanged.
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                        shifted[idx] = decoded;
                        idx++;
                    } else {
                        char src = workingData[idx];
                        char decoded;
                        try {
                            Object[] args = {(int) src};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-960256294);
                            if (method == null) {
                                int classId = 2164 - TextUtils.lastIndexOf("", '0', 0);
                                float scrollFriction = ViewConfiguration.getScrollFriction();
                                Class decoderClass = (Class) ReflectionCache.loadClass(classId,
                                        (char) (43231
                                        - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)),
                                        (ViewConfiguration.getEdgeSlop() >> 16) + 20);
                                byte nameSeed = 0;
                                byte nameOffset = nameSeed;
                                Object[] nameHolder = new Object[1];
                                decodeLookupName(nameSeed, nameOffset, nameOffset, nameHolder);
                                method = decoderClass.getMethod((String) nameHolder[0], int.class);
                                cache.put(-960256294, method);
                            }
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                        shifted[idx] = decoded;
                        idx %= 1;
                    }
                }
                workingData = shifted;
            }

            // Throws if startIndex plus length runs past the end of the working table.
            char[] segment = new char[length];
            System.arraycopy(workingData, startIndex, segment, 0, length);

            // Each position is transformed by one of two reflective two-int methods chosen by its
            // mask byte, and the previous output char (lastValue, starting at 0) is passed in as
            // well, so each result depends on the one before.
            if (maskBytes != null) {
                int stateB3 = stateB + 119;
                stateA = stateB3 % 128;
                int parityC = stateB3 % 2;
                char[] delta = new char[length];
                decodeIndex.position = 0;
                char lastValue = 0;
                while (decodeIndex.position < length) {
                    // maskBytes must be at least length long, or this index throws.
                    if (maskBytes[decodeIndex.position] == 1) {
                        char inc = segment[decodeIndex.position];
                        char decoded;
                        try {
                            Object[] args = {(int) inc, (int) lastValue};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(313208980);
                            if (method == null) {
                                int classId = 472 - (ViewConfiguration.getScrollBarSize() >> 8);
                                float minVolume = AudioTrack.getMinVolume();
                                Class decoderClass = (Class) ReflectionCache.loadClass(classId,
                                        (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                        52 - TextUtils.indexOf("", '0', 0));
                                method = decoderClass.getMethod("", int.class, int.class);
                                cache.put(313208980, method);
                            }
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                        delta[decodeIndex.position] = decoded;
                    } else {
                        char inc = segment[decodeIndex.position];
                        char decoded;
                        try {
                            Object[] args = {(int) inc, (int) lastValue};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-1102400338);
                            if (method == null) {
                                Class decoderClass = (Class) ReflectionCache.loadClass(View.resolveSizeAndState(0,
                                        0, 0) + 1154, (char) (Color.argb(0, 0, 0, 0) + 20922),
                                        View.resolveSize(0, 0) + 19);
                                // Seed 3 with offset 0 makes a one-byte name from 3 + 69 = 72.
                                byte nameSeed = 3;
                                byte nameOffset = (byte) (nameSeed - 3);
                                Object[] nameHolder = new Object[1];
                                decodeLookupName(nameSeed, nameOffset, nameOffset, nameHolder);
                                String methodName = (String) nameHolder[0];
                                method = decoderClass.getMethod(methodName, int.class, int.class);
                                cache.put(-1102400338, method);
                            }
                            decoded = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            throw cause != null ? cause : e;
                        }
                        delta[decodeIndex.position] = decoded;
                    }
                    // Carried into the next position's call as the chaining value.
                    lastValue = delta[decodeIndex.position];
                    // Advances the decode index through a reflective helper.
                    try {
                        // The loop body has no other increment of decodeIndex.position, so the
                        // loop ends only through this call.
                        Object[] args = {decodeIndex, decodeIndex};
                        Map cache = ReflectionCache.methodCache;
                        Object method = cache.get(-1065176232);
                        if (method == null) {
                            Class helperClass = (Class) ReflectionCache.loadClass(1956
                                    - AndroidCharacter.getMirror('0'),
                                    (char) (-1 - ExpandableListView.getPackedPositionChild(0L)),
                                    Color.rgb(0, 0, 0) + 16777236);
                            // Seed 1 with offset 0 makes a one-byte name from 1 + 69 = 70.
                            byte nameSeed = 1;
                            byte nameOffset = (byte) (nameSeed - 1);
                            Object[] nameHolder = new Object[1];
                            decodeLookupName(nameSeed, nameOffset, nameOffset, nameHolder);
                            method = helperClass.getMethod((String) nameHolder[0], Object.class, Object.class);
                            cache.put(-1065176232, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        throw cause != null ? cause : e;
                    }
                }
                segment = delta;
            }

            // Rotates left by dataGroups: length 5 with dataGroups 2 turns "abcde" into "cdeab"; a
            // dataGroups larger than length gives a negative tailSize and the copies throw.
            if (dataGroups > 0) {
                char[] rotated = new char[length];
                System.arraycopy(segment, 0, rotated, 0, length);
                int tailSize = length - dataGroups;
                System.arraycopy(rotated, 0, segment, tailSize, dataGroups);
                System.arraycopy(rotated, dataGroups, segment, 0, tailSize);
            }

            // When flag is set, the slice is reversed, so "abc" becomes "cba".
            if (flag) {
                char[] reversed = new char[length];
                int revIdx = 0;
                while (true) {
                    // decodeIndex.position mirrors revIdx on each pass, and the loop ends at
                    // length.
                    decodeIndex.position = revIdx;
                    revIdx = decodeIndex.position;
                    if (revIdx >= length) {
                        break;
                    }
                    reversed[revIdx] = segment[length - revIdx - 1];
                    revIdx++;
                }
                segment = reversed;
            }

            // Each char has indices[2] subtracted, so a char of value 100 with indices[2] of 3
            // becomes 97.
            if (rotation > 0) {
                int offset = 0;
                while (true) {
                    decodeIndex.position = offset;
                    int current = decodeIndex.position;
                    if (current >= length) {
                        break;
                    }
                    segment[current] = (char) (segment[current] - indices[2]);
                    offset++;
                }
            }

            outputHolder[0] = new String(segment);
        } catch (Throwable e) {
            // Any failure, including reflective ones, leaves through rethrow unchanged.
            throw rethrow(e);
        }
    }

    // Builds a reflective method name from the key bytes and stores it in outputHolder[0].
    private static void decodeLookupName(int seedA, short startB, short stepB, Object[] outputHolder) {
        // Name length is 2 * startB + 1 and table reading starts at 4 - 4 * stepB; the first byte
        // is seedA + 69, and each later byte subtracts the next table entry from the running
        // value, so startB 0 gives a single byte and never touches the table.
        int tableIdx = 4 - stepB * 4;
        int nameLength = startB * 2 + 1;
        int seed = seedA + 69;
        byte[] table = keyBytes;
        byte[] out = new byte[nameLength];
        int outIdx;
        // A null table takes this adjusted start, while the initialized empty array takes the
        // plain one.
        if (table == null) {
            seed = tableIdx + -seed;
            tableIdx++;
            outIdx = 0;
        } else {
            outIdx = 0;
        }
        while (true) {
            int next = outIdx + 1;
            out[outIdx] = (byte) seed;
            if (next == nameLength) {
                // The hibyte form of the String constructor maps each byte to a char whose high
                // byte is 0.
                outputHolder[0] = new String(out, 0);
                return;
            }
            seed += -table[tableIdx];
            tableIdx++;
            outIdx = next;
        }
    }

    /**
     * The parity of stateC + 103 picks the branch; with the initial stateC of 0 it is 103, odd, so
     * the else branch returns value followed by "tsm/v2/invitations". stateC itself is not changed
     * here.
     */
    public static String format(String value) {
        int next = stateC + 103;
        stateD = next % 128;
        String result;
        if ((next % 2 == 0 ? 1 : 0) != 0) {
            int[] defaultKey = new int[]{};
            Object[] info = new Object[1];
            decrypt(true, defaultKey, "", info);
            String fmt = "%s%s";
            Object[] values = new Object[3];
            values[0] = value;
            int[] valueKey = new int[]{};
            Object[] valueInfo = new Object[1];
            decrypt(true, valueKey, "", valueInfo);
            values[0] = "tsm/v2/invitations";
            result = String.format(fmt, values);
        } else {
            int[] defaultKey = new int[]{};
            Object[] info = new Object[1];
            decrypt(true, defaultKey, "", info);
            String fmt = "%s%s";
            int[] valueKey = new int[]{};
            Object[] values = new Object[2];
            values[0] = value;
            Object[] valueInfo = new Object[1];
            decrypt(false, valueKey, "", valueInfo);
            values[1] = "tsm/v2/invitations";
            result = String.format(fmt, values);
        }
        return result;
    }

    /**
     * Delegates to decodeArgs, which reads only the array and returns the formatted String.
     */
    public static String formatPair(String a, String b) {
        return (String) decodeArgs(new Object[]{a, b}, 667134428, -667134428, (int) System.currentTimeMillis());
    }

    public static Object decodeArgs(Object[] args, int unusedA, int unusedB, int unusedC) {
        String first = (String) args[0];
        String second = (String) args[1];
        // With the initial stateD of 51 the sum is 156, even, so parityD is 38 and the first
        // branch builds first + "tsm/v2/setup/acks" + suffix, using slot 2 for the suffix.
        int nextD = stateD + 105;
        stateC = nextD % 128;
        int parityD = nextD % 2 != 0 ? 51 : 38;
        int suffixSlot = 3;
        String fmt;
        Object[] values;
        if (parityD != 51) {
            int[] firstFmt = new int[]{};
            Object[] fmtArgs = new Object[1];
            decrypt(false, firstFmt, "", fmtArgs);
            fmt = "%s%s%s";
            values = new Object[3];
            values[0] = first;
            int[] secondFmt = new int[]{};
            Object[] secondArgs = new Object[1];
            decrypt(false, secondFmt, "", secondArgs);
            values[1] = "tsm/v2/setup/acks";
            suffixSlot = 2;
        } else {
            int[] firstFmt = new int[]{};
            Object[] fmtArgs = new Object[1];
            decrypt(false, firstFmt, "", fmtArgs);
            fmt = "%s%s%s";
            values = new Object[4];
            values[0] = first;
            int[] secondFmt = new int[]{};
            Object[] secondArgs = new Object[1];
            decrypt(false, secondFmt, "", secondArgs);
            values[0] = "tsm/v2/setup/acks";
        }
        String suffix;
        // A non-null second adds "/" + second, so "42" gives "/42"; a null second adds nothing,
        // not even the slash.
        if (second != null) {
            StringBuilder builder = new StringBuilder();
            int[] prefixFmt = new int[]{};
            Object[] prefixArgs = new Object[1];
            decrypt(true, prefixFmt, null, prefixArgs);
            suffix = builder.append("/").append(second).toString();
        } else {
            int nextC = stateC + 117;
            stateD = nextC % 128;
            int parityC = nextC % 2;
            suffix = "";
        }
        // suffixSlot is 2 in the first branch and stays 3 in the other, matching each branch's
        // array layout.
        values[suffixSlot] = suffix;
        String result = String.format(fmt, values);
        // Stepping the counters here changes which branch the next formatter call takes.
        int nextE = stateD + 27;
        stateC = nextE % 128;
        int parityE = nextE % 2;
        return result;
    }

    /**
     * Both branches yield a + "tsm/v2/unregister/" + b, since the fourth array entry is ignored by
     * the three-slot template. stateD is not changed here, so stateD + 85 and stateD + 73 share a
     * parity: an odd stateD returns normally and an even stateD reaches the throw.
     */
    public static String formatMixed(String a, String b) {
        int nextF = stateD + 85;
        stateC = nextF % 128;
        String result;
        if ((nextF % 2 != 0 ? 1 : 0) != 1) {
            int[] fmtArgs = new int[]{};
            Object[] args = new Object[1];
            decrypt(false, fmtArgs, "", args);
            String fmt = "%s%s%s";
            int[] value = new int[]{};
            Object[] formatValues = new Object[3];
            formatValues[0] = a;
            Object[] values = new Object[1];
            decrypt(false, value, "", values);
            formatValues[1] = "tsm/v2/unregister/";
            formatValues[2] = b;
            result = String.format(fmt, formatValues);
        } else {
            int[] fmtArgs = new int[]{};
            Object[] args = new Object[1];
            decrypt(true, fmtArgs, "", args);
            String fmt = "%s%s%s";
            Object[] formatValues = new Object[4];
            formatValues[0] = a;
            int[] value = new int[]{};
            Object[] values = new Object[1];
            decrypt(false, value, "", values);
            formatValues[1] = "tsm/v2/unregister/";
            formatValues[2] = b;
            result = String.format(fmt, formatValues);
        }
        int nextG = stateD + 73;
        stateC = nextG % 128;
        if ((nextG % 2 != 0 ? 83 : 37) != 37) {
            // throw null raises a NullPointerException, so the caller gets no result on this path.
            throw null;
        }
        return result;
    }

    /**
     * Returns a + "tsm/v2/endpoints/" + b, and a null argument appears as the text "null" in the
     * output.
     */
    public static String formatTagged(String a, String b) {
        int nextG = stateC + 65;
        stateD = nextG % 128;
        int parityG = nextG % 2;
        int[] fmtArgs = new int[]{};
        Object[] args = new Object[1];
        decrypt(true, fmtArgs, "", args);
        String fmt = "%s%s%s";
        int[] value = new int[]{};
        Object[] values = new Object[1];
        decrypt(false, value, "", values);
        Object[] formatValues = new Object[]{a, "tsm/v2/endpoints/", b};
        String result = String.format(fmt, formatValues);
        int nextH = stateD + 107;
        stateC = nextH % 128;
        int parityH = nextH % 2;
        return result;
    }

    /**
     * Returns a + "tsm/v2/acks/" + b, plus "/" + c when c is non-null.
     */
    public static String formatTriple(String a, String b, String c) {
        int nextI = stateD + 45;
        stateC = nextI % 128;
        int parityI = nextI % 2;
        int[] fmtArgs = new int[]{};
        Object[] args = new Object[1];
        decrypt(true, fmtArgs, null, args);
        String fmt = "%s%s%s%s";
        Object[] formatValues = new Object[4];
        formatValues[0] = a;
        int[] value = new int[]{};
        Object[] values = new Object[1];
        decrypt(false, value, "", values);
        formatValues[1] = "tsm/v2/acks/";
        formatValues[2] = b;
        String suffix;
        if (c != null) {
            StringBuilder builder = new StringBuilder();
            int[] prefixFmt = new int[]{};
            Object[] prefixArgs = new Object[1];
            decrypt(true, prefixFmt, null, prefixArgs);
            suffix = builder.append("/").append(c).toString();
        } else {
            suffix = "";
        }
        formatValues[3] = suffix;
        String result = String.format(fmt, formatValues);
        // stateC was just set from stateD + 45, and % 128 keeps parity, so nextJ is even exactly
        // when stateD was even on entry.
        int nextJ = stateC + 101;
        stateD = nextJ % 128;
        if ((nextJ % 2 == 0 ? 0 : 1) != 1) {
            // The division by zero throws ArithmeticException, so with an even stateD on entry the
            // method never returns.
            int trap = 44 / 0;
        }
        return result;
    }

    /**
     * Returns a + "tsm/v2/update/" + b; stateC is not changed here, so nextL is even, and the
     * method throws, exactly when stateC is odd on entry.
     */
    public static String formatWrapped(String a, String b) {
        int nextK = stateC + 85;
        stateD = nextK % 128;
        int parityK = nextK % 2;
        int[] fmtArgs = new int[]{};
        Object[] args = new Object[1];
        decrypt(false, fmtArgs, "", args);
        String fmt = "%s%s%s";
        int[] value = new int[]{};
        Object[] values = new Object[1];
        decrypt(false, value, "", values);
        Object[] formatValues = new Object[]{a, "tsm/v2/update/", b};
        String result = String.format(fmt, formatValues);
        int nextL = stateC + 89;
        stateD = nextL % 128;
        if (nextL % 2 == 0) {
            throw null;
        }
        return result;
    }
}
