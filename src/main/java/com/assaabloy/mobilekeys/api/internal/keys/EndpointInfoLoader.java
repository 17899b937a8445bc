/*
 * Reads endpoint information from a secure element. fetchEndpointInfo opens a session, first with
 * admin parameters and, if that raises SessionException, with an empty Seos selection and a
 * Genesis privacy keyset. buildEndpointInfo then runs two get-object commands, checks each result,
 * parses the stored session config, resolves the environment, and combines everything into an
 * EndpointInfoImpl. resolveEnvironment compares the environment code in that config with the
 * environment given to the constructor. Messages for checks and exceptions come from decodeText,
 * and buildLiteral builds method names for reflective lookups cached in ReflectionCache.methods.
 * The static counters and tables are shared by all instances and updated on calls without locking.
 */
package com.assaabloy.mobilekeys.api.internal.keys;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.EndpointInfoImpl;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.SessionConfig;
import com.assaabloy.mobilekeys.api.internal.commands.InternalEnvironment;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

public final class EndpointInfoLoader {
    /**
     * Byte source that buildLiteral subtracts from its running value; it is set to an empty array
     * by initStringTable.
     */
    private static byte[] stringTable = null;
    /**
     * Mixed into buildLiteral's arguments inside decodeText; initStringTable sets it to 147.
     */
    private static int stringTableKey;
    private static short[] shortTable;
    /**
     * stateA, stateB, cursorA and cursorB are stepping counters. Each update takes the value
     * modulo 128, so they stay in 0..127, and their parity picks branches in several methods.
     */
    private static int stateA;
    private static int stateB;
    private static int cursorA;
    private static int cursorB;
    /**
     * The three seeds are XORed with a long constant and truncated to int before they are used as
     * offsets or increments in decodeText.
     */
    private static int seedF;
    private static int seedC;
    private static int seedD;
    /**
     * decodeText stops at its first check while this table is empty, which is how the static block
     * leaves it.
     */
    private static byte[] byteTable;
    /**
     * Opens the Seos sessions that fetchEndpointInfo owns and closes.
     */
    private final SeosSessionManager sessionProvider;
    /**
     * Supplies the SDK version and is also passed whole into each EndpointInfoImpl.
     */
    private final PreferenceStore contextProvider;
    /**
     * Environment set at construction; it may be null, and resolveEnvironment treats null as
     * "nothing configured".
     */
    private final Environment environment;

    static {
        // stringTableKey is first set to 0 and then overwritten by initStringTable, so after class
        // init it holds 147.
        stringTableKey = 0;
        initStringTable();
        stateA = 0;
        stateB = 1;
        cursorA = 0;
        cursorB = 1;
        seedF = -1295876407;
        seedC = 1323303213;
        seedD = 1176043099;
        byteTable = new byte[]{};
    }

    /**
     * Stores the collaborators without checks; a null environment is allowed and changes
     * resolveEnvironment's path.
     */
    public EndpointInfoLoader(SeosSessionManager sessionProvider, PreferenceStore contextProvider, Environment environment) {
        this.sessionProvider = sessionProvider;
        this.contextProvider = contextProvider;
        this.environment = environment;
    }

    /**
     * The session opened here is closed on both the success and the failure path, and any
     * throwable from building is rethrown unchanged.
     */
    public final EndpointInfo fetchEndpointInfo() {
        int i = cursorA + 15;
        cursorB = i % 128;
        int branch = i % 2 == 0 ? 7 : 81;
        Session session = null;
        EndpointInfo endpointInfo;
        try {
            try {
                // Admin parameters are tried first; only a SessionException leads to the fallback
                // below, and other exceptions go straight to the outer handler.
                session = sessionProvider.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
                if (branch == 7) {
                    throw null;
                }
            } catch (SessionException e) {
                // The fallback selects an empty Seos instance with the Genesis privacy keyset; if
                // this call also fails, session is still null and nothing is closed.
                session = sessionProvider.establishSession(new SessionParameters.Builder()
                        .setSelection(Select.selectEmptySeos())
                        .setPrivacyKeyset(new GenesisPrivacyKeyset())
                        .build());
            }
            // Runs while the session is open; the session must not be closed before this returns.
            endpointInfo = buildEndpointInfo(session);
        } catch (Throwable e) {
            // session is null when neither establishSession call succeeded, so close is attempted
            // only for a session that was really opened.
            if (session != null) {
                session.close();
                int j = cursorB + 99;
                cursorA = j % 128;
                int k = j % 2;
            }
            // sneakyThrow rethrows the original throwable, checked or not, without wrapping it, so
            // callers see the session or command failure itself.
            throw sneakyThrow(e);
        }
        // The success path closes the session only after the EndpointInfo is built, because
        // building reads session.selectionResult().
        session.close();
        return endpointInfo;
    }

