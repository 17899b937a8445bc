package com.assaabloy.mobilekeys.api.ble.config;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decodes string constants from character tables, resolving helper methods reflectively.
 */
public final class StringDecoder {
    private static byte[] keyBytes = null;
    private static int keySize = 0;
    private static int decodeSeed;
    private static int decodeState;
    private static int addressState;
    private static int addressSeed;
    private static boolean useCharInput;
    private static boolean useByteInput;
    private static char[] alphabet;
    private static int alphabetShift;

    static {
        initKeyData();
        decodeSeed = 0;
        decodeState = 1;
        addressState = 0;
        addressSeed = 1;
        useCharInput = true;
        useByteInput = true;
        alphabet = new char[]{};
        alphabetShift = 2069601181;
    }

    /**
     * Returns the device address, or a decoded fallback string when there is none.
     */
    @NotNull
    public static final String getDeviceAddress(@Nullable Device device) {
        int next = addressSeed + 29;
        int state = next % 128;
        addressState = state;
        int parity = next % 2;
        String address;
        if ((device != null ? 1 : 0) != 0) {
            state += 33;
            addressSeed = state % 128;
            int stateParity = state % 2;
            address = device.address();
        } else {
            address = null;
        }
        if ((address == null ? 0 : 40) != 40) {
            int fallbackState = addressState + 29;
            addressSeed = fallbackState % 128;
            Object decoded;
            if (fallbackState % 2 == 0) {
                int offset = 30 >>> TextUtils.indexOf("", "", 0);
                Object[] result = new Object[1];
                decodeString(null, null, offset, "", result);
                decoded = result[0];
            } else {
                int offset = TextUtils.indexOf("", "", 0) + 127;
                Object[] result = new Object[1];
                decodeString(null, null, offset, "", result);
                decoded = result[0];
            }
            address = ((String) decoded).intern();
        }
        return address;
    }

