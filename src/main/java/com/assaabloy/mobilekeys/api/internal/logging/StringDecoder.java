/*
 * Builds a five-entry table of interned strings, keyed 0 to 4, once at class load and hands it out
 * through getStrings. Each entry comes from decode, which first maps a character table through a
 * reflectively resolved static method. It then takes a shift from another such method and reads an
 * input sequence back to front to index into the mapped table. Reflective methods are looked up on
 * first use and cached in ReflectionCache.methodCache under fixed integer keys. Their names come
 * from buildName, which reads keyBytes, so initKey must run before decode does; the subclass's
 * static block ensures that.
 */
package com.assaabloy.mobilekeys.api.internal.logging;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class StringDecoder {
    /**
     * Together with cycleState, forms a counter kept modulo 128; the two values feed only each
     * other and the check at the end of the static block, never the strings returned.
     */
    private static int cycleCount = 1;
    @NotNull
    public static final StringDecoder INSTANCE;
    @NotNull
    private static final SparseArray<String> strings;
    private static int cycleState;

    public static void warmUp() {
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        // The results of these platform calls are discarded, so only their effects, if any, matter
        // here.
        warmUp();
        android.os.Process.getGidForName("");
        ViewConfiguration.getWindowTouchSlop();
        ViewConfiguration.getScrollFriction();
        INSTANCE = new StringDecoder();
        // The table and all its decoding helpers live in an anonymous SparseArray subclass. Its
        // instance initializer fills all five slots, so the table is complete as soon as this
        // constructor returns. Its static block runs initKey first, when the subclass is
        // initialized.
        strings = new SparseArray<String>(5) {
            private static int slot = 0;
            private static int slotNext = 1;
            private static byte[] keyBytes = null;
            private static boolean flagOne = true;
            private static int keyIndex = 0;
            private static boolean flagTwo = true;
            private static char[] chars = new char[]{};
            private static int seed = 2069600887;

            static {
                initKey();
            }

            {
                // Each entry is made the same way: an offset is derived from a platform call plus
                // a constant, decode writes its result into a one-element array, and the interned
                // result is appended under the next key. append fits here because the keys rise
                // strictly from 0 to 4.
                int description = 127 - TextUtils.indexOf("", "", 0, 0);
                Object[] tempRef1 = new Object[1];
                decode(null, null, description, "", tempRef1);
                String unique = ((String) tempRef1[0]).intern();
                append(0, unique);

                double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                // The signum of the returned degrees, -1, 0 or 1, is added, so this offset moves
                // by at most one from the constant.
                description = (quartSecDegrees > 0.0 ? 1 : quartSecDegrees == 0.0 ? 0 : -1) + 127;
                Object[] tempRef2 = new Object[1];
                decode(null, null, description, "", tempRef2);
                unique = ((String) tempRef2[0]).intern();
                append(1, unique);

                description = TextUtils.getCapsMode("", 0, 0) + 127;
                Object[] tempRef3 = new Object[1];
                decode(null, null, description, "", tempRef3);
                unique = ((String) tempRef3[0]).intern();
                append(2, unique);

                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                description = 128 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
                Object[] tempRef4 = new Object[1];
                decode(null, null, description, "", tempRef4);
                unique = ((String) tempRef4[0]).intern();
                append(3, unique);

                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                description = (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 128;
                Object[] tempRef5 = new Object[1];
                decode(null, null, description, "", tempRef5);
                unique = ((String) tempRef5[0]).intern();
                append(4, unique);
            }

            // Decodes one entry of the string table into returnData[0].
            private static void decode(int[] codes, String text, int offset, String latin1Text, Object[] returnData) {
                // With an empty character table there is nothing to map, so the result is an empty
                // string and no reflective lookup happens.
                if (chars.length == 0) {
                    returnData[0] = "";
                    return;
                }
                // slot and slotNext form a counter modulo 128 that each path advances, and an even
                // sum here throws a NullPointerException. From the initial slot of 0 the sum is
                // 51, which is odd, so the first call goes on; the map stage then sets slot to (51
                // + 121) % 128 = 44.
                int flow = slot + 51;
                slotNext = flow % 128;
                if (flow % 2 == 0) {
                    throw null;
                }
                // Only one of the three inputs is read, chosen by flagTwo and flagOne below:
                // latin1Text as ISO-8859-1 bytes, codes, or text as chars.
                byte[] data = latin1Text != null ? latin1Text.getBytes(StandardCharsets.ISO_8859_1) : null;
                char[] charData = text != null ? text.toCharArray() : null;

                // builder carries the position and length that the reflective step method works
                // on; that method receives builder as both of its arguments.
                DecoderState builder = new DecoderState();
                char[] reference = chars;
                Throwable failure;

                decoding: {
                    if (reference != null) {
                        int length = reference.length;
                        char[] arr = new char[length];

                        // Maps each character of the table through a static method that takes an
                        // int and returns a Character. The method is resolved once, taking its
                        // class from ReflectionCache.loadClass and its name from buildName, and is
                        // read from the cache after that.
                        for (int counter = 0; counter < length; counter++) {
                            char current = reference[counter];
                            char charValue;
                            try {
                                Object[] args = {(int) current};
                                Map methods = ReflectionCache.methodCache;
                                Object method = methods.get(1955049735);
                                if (method == null) {
                                    int classCode = 2185 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                                    char classKey = (char) (847 - TextUtils.getOffsetAfter("", 0));
                                    double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    Class owner = (Class) ReflectionCache.loadClass(classCode, classKey,
                                            20 - (quartSecDegrees > 0.0 ? 1 : quartSecDegrees == 0.0 ? 0 : -1));
                                    byte nameStart = (byte) 0;
                                    byte nameLength = nameStart;
                                    Object[] nameRef = new Object[1];
                                    buildName(nameStart, nameLength, nameLength, nameRef);
                                    method = owner.getMethod((String) nameRef[0], int.class);
                                    methods.put(1955049735, method);
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decoding;
                            }
                            arr[counter] = charValue;
                        }

                        int flowNext = slotNext + 121;
                        slot = flowNext % 128;
                        reference = arr;
                    }

                    // The shift subtracted from every output character comes from one more
                    // reflective static call on seed.
                    int seedValue = seed;
                    int shift;
                    try {
                        Object[] args = {seedValue};
                        Map methods = ReflectionCache.methodCache;
                        Object method = methods.get(-2058747952);
                        if (method == null) {
                            int classCode = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 939;
                            char classKey = (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                            float maxVolume = AudioTrack.getMaxVolume();
                            method = ((Class) ReflectionCache.loadClass(classCode, classKey,
                                    (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 16))
                                    .getMethod("", int.class);
                            methods.put(-2058747952, method);
                        }
                        shift = (Integer) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break decoding;
                    }

                    // flagTwo starts true, so this latin1Text branch is the one that returns
                    // unless flagTwo is changed.
                    if (flagTwo) {
                        char[] arr = new char[builder.length = data.length];
                        builder.index = 0;

                        while (true) {
                            // The loop never advances builder.index itself; it ends only once the
                            // reflective call on builder has moved index up to length.
                            int position = builder.index;
                            int remaining = builder.length;
                            if (position >= remaining) {
                                String result = new String(arr);
                                int flowNext = slot + 117;
                                slotNext = flowNext % 128;
                                returnData[0] = result;
                                return;
                            }
                            remaining--;
                            // Reads the input back to front: with a length of 3, positions 0, 1
                            // and 2 read input indices 2, 1 and 0. Each input value plus offset
                            // selects a mapped character, and the shift is subtracted from it.
                            arr[position] = (char) (reference[data[remaining - position] + offset] - shift);
                            try {
                                Object[] args = {builder, builder};
                                Map methods = ReflectionCache.methodCache;
                                Object method = methods.get(-397210164);
                                if (method == null) {
                                    double quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    int classCode = 1634 - (quartSecDegrees > 0.0 ? 1
                                            : quartSecDegrees == 0.0 ? 0 : -1);
                                    char classKey = (char) (1134 - KeyEvent.normalizeMetaState(0));
                                    float maxVolume = AudioTrack.getMaxVolume();
                                    Class owner = (Class) ReflectionCache.loadClass(classCode, classKey,
                                            (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                                    // initKey sets keyIndex to 89, so nameStart is 89 & 7 = 1 and
                                    // nameLength is 0, and buildName produces a one-byte name.
                                    byte nameStart = (byte) (keyIndex & 7);
                                    byte nameLength = (byte) (nameStart - 1);
                                    Object[] nameRef = new Object[1];
                                    buildName(nameStart, nameLength, nameLength, nameRef);
                                    method = owner.getMethod((String) nameRef[0], Object.class, Object.class);
                                    methods.put(-397210164, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decoding;
                            }
                        }
                    }

                    // Reached only when flagTwo is false, and taken when flagOne is also false.
                    // Unlike the other branches, this one subtracts offset and advances position
                    // locally instead of relying on the reflective call.
                    if (!flagOne) {
                        char[] arr = new char[builder.length = codes.length];
                        int position = 0;

                        while (true) {
                            builder.index = position;
                            position = builder.index;
                            int remaining = builder.length;
                            if (position >= remaining) {
                                break;
                            }
                            remaining--;
                            arr[position] = (char) (reference[codes[remaining - position] - offset] - shift);
                            position++;
                        }

                        returnData[0] = new String(arr);

                        return;
                    }

                    int flowNext = slotNext + 103;
                    slot = flowNext % 128;
                    // This fallback branch handles text with the same reverse walk, subtracting
                    // offset, and again relies on the reflective step to advance builder.index.
                    char[] data2 = new char[builder.length = charData.length];
                    builder.index = 0;

                    while (true) {
                        int position = builder.index;
                        int remaining = builder.length;
                        if (position >= remaining) {
                            returnData[0] = new String(data2);
                            return;
                        }
                        remaining--;
                        data2[position] = (char) (reference[charData[remaining - position] - offset] - shift);
                        try {
                            Object[] args = {builder, builder};
                            Map methods = ReflectionCache.methodCache;
                            Object method = methods.get(-397210164);
                            if (method == null) {
                                // Resolves the same step method as the first branch, using
                                // different platform-derived arguments; whichever branch runs
                                // first caches it under the shared key -397210164.
                                Class owner = (Class) ReflectionCache.loadClass(
                                        1633 - (byte) KeyEvent.getModifierMetaStateMask(),
                                        (char) (1134 - (ViewConfiguration.getScrollBarSize() >> 8)),
                                        18 - ImageFormat.getBitsPerPixel(0));
                                byte nameStart = (byte) (keyIndex & 7);
                                byte nameLength = (byte) (nameStart - 1);
                                Object[] nameRef = new Object[1];
                                buildName(nameStart, nameLength, nameLength, nameRef);
                                method = owner.getMethod((String) nameRef[0], Object.class, Object.class);
                                methods.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break;
                        }
                    }
                }

                // Reflective invoke wraps the callee's exception in an InvocationTargetException,
                // so its cause is rethrown when present; otherwise the throwable itself is
                // rethrown.
                Throwable cause = failure.getCause();
                if (cause != null) {
                    rethrow(cause);
                }
                rethrow(failure);
            }

            // Builds a reflective member name from the key bytes.
            private static void buildName(byte start, int position, short size, Object[] returnData) {
                // Each output byte is the current value, after which value drops by the next key
                // byte. start sets the first byte, size sets the length as size * 3 + 1, and
                // position sets where reading in keyBytes begins, at position * 3 + 4.
                int value = start * 5 + 98;
                int length = size * 3 + 1;
                byte[] key = keyBytes;
                int cursor = position * 3 + 4;
                byte[] out = new byte[length];
                int index = -1;
                int last = length - 1;
                // If keyBytes was never set, the first value is mirrored around the last index and
                // the cursor moves one place further.
                if (key == null) {
                    cursor++;
                    value = -value + last;
                    index = -1;
                }
                while (true) {
                    index++;
                    out[index] = (byte) value;
                    // With a size of 0 the length is 1, so the loop stops after the first byte and
                    // keyBytes is not read.
                    if (index == last) {
                        // new String(bytes, 0) uses a high byte of 0, so each byte b becomes the
                        // character b & 0xFF.
                        returnData[0] = new String(out, 0);
                        return;
                    }
                    byte next = key[cursor];
                    cursor++;
                    value = -next + value;
                }
            }

            // Must run before buildName reads keyBytes or keyIndex; the static block of this
            // subclass calls it when the subclass is initialized.
            public static void initKey() {
                keyBytes = new byte[]{};
                keyIndex = 89;
            }
        };
        // cycleCount is 1 here, so flow is 120 and cycleState becomes 120; because flow is even,
        // the NullPointerException branch is not taken.
        int flow = cycleCount + 119;
        cycleState = flow % 128;
        if (flow % 2 != 0) {
            throw null;
        }
    }

    /**
     * Private, so outside code cannot create instances besides INSTANCE.
     */
    private StringDecoder() {
    }

    @NotNull
    public static SparseArray<String> getStrings() {
        // Advances the counter pair before returning, but the counters do not affect the result.
        // Every call returns the same shared array, so all callers see, and can change, one set of
        // entries.
        int flow = cycleState + 47;
        cycleCount = flow % 128;
        int flowNext = cycleCount + 45;
        cycleState = flowNext % 128;
        return strings;
    }
}
