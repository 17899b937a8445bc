/*
 * Turns a setup command JSON string into the matching SetupCommand subclass. parseCommand first
 * calls parseCommandType, which reads the "commandType" field and maps it to a SetupCommandType
 * constant. The class registered for that constant in commandTypes then drives Gson
 * deserialization of the whole string. When no class is registered, decryptText builds the start
 * of the IllegalArgumentException message from the key fields and encodedBytes, which initKeys and
 * initConstants set during class initialization. The counter fields are static and shared by every
 * method.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

final class SetupCommandFactory {
    // branchToggle, branchState, loopState and loopToggle only drive opaque branch predicates
    private static int branchToggle;
    /**
     * Maps each supported command type to the DTO class Gson builds. The static initializer fills
     * it once with four entries, and a type without an entry makes parseCommand throw
     * IllegalArgumentException.
     */
    private static final Map<SetupCommandType, Class<? extends SetupCommand>> commandTypes;
    private static int branchState;
    private static byte[] encodedBytes;
    private static short[] encodedShorts;
    private static int keyC;
    /**
     * Passed by decryptText to the four-argument reflective helper that produces the first
     * character.
     */
    private static int keyA;
    /**
     * Second argument to the reflective count helper in decryptText, and also combined into the
     * count read from the source bytes.
     */
    private static int keyB;
    /**
     * Step table for buildString: each name byte after the first adds the next entry of this array
     * to the running value.
     */
    private static byte[] keyBytes;
    private static int keyLength;
    private static int loopState;
    private static int loopToggle;

    /**
     * The JSON is parsed twice, once by JsonParser to find the type and once by Gson into the
     * registered class. Malformed input or a missing commandType therefore fails inside
     * parseCommandType before Gson runs.
     */
    public static SetupCommand parseCommand(String commandJson)
    {
        // Starting from branchToggle 1, entryCounter is 114, which is even, so the block below is
        // skipped. Every later write of branchToggle adds an odd number to an even branchState,
        // which keeps this sum even.
        int entryCounter = branchToggle + 113;
        branchState = entryCounter % 128;
        if ((entryCounter % 2 != 0 ? 39 : 82) == 39) {
            SetupCommandType commandType = parseCommandType(commandJson);
            Class<? extends SetupCommand> commandClass = commandTypes.get(commandType);
            throw null;
        }
        SetupCommandType commandType = parseCommandType(commandJson);
        Class<? extends SetupCommand> commandClass = commandTypes.get(commandType);

        // A null class means the enum constant exists but has no registered DTO. That constant is
        // then appended to the exception message.
        if (commandClass != null) {
            // Gson fills the concrete class from the full JSON, commandType field included, and
            // the caller receives it typed as SetupCommand.
            SetupCommand command = new Gson().fromJson(commandJson, commandClass);
            int exitCounter = branchState + 65;
            branchToggle = exitCounter % 128;
            int exitParity = exitCounter % 2;
            return command;
        }
        StringBuilder message = new StringBuilder();
        // The five decryptText arguments are computed from platform calls with fixed inputs. The
        // decoded text becomes the message prefix.
        int seed = (ViewConfiguration.getMaximumFlingVelocity() >> 16) - 2145608490;
        int encodedLength = Color.red(0) - 30;
        byte xorKey = (byte) View.MeasureSpec.makeMeasureSpec(0, 0);
        short shift = (short) (Color.argb(0, 0, 0, 0) + 5);
        int encodedOffset = -2145795705 - TextUtils.lastIndexOf("", '0', 0, 0);
        Object[] result = new Object[1];
        decryptText(seed, encodedLength, xorKey, shift, encodedOffset, result);
        // intern returns the canonical copy of the decoded text, and commandType's string form is
        // appended after it.
        throw new IllegalArgumentException(message.append(((String) result[0]).intern()).append(commandType).toString());
    }

    /**
     * Sets the three integer keys that decryptText hands to its reflective helpers, plus the array
     * it decodes. The static initializer calls this after initKeys.
     */
    public static void initConstants()
    {
        keyA = 822305283;
        keyB = 1323303283;
        keyC = 822492950;
        encodedBytes = new byte[]{};
    }

    /**
     * Sets the table that buildString steps through. The static initializer calls this first,
     * before the counters and constants are set.
     */
    public static void initKeys()
    {
        keyBytes = new byte[]{};
        keyLength = 241;
    }

    /**
     * Runs once, before any static method of the class executes. Keys and counters are set before
     * the map is filled, so parseCommand always finds all static state in place.
     */
    static
    {
        initKeys();
        loopState = 0;
        loopToggle = 1;
        branchState = 0;
        branchToggle = 1;
        initConstants();
        TextUtils.indexOf("", '0');
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        TypedValue.complexToFraction(0, 0.0F, 0.0F);
        KeyEvent.getDeadChar(0, 0);
        AudioTrack.getMaxVolume();
        // EnumMap rejects null keys and iterates in enum declaration order. A constant not put
        // here maps to null.
        commandTypes = new EnumMap<SetupCommandType, Class<? extends SetupCommand>>(SetupCommandType.class);
        commandTypes.put(SetupCommandType.PERSONALIZE, Personalize.class);
        commandTypes.put(SetupCommandType.CDM, RunCdmSession.class);
        commandTypes.put(SetupCommandType.POLL, PollForMoreData.class);
        commandTypes.put(SetupCommandType.AKE, AkeCommand.class);
        int counter = branchToggle + 67;
        branchState = counter % 128;
        int parity = counter % 2;
    }

    /**
     * Returns the constant named by the commandType string. On a non-object top level,
     * getAsJsonObject throws IllegalStateException. A missing field makes get return null, so
     * getAsString throws NullPointerException. An unknown name makes valueOf throw
     * IllegalArgumentException. All of these reach parseCommand's caller.
     */
    private static SetupCommandType parseCommandType(String jsonString)
    {
        int entryCounter = branchState + 55;
        branchToggle = entryCounter % 128;
        int entryParity = entryCounter % 2;
        JsonObject record = JsonParser.parseString(jsonString).getAsJsonObject();
        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
        int seed = -2145608459 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1);
        int encodedLength = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 30;
        byte xorKey = (byte) TextUtils.getCapsMode("", 0, 0);
        short shift = (short) (-100 - android.os.Process.getGidForName(""));
        int encodedOffset = -2145795654 - View.combineMeasuredStates(0, 0);
        Object[] result = new Object[1];
        decryptText(seed, encodedLength, xorKey, shift, encodedOffset, result);
        // valueOf matches names exactly and is case-sensitive, so "poll" would not find POLL.
        SetupCommandType commandType = SetupCommandType.valueOf(record.get("commandType").getAsString());
        int exitCounter = branchState + 23;
        branchToggle = exitCounter % 128;
        int exitParity = exitCounter % 2;
        return commandType;
    }

    // Decodes an obfuscated string and stores it in result[0]
    private static void decryptText(int seed, int encodedLength, byte xorKey, short shift, int encodedOffset, Object[] result)
    {
        // With no source bytes there is nothing to decode, so result[0] is set to an empty string
        // and no reflective helper is loaded.
        if (encodedBytes.length == 0) {
            result[0] = "";
            return;
        }
        // Any failure, reflection errors included, is caught at the bottom and rethrown unchecked,
        // so callers see the underlying exception rather than a wrapper.
        try {
            DecoderState cursor = new DecoderState();
            StringBuilder builder = new StringBuilder();
            int lengthMask = keyB;
            Throwable failure;
            // Each inner catch stores the failure and breaks out of this block to the rethrow code
            // after it; normal completion returns from inside the block.
            decode: {
                int charCount;
                try {
                    Object[] args = new Object[2];
                    args[1] = lengthMask;
                    args[0] = encodedLength;
                    // Resolved Method objects are cached in the shared ReflectionCache map under
                    // fixed int keys. The class load and getMethod lookup therefore run only when
                    // the key is absent, and later calls invoke the cached method.
                    Map methodCache = ReflectionCache.methodCache;
                    Object method = methodCache.get(-64891814);
                    if (method == null) {
                        float pointLength = PointF.length(0.0F, 0.0F);
                        Class owner = (Class) ReflectionCache.loadClass(2047
                                - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1),
                                (char) (64427 - KeyEvent.getDeadChar(0, 0)), 18 - TextUtils.lastIndexOf("", '0'));
                        byte nameLength = (byte) 0;
                        byte nameIndex = (byte) (nameLength - 1);
                        Object[] name = new Object[1];
                        buildString(nameLength, nameIndex, (byte) -nameIndex, name);
                        String methodName = (String) name[0];
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        method = owner.getMethod(methodName, parameterTypes);
                        methodCache.put(-64891814, method);
                    }
                    // Method.invoke wraps an exception thrown by the helper in
                    // InvocationTargetException, and the rethrow code below unwraps it.
                    charCount = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break decode;
                }
                int adjust;
                // A count of -1 takes the alternative path only when loopToggle + 39 is even.
                // loopToggle starts at 1 and is never reassigned here, so the sum is 40 and adjust
                // becomes 1.
                if (charCount == -1) {
                    int loopCounter = loopToggle + 39;
                    loopState = loopCounter % 128;
                    if (loopCounter % 2 == 0) {
                        adjust = 1;
                    } else {
                        adjust = 0;
                    }
                } else {
                    adjust = 0;
                }
                if (adjust != 0) {
                    byte[] data = encodedBytes;
                    if (data != null) {
                        int toggle = loopToggle;
                        int firstCounter = toggle + 91;
                        loopState = firstCounter % 128;
                        int firstParity = firstCounter % 2;
                        int dataLength = data.length;
                        byte[] decoded = new byte[dataLength];
                        int secondCounter = toggle + 109;
                        loopState = secondCounter % 128;
                        int secondParity = secondCounter % 2;
                        // Each source byte passes through a reflective int-to-byte helper into a
                        // new array of the same length.
                        for (int index = 0; index < dataLength; index++) {
                            byte value = data[index];
                            byte byteValue;
                            try {
                                Object[] args = {(int) value};
                                Map methodCache = ReflectionCache.methodCache;
                                Object method = methodCache.get(-1635358463);
                                if (method == null) {
                                    int classKey = 1388 - TextUtils.lastIndexOf("", '0', 0);
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    Class owner = (Class) ReflectionCache.loadClass(classKey,
                                            (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                            24 - KeyEvent.normalizeMetaState(0));
                                    byte nameLength = (byte) 0;
                                    byte nameIndex = (byte) (nameLength - 1);
                                    Object[] name = new Object[1];
                                    buildString(nameLength, nameIndex, (byte) (nameIndex + 1), name);
                                    method = owner.getMethod((String) name[0], int.class);
                                    methodCache.put(-1635358463, method);
                                }
                                byteValue = (Byte) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                            decoded[index] = byteValue;
                        }
                        data = decoded;
                    }
                    if (data != null) {
                        byte[] source = encodedBytes;
                        int offsetKey = keyC;
                        int position;
                        try {
                            Object[] args = new Object[2];
                            args[1] = offsetKey;
                            args[0] = encodedOffset;
                            Map methodCache = ReflectionCache.methodCache;
                            // Uses the same cache key as the count lookup above, so whichever
                            // lookup runs first fills the entry for both.
                            Object method = methodCache.get(-64891814);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.loadClass(2047
                                        - KeyEvent.normalizeMetaState(0),
                                        (char) (View.MeasureSpec.makeMeasureSpec(0, 0) + 64427),
                                        67 - AndroidCharacter.getMirror('0'));
                                byte nameLength = (byte) 0;
                                byte nameIndex = (byte) (nameLength - 1);
                                Object[] name = new Object[1];
                                buildString(nameLength, nameIndex, (byte) -nameIndex, name);
                                String methodName = (String) name[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                method = owner.getMethod(methodName, parameterTypes);
                                methodCache.put(-64891814, method);
                            }
                            position = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                        // The count comes from the source byte at the position the helper
                        // returned, combined with keyB. Without data the count would come from
                        // encodedShorts instead.
                        charCount = (byte) ((byte) (int) (source[position] ^ 0xfdcebb714ee0016eL)
                                + (int) (keyB ^ 0xfdcebb714ee0016eL));
                    } else {
                        charCount = (short) ((short) (int) (encodedShorts[encodedOffset + (int) (keyC ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (keyB ^ 0xfdcebb714ee0016eL));
                    }
                }
                // A count of zero or less skips decoding, and result[0] becomes the empty
                // builder's string.
                if (charCount > 0) {
                    // The loop below reads from this position downward, one byte per character
                    // after the first. Adjust adds one when the alternative path ran.
                    cursor.position = encodedOffset + charCount - 2 + (int) (keyC ^ 0xfdcebb714ee0016eL) + (adjust != 0 ? 1 : 0);
                    int firstKey = keyA;
                    Object appended;
                    try {
                        Object[] args = new Object[4];
                        args[3] = builder;
                        args[2] = firstKey;
                        args[1] = seed;
                        args[0] = cursor;
                        Map methodCache = ReflectionCache.methodCache;
                        Object method = methodCache.get(466111261);
                        if (method == null) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            Class owner = (Class) ReflectionCache.loadClass((elapsedRealtime < 0L ? -1
                                    : elapsedRealtime == 0L ? 0 : 1) + 2534,
                                    (char) (TextUtils.getOffsetBefore("", 0) + 10579), 19 - KeyEvent.getDeadChar(0, 0));
                            Class[] parameterTypes = new Class[4];
                            parameterTypes[0] = Object.class;
                            parameterTypes[2] = parameterTypes[1] = int.class;
                            parameterTypes[3] = Object.class;
                            method = owner.getMethod("", parameterTypes);
                            methodCache.put(466111261, method);
                        }
                        // The helper receives the cursor, seed, keyA and builder. Its return value
                        // is used as the builder, and cursor.current as it stands after the call
                        // becomes the first character.
                        appended = ((Method) method).invoke(null, args);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break decode;
                    }
                    ((StringBuilder) appended).append(cursor.current);
                    cursor.previous = cursor.current;
                    byte[] data = encodedBytes;
                    if ((data != null ? 90 : 94) == 90) {
                        int dataLength = data.length;
                        byte[] decoded = new byte[dataLength];
                        for (int index = 0; (index < dataLength ? 43 : 42) != 42; index++) {
                            decoded[index] = (byte) (int) (data[index] ^ 0xfdcebb714ee0016eL);
                        }
                        data = decoded;
                    }
                    // A non-null encodedBytes selects the byte path in the loop; otherwise
                    // characters come from encodedShorts.
                    int useBytes = (data != null ? 1 : 0) != 0 ? 1 : 0;
                    cursor.index = 1;
                    // The index starts at 1 because the helper produced the first character, so
                    // charCount characters are built in all. For example, with previous 'A' (65),
                    // a read value of 3, shift 5 and xorKey 0, current is 65 + ((3 + 5) ^ 0) = 73,
                    // which is 'I'. The char cast wraps any sum past 65535.
                    while (cursor.index < charCount) {
                        if (useBytes != 0) {
                            byte value = (byte) (int) (encodedBytes[cursor.position--] ^ 0xfdcebb714ee0016eL);
                            cursor.current = (char) (cursor.previous + ((byte) (value + shift) ^ xorKey));
                        } else {
                            short value = (short) (int) (encodedShorts[cursor.position--] ^ 0xfdcebb714ee0016eL);
                            cursor.current = (char) (cursor.previous + ((short) (value + shift) ^ xorKey));
                        }
                        builder.append(cursor.current);
                        cursor.previous = cursor.current;
                        cursor.index++;
                    }
                }
                result[0] = builder.toString();
                return;
            }
            // Rethrows the wrapped exception's cause when there is one. A failure with no cause,
            // such as NoSuchMethodException from getMethod, is rethrown as is.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Builds a reflective method name from keyBytes and stores it in result[0]
    private static void buildString(byte length, short index, int base, Object[] result)
    {
        int position = index + 4;
        byte[] key = keyBytes;
        int size = length * 2 + 1;
        int value = 120 - base * 2;
        byte[] chars = new byte[size];
        int last = size - 1;
        int next;
        // With no table, the first byte is position + last instead of the value derived from base.
        if (key == null) {
            value = position + last;
            next = 0;
        } else {
            next = 0;
        }
        while (true) {
            position++;
            // The byte cast keeps only the low 8 bits of the running value.
            chars[next] = (byte) value;
            int following = next + 1;
            if (next == last) {
                result[0] = new String(chars, 0);
                return;
            }
            value += key[position];
            next = following;
        }
    }

    /**
     * Throws any Throwable without declaring it. T is inferred as RuntimeException at the call
     * site and the cast is erased, so checked exceptions pass through unwrapped. The
     * RuntimeException return type only lets callers write throw rethrow(...), because the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