    private static void decodeString(int[] codes, String text, int offset, String encoded, Object[] result) {
        if (alphabet.length == 0) {
            result[0] = "";
            return;
        }
        try {
            Object encodedBytes = encoded;
            int next = decodeSeed + 31;
            decodeState = next % 128;
            if ((next % 2 == 0 ? 97 : 58) != 58) {
                int zero = 3 / 0;
                if ((encoded != null ? 1 : 0) != 0) {
                    encodedBytes = encoded.getBytes("ISO-8859-1");
                }
            } else if (encoded != null) {
                encodedBytes = encoded.getBytes("ISO-8859-1");
            }
            byte[] bytes = (byte[]) encodedBytes;
            Object textChars;
            if ((text != null ? 0 : 1) != 0) {
                textChars = text;
            } else {
                int textState = decodeSeed + 93;
                decodeState = textState % 128;
                int textParity = textState % 2;
                textChars = text.toCharArray();
            }
            char[] chars = (char[]) textChars;
            DecoderState writer = new DecoderState();
            char[] table = StringDecoder.alphabet;
            Throwable failure;
            decode: {
                if ((table != null ? 0 : 1) == 0) {
                    int length = table.length;
                    char[] mapped = new char[length];
                    for (int index = 0; index < length; index++) {
                        char current = table[index];
                        char charValue;
                        try {
                            Object[] args = {(int) current};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(1955049735);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.resolveClass(KeyEvent.keyCodeFromString("")
                                        + 2185, (char) (847 - (ViewConfiguration.getFadingEdgeLength() >> 16)),
                                        (ViewConfiguration.getFadingEdgeLength() >> 16) + 20);
                                byte first = (byte) (keyBytes[1] - 1);
                                byte second = (byte) first;
                                Object[] name = new Object[1];
                                decodeKey(first, second, (byte) second, name);
                                method = type.getMethod((String) name[0], int.class);
                                cache.put(1955049735, method);
                            }
                            charValue = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable t) {
                            failure = t;
                            break decode;
                        }
                        mapped[index] = charValue;
                    }
                    table = mapped;
                }
                int shift = StringDecoder.alphabetShift;
                int intValue;
                try {
                    Object[] args = {shift};
                    Map cache = ReflectionCache.methodCache;
                    Object method = cache.get(-2058747952);
                    if (method == null) {
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        method = ((Class) ReflectionCache.resolveClass(940
                                - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1),
                                (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                                16 - TextUtils.lastIndexOf("", '0'))).getMethod("", int.class);
                        cache.put(-2058747952, method);
                    }
                    intValue = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable t) {
                    failure = t;
                    break decode;
                }
                if (StringDecoder.useByteInput) {
                    int seed = decodeSeed;
                    int state = seed + 37;
                    decodeState = state % 128;
                    char[] output;
                    if ((state % 2 == 0 ? 29 : 43) != 29) {
                        output = new char[writer.length = bytes.length];
                    } else {
                        output = new char[writer.length = bytes.length];
                    }
                    writer.position = 0;
                    seed += 63;
                    decodeState = seed % 128;
                    int seedParity = seed % 2;
                    while (true) {
                        int position = writer.position;
                        int length = writer.length;
                        if ((position < length ? 57 : 85) != 57) {
                            result[0] = new String(output);
                            return;
                        }
                        length--;
                        output[position] = (char) (table[bytes[length - position] + offset] - intValue);
                        try {
                            Object[] args = {writer, writer};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                                Class type = (Class) ReflectionCache.resolveClass(1634
                                        - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                                        (char) (1135
                                        - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)),
                                        TextUtils.getCapsMode("", 0, 0) + 19);
                                byte first = (byte) keyBytes[1];
                                byte second = (byte) (first - 1);
                                Object[] name = new Object[1];
                                decodeKey(first, second, (byte) second, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable t) {
                            failure = t;
                            break decode;
                        }
                    }
                }
                if (useCharInput) {
                    char[] output = new char[writer.length = chars.length];
                    writer.position = 0;
                    while (true) {
                        int position = writer.position;
                        int length = writer.length;
                        if (position >= length) {
                            result[0] = new String(output);
                            return;
                        }
                        length--;
                        output[position] = (char) (table[chars[length - position] - offset] - intValue);
                        try {
                            Object[] args = {writer, writer};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                int classId = 1634 - View.MeasureSpec.getMode(0);
                                long uptimeMillis = SystemClock.uptimeMillis();
                                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                Class type = (Class) ReflectionCache.resolveClass(classId,
                                        (char) (1135 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)),
                                        18 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1));
                                byte first = (byte) keyBytes[1];
                                byte second = (byte) (first - 1);
                                Object[] name = new Object[1];
                                decodeKey(first, second, (byte) second, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable t) {
                            failure = t;
                            break decode;
                        }
                    }
                }
                int position = 0;
                char[] output = new char[writer.length = codes.length];
                while (true) {
                    writer.position = position;
                    position = writer.position;
                    int length = writer.length;
                    if (position >= length) {
                        break;
                    }
                    length--;
                    output[position] = (char) (table[codes[length - position] - offset] - intValue);
                    position++;
                }
                result[0] = new String(output);
                return;
            }
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static void decodeKey(byte base, byte count, int start, Object[] result) {
        byte[] key = keyBytes;
        int value = base * 5 + 98;
        int size = 1 - count * 4;
        int keyIndex = 3 - start * 4;
        byte[] output = new byte[size];
        int last = size - 1;
        int index;
        if (key == null) {
            value += -keyIndex;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            output[index] = (byte) value;
            if (index == last) {
                result[0] = new String(output, 0);
                return;
            }
            keyIndex++;
            byte delta = key[keyIndex];
            index++;
            value += -delta;
        }
    }

    public static void initKeyData() {
        keyBytes = new byte[]{};
        keySize = 159;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