    /**
     * Needs an open session and runs two commands on it in order: endpoint parameters first, then
     * the session-config data object.
     */
    private EndpointInfo buildEndpointInfo(Session session) {
        int i = cursorB + 37;
        cursorA = i % 128;
        int parity = i % 2;
        // The response data of this command later becomes the EndpointParameters part of the
        // result.
        CommandResult commandResult = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        float complexToFloat = TypedValue.complexToFloat(0);
        Object[] decoded = new Object[1];
        // The message for the result check is produced into a one-element array and then interned;
        // its arguments mix constants with framework calls made on zero or empty inputs.
        decodeText((complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 64848032,
                -68 - (ViewConfiguration.getJumpTapTimeout() >> 16),
                (byte) Gravity.getAbsoluteGravity(0, 0),
                (short) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) - 44),
                -150535989 - (ViewConfiguration.getScrollBarSize() >> 8),
                decoded);
        ResultChecker.check(commandResult, ((String) decoded[0]).intern());

        // Reads the data object stored under SessionConfig.OBJECT_TAG, which holds the config and
        // its environment code.
        CommandResult configResult = session.execute(Commands.getSeosObject(SeosObjects.dataObject(SessionConfig.OBJECT_TAG)));
        decoded = new Object[1];
        decodeText(View.MeasureSpec.makeMeasureSpec(0, 0) + 64848032,
                -69 - ExpandableListView.getPackedPositionChild(0L),
                (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                (short) (-59 - TextUtils.getTrimmedLength("")),
                -150535972 - (ViewConfiguration.getWindowTouchSlop() >> 8),
                decoded);
        ResultChecker.check(configResult, ((String) decoded[0]).intern());
        SessionConfig sessionConfig;
        Environment tsmEnvironment;
        // If no config is stored, DEFAULT is used and the environment is left null, so the
        // mismatch checks in resolveEnvironment are skipped.
        if (configResult.hasResponseData()) {
            int j = cursorB + 15;
            cursorA = j % 128;
            int jParity = j % 2;
            sessionConfig = SessionConfig.parse(((DataObject) configResult.responseData()).seosData());
            //Validate tsm environment
            tsmEnvironment = resolveEnvironment(sessionConfig);
        } else {
            sessionConfig = SessionConfig.DEFAULT;
            tsmEnvironment = null;
        }

        // Construct EndpointInfoImpl
        if (commandResult.hasResponseData()) {
            // The SDK version is read from contextProvider here, and contextProvider itself is
            // also passed into the result.
            EndpointInfo endpointInfo = new EndpointInfoImpl(
                    sessionConfig,
                    tsmEnvironment,
                    (EndpointParameters) commandResult.responseData(),
                    session.selectionResult(),
                    contextProvider.getMobileSdkVersion(),
                    contextProvider
            );
            return endpointInfo;
        } else {
            float length = PointF.length(0.0F, 0.0F);
            decoded = new Object[1];
            decodeText(64848041 - (ViewConfiguration.getDoubleTapTimeout() >> 16),
                    -68 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                    (byte) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                    (short) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 76),
                    -150535957 - (ViewConfiguration.getTouchSlop() >> 8),
                    decoded);
            throw new SecureElementException(((String) decoded[0]).intern());
        }
    }

    /**
     * Checks the config's environment code against the constructor's environment and returns the
     * environment to report. For example, if both have code 2, the check passes and the result of
     * InternalEnvironment.fromCode(2) is returned instead of the constructor's object.
     */
    private Environment resolveEnvironment(SessionConfig sessionConfig) {
        int code = sessionConfig.environmentCode();
        Environment configured = environment;
        // A configured environment whose code differs from the stored code ends the build with
        // ApiException ENDPOINT_ERROR.
        if (configured != null && configured.code() != code) {
            float length = PointF.length(0.0F, 0.0F);
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            Object[] decoded = new Object[1];
            decodeText(64848034 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                    -69 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1),
                    (byte) (ViewConfiguration.getTapTimeout() >> 16),
                    (short) (TextUtils.getCapsMode("", 0, 0) - 51),
                    -150535918 - Color.alpha(0),
                    decoded);
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, ((String) decoded[0]).intern());
        }
        Environment resolved = environment;
        // Only when no environment was configured does the stored code itself get checked for
        // rejection.
        if (resolved == null) {
            int i = cursorA + 5;
            cursorB = i % 128;
            if (i % 2 != 0 ? code == 4 : code == 3) {
                int value = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 64848034;
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                Object[] decoded = new Object[1];
                decodeText(value,
                        (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) - 69,
                        (byte) ExpandableListView.getPackedPositionType(0L),
                        (short) (-111 - (ViewConfiguration.getLongPressTimeout() >> 16)),
                        -150535826 - View.resolveSizeAndState(0, 0, 0),
                        decoded);
                throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, ((String) decoded[0]).intern());
            }
        }
        // On the code-4 branch, resolved stays the constructor's environment, which may be null;
        // for any other code it is replaced by the InternalEnvironment for that code.
        if (code == 4) {
            int i = cursorB + 113;
            cursorA = i % 128;
            if (i % 2 != 0) {
                int trap = 62 / 0;
            }
        } else {
            resolved = InternalEnvironment.fromCode(sessionConfig.environmentCode());
        }
        return resolved;
    }

    /**
     * Public, so calling it again resets stringTable to an empty array and stringTableKey to 147.
     */
    public static void initStringTable() {
        stringTable = new byte[]{};
        stringTableKey = 147;
    }

    // Decodes an encoded string from the class tables and stores it in result[0].
    private static void decodeText(int value, int encodedLength, byte xorKey, short shift, int offset, Object[] result) {
        // With an empty byteTable, every caller receives an empty message and no reflection
        // happens.
        if (byteTable.length == 0) {
            result[0] = "";
            return;
        }
        try {
            DecoderState state = new DecoderState();
            StringBuilder text = new StringBuilder();
            int lengthSeed = seedC;
            Throwable failure;
            decoding:
            {
                int count;
                try {
                    // The count comes from a static two-int method found by reflection. It is
                    // looked up once through ReflectionCache.loadClass and buildLiteral, cached
                    // under its integer key, and reused by every later call and by the index
                    // lookup below.
                    Object[] args = new Object[2];
                    args[1] = lengthSeed;
                    args[0] = encodedLength;
                    Map cache = ReflectionCache.methods;
                    Object method = cache.get(-64891814);
                    if (method == null) {
                        int classId = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 2047;
                        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                        Class type = (Class) ReflectionCache.loadClass(classId,
                                (char) (64427 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1)),
                                (ViewConfiguration.getDoubleTapTimeout() >> 16) + 19);
                        byte zero = (byte) 0;
                        Object[] name = new Object[1];
                        buildLiteral(zero, zero, zero, name);
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        method = type.getMethod((String) name[0], parameterTypes);
                        cache.put(-64891814, method);
                    }
                    count = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    failure = e;
                    break decoding;
                }
                int fromTable;
                // A count of -1 means the real count must be read from the table, and fromTable
                // records that so the start position is shifted by one.
                if (count == -1) {
                    int step = stateA + 53;
                    int next = stateB = step % 128;
                    int stepParity = step % 2;
                    int nextStep = next + 117;
                    stateA = nextStep % 128;
                    int nextParity = nextStep % 2;
                    fromTable = 1;
                } else {
                    fromTable = 0;
                }
                // Each byte of byteTable is mapped through a reflected single-int static method
                // into a new array; byteTable itself is not modified.
                if (fromTable != 0) {
                    byte[] table = byteTable;
                    if (table != null) {
                        int step = stateB + 9;
                        stateA = step % 128;
                        int stepParity = step % 2;
                        int tableLength = table.length;
                        byte[] decodedTable = new byte[tableLength];
                        for (int k = 0; k < tableLength; k++) {
                            byte entry = table[k];
                            byte decodedByte;
                            try {
                                Object[] args = {(int) entry};
                                Map cache = ReflectionCache.methods;
                                Object method = cache.get(-1635358463);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.loadClass(1389 - KeyEvent.keyCodeFromString(""),
                                            (char) TextUtils.getTrimmedLength(""),
                                            (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 24);
                                    // With stringTableKey at 147, first is 147 & 5 = 1 and second
                                    // is 0, and these are the arguments that build this method's
                                    // name.
                                    byte first = (byte) (stringTableKey & 5);
                                    byte second = (byte) (first - 1);
                                    Object[] name = new Object[1];
                                    buildLiteral(first, second, (byte) second, name);
                                    method = type.getMethod((String) name[0], int.class);
                                    cache.put(-1635358463, method);
                                }
                                decodedByte = (Byte) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break decoding;
                            }
                            decodedTable[k] = decodedByte;
                        }
                        table = decodedTable;
                    }
                    // The table entry to use is located by passing offset and seedD through the
                    // same cached two-int method as the count lookup.
                    if (table != null) {
                        byte[] staticTable = byteTable;
                        int offsetSeed = seedD;
                        int index;
                        try {
                            Object[] args = new Object[2];
                            args[1] = offsetSeed;
                            args[0] = offset;
                            Map cache = ReflectionCache.methods;
                            Object method = cache.get(-64891814);
                            if (method == null) {
                                int classId = TextUtils.indexOf("", "", 0) + 2047;
                                char classKey = (char) (64427 - Color.argb(0, 0, 0, 0));
                                long uptimeMillis = SystemClock.uptimeMillis();
                                Class type = (Class) ReflectionCache.loadClass(classId, classKey,
                                        (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 18);
                                byte zero = (byte) 0;
                                Object[] name = new Object[1];
                                buildLiteral(zero, zero, zero, name);
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                method = type.getMethod((String) name[0], parameterTypes);
                                cache.put(-64891814, method);
                            }
                            index = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break decoding;
                        }
                        // The count is the XORed table byte plus the XORed seedC, truncated to a
                        // byte, so it can come out zero or negative.
                        count = (byte) ((byte) (int) (staticTable[index] ^ 0xfdcebb714ee0016eL)
                                + (int) (seedC ^ 0xfdcebb714ee0016eL));
                    } else {
                        count = (short) ((short) (int) (shortTable[offset + (int) (seedD ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (seedC ^ 0xfdcebb714ee0016eL));
                    }
                }
                // A count of zero or less produces no characters, and result[0] becomes an empty
                // string.
                if (count > 0) {
                    int step = stateA + 19;
                    stateB = step % 128;
                    int stepParity = step % 2;
                    // The start position depends on offset, count and seedD, plus one when the
                    // count came from the table; characters are then read backwards from it.
                    state.position = offset + count - 2 + (int) (seedD ^ 0xfdcebb714ee0016eL) + (fromTable != 0 ? 1 : 0);
                    int key = seedF;
                    Object appendTarget;
                    // A reflected four-argument static method fills state.current from state,
                    // value, seedF and the builder, and returns the object that the first
                    // character is appended to.
                    try {
                        Object[] args = new Object[4];
                        args[3] = text;
                        args[2] = key;
                        args[1] = value;
                        args[0] = state;
                        Map cache = ReflectionCache.methods;
                        Object method = cache.get(466111261);
                        if (method == null) {
                            Class type = (Class) ReflectionCache.loadClass(2535 - TextUtils.getOffsetAfter("", 0),
                                    (char) (TextUtils.indexOf("", '0') + 10580),
                                    19 - TextUtils.indexOf("", ""));
                            Class[] parameterTypes = new Class[4];
                            parameterTypes[0] = Object.class;
                            parameterTypes[2] = parameterTypes[1] = int.class;
                            parameterTypes[3] = Object.class;
                            method = type.getMethod("", parameterTypes);
                            cache.put(466111261, method);
                        }
                        appendTarget = ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break decoding;
                    }
                    ((StringBuilder) appendTarget).append(state.current);
                    // Each character after this is computed relative to previous, so previous must
                    // be updated before the loop starts.
                    state.previous = state.current;
                    byte[] table = byteTable;
                    if (table != null) {
                        int tableLength = table.length;
                        byte[] decodedTable = new byte[tableLength];
                        int k = 0;
                        while (k < tableLength) {
                            decodedTable[k] = (byte) (int) (table[k] ^ 0xfdcebb714ee0016eL);
                            k++;
                            int loopStep = stateB + 25;
                            stateA = loopStep % 128;
                            int loopParity = loopStep % 2;
                        }
                        table = decodedTable;
                    }
                    int useByteTable = table != null ? 1 : 0;
                    state.index = 1;
                    // state.index starts at 1, so the loop adds count - 1 characters to text,
                    // moving state.position down by one on each read.
                    while (state.index < count) {
                        if (useByteTable != 0) {
                            int loopStep = stateA + 67;
                            stateB = loopStep % 128;
                            int next;
                            if (loopStep % 2 != 0) {
                                // On odd parity, the entry is shifted by shift, XORed with xorKey,
                                // and added to the previous character.
                                byte entry = (byte) (int) (byteTable[state.position--] ^ 0xfdcebb714ee0016eL);
                                next = state.previous + ((byte) (entry + shift) ^ xorKey);
                            } else {
                                byte[] staticTable = byteTable;
                                int position = state.position;
                                state.position = position % 0;
                                byte entry = (byte) (int) (staticTable[position] & 0xfdcebb714ee0016eL);
                                next = state.previous / ((byte) (entry - shift) ^ xorKey);
                            }
                            state.current = (char) next;
                        } else {
                            // The short-table path uses the same rule on 16-bit entries: previous
                            // plus ((entry + shift) ^ xorKey).
                            short entry = (short) (int) (shortTable[state.position--] ^ 0xfdcebb714ee0016eL);
                            state.current = (char) (state.previous + ((short) (entry + shift) ^ xorKey));
                        }
                        text.append(state.current);
                        state.previous = state.current;
                        state.index++;
                    }
                }
                result[0] = text.toString();
                return;
            }
            // Method.invoke wraps an exception thrown by the target in InvocationTargetException,
            // so its cause is rethrown when present; otherwise the failure is rethrown as caught.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // Checked throwables leave decodeText unwrapped, even though it declares none.
            throw sneakyThrow(undeclared);
        }
    }

    // Builds a short string from the string table and stores it in result[0].
    private static void buildLiteral(byte base, int start, int size, Object[] result) {
        int index = start * 3 + 4;
        byte[] byteVal = stringTable;
        int literalLength = size * 4 + 1;
        int current = base * 2 + 118;
        byte[] literal = new byte[literalLength];
        int last = literalLength - 1;
        int k;
        if (byteVal == null) {
            current += -last;
            index++;
            k = 0;
        } else {
            k = 0;
        }
        while (true) {
            literal[k] = (byte) current;
            // The loop ends right after writing the last byte, so for a one-byte literal
            // stringTable is never indexed.
            if (k == last) {
                // This String constructor uses 0 as the high byte, so each byte becomes the char
                // with the same low eight bits.
                result[0] = new String(literal, 0);
                return;
            }
            k++;
            current += -byteVal[index];
            index++;
        }
    }

    /**
     * The cast to T is erased at runtime, so any throwable leaves the method unchecked; callers
     * write throw sneakyThrow(e) so the compiler sees the flow end, and the method never actually
     * returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
