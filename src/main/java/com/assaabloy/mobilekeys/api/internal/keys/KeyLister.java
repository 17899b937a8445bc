/*
 * Lists the keys stored on a secure element by opening an admin session from the injected session
 * manager and running a list-ADF command over it. The command result is checked, and its response
 * map of Oid to Metadata becomes a list of MobileKey objects. getAllKeys and getKeys both go
 * through loadKeys, which closes the session on success and on failure. Static counters are
 * advanced on most calls, and their parity chooses between branches. Error messages come from
 * decodeChars, which maps characters through reflectively loaded methods that are cached in
 * ReflectionCache.
 */
package com.assaabloy.mobilekeys.api.internal.keys;

import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds a single session source; all other state is static and is shared by every instance and
 * thread without synchronization.
 */
public final class KeyLister {
    // counters driving the obfuscated control flow
    private static int stateD = 0;
    /**
     * stateA and stateD are reduced modulo 128 after each update, so they stay in 0..127. Each one
     * is recomputed from the other, and the parity of the sum picks branches.
     */
    private static int stateA = 1;
    /**
     * index10 and index11 are a second counter pair, used only inside decodeChars.
     */
    private static int index10 = 0;
    private static int index11 = 1;
    /**
     * Passed as the second int argument to the reflective character-mapping method in decodeChars.
     */
    private static int seed = 1656209843;
    /**
     * Read by decodeString as the table of byte deltas. initialize replaces null with an empty
     * array when the class loads.
     */
    private static byte[] encodedBytes = null;

    private static int version = 19;

    /**
     * Supplies a fresh admin session for each listing; loadKeys closes every session it opens.
     */
    private final SeosSessionManager sessionSource;

    public KeyLister(SeosSessionManager sessionSource) {
        this.sessionSource = sessionSource;
    }

    /**
     * Goes through dispatch exactly as loadKeys does, so it runs the same listing and error
     * mapping on a session the caller already owns and does not close it.
     */
    private static Map<Oid, Metadata> queryMetadata(Session session, boolean fastList) {
        return (Map) dispatch(new Object[]{session, fastList}, 1122244611, -1122244611,
                (int) System.currentTimeMillis());
    }

    /**
     * Ignores id, idCheck and nonce and forwards args unchanged. args must be {Session, Boolean},
     * or the casts in executeListAdf fail.
     */
    public static Object dispatch(Object[] args, int id, int idCheck, int nonce) {
        return executeListAdf(args);
    }

    /**
     * Runs the list command on the given session and returns its response map, translating
     * failures into API exceptions.
     */
    private static Object executeListAdf(Object[] args) {
        int zero = 0;
        Session session = (Session) args[0];
        boolean fastList = (Boolean) args[1];
        // With the initial stateA of 1, counter is 46, so stateD becomes 46.
        int counter = stateA + 45;
        stateD = counter % 128;
        int parity = counter % 2;
        Map map;
        try {
            CommandResult commandResult = session.execute(Commands.listAdf(true, fastList));
            // These three values are the decode parameters for the message that ResultChecker
            // reports if the result is not accepted.
            int offset = 165 - (ViewConfiguration.getWindowTouchSlop() >> 8);
            int rotation = 6 - (KeyEvent.getMaxKeyCode() >> 16);
            int length = 9 - ExpandableListView.getPackedPositionType(0L);
            Object[] decoded = new Object[1];
            decodeChars(false, offset, rotation, length, "", decoded);
            // Interning makes repeated decodes of the same message share one String instance.
            ResultChecker.check(commandResult, ((String) decoded[0]).intern());
            // The response data is used as a map keyed by Oid; its element types are not checked
            // here.
            map = (Map) commandResult.responseData();
        } catch (SeosException seosException) {
            // A SeosException becomes a SecureElementException with a decoded message and the
            // original kept as the cause.
            int offset = 152 - ExpandableListView.getPackedPositionChild(0L);
            int rotation = (ViewConfiguration.getPressedStateDuration() >> 16) + 16;
            int length = 18 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
            Object[] decoded = new Object[1];
            decodeChars(true, offset, rotation, length, "", decoded);
            String message = ((String) decoded[0]).intern();
            throw new SecureElementException(message, seosException);
        } catch (Exception exception) {
            // Any other Exception, including one raised by decodeChars or ResultChecker, becomes
            // an ApiException with UNKNOWN_ERROR. Errors pass through unwrapped.
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, exception);
        }
        // The map is returned only when stateD + 5 is odd. Continuing the example, stateD 46 gives
        // 51, which is odd, and stateA becomes 51.
        counter = stateD + 5;
        stateA = counter % 128;
        if ((counter % 2 != 0 ? 1 : zero) != 1) {
            throw null;
        }
        return map;
    }

    /**
     * fastList is true when stateD + 31 is odd, which selects 13. For example, stateD 0 gives 31,
     * so fastList is true; stateD 1 gives 32, which selects 48, so it is false.
     */
    public final List<MobileKey> getAllKeys() {
        int counter = stateD + 31;
        stateA = counter % 128;
        boolean fastList = (counter % 2 == 0 ? 48 : 13) != 48;
        return loadKeys(fastList);
    }

    /**
     * Always lists with fastList false. The counter updates only move the shared state along.
     */
    public final List<MobileKey> getKeys() {
        int counter = stateD + 97;
        stateA = counter % 128;
        int parity = counter % 2;
        List<MobileKey> list = loadKeys(false);
        counter = stateA + 67;
        stateD = counter % 128;
        parity = counter % 2;
        return list;
    }

    /**
     * Opens an admin session, lists and converts the keys, then closes the session. Both parity
     * branches run the same listing.
     */
    private List<MobileKey> loadKeys(boolean fastList) {
        List<MobileKey> list;
        Session session = null;
        int counter = stateA + 85;
        stateD = counter % 128;
        if (counter % 2 != 0) {
            try {
                session = this.sessionSource.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
                list = toMobileKeys((Map) dispatch(new Object[]{session, fastList}, 1122244611, -1122244611,
                        (int) System.currentTimeMillis()));
            } catch (Throwable throwable) {
                // The session is still null if establishSession itself threw, so there is nothing
                // to close. The original throwable is rethrown after cleanup.
                if (session != null) {
                    session.close();
                    int next = stateA + 123;
                    stateD = next % 128;
                }
                throw throwable;
            }
            // The session is closed only after toMobileKeys has copied every entry out of the
            // response map.
            session.close();
            int crash = 52 / 0;
            return list;
        }
        try {
            session = this.sessionSource.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
            list = toMobileKeys((Map) dispatch(new Object[]{session, fastList}, 1122244611, -1122244611,
                    (int) System.currentTimeMillis()));
        } catch (Throwable throwable) {
            if (session != null) {
                session.close();
                int next = stateA + 123;
                stateD = next % 128;
            }
            throw throwable;
        }
        session.close();
        return list;
    }

    /**
     * Creates one MobileKey per map entry, in the map's iteration order. An empty map yields an
     * empty list, and a null map throws NullPointerException at entrySet.
     */
    private static List<MobileKey> toMobileKeys(Map<Oid, Metadata> map) {
        List<MobileKey> linkedList = new LinkedList<>();
        Iterator<Map.Entry<Oid, Metadata>> iterator = map.entrySet().iterator();
        int counter = stateA + 101;
        stateD = counter % 128;
        int parity = counter % 2;
        while (iterator.hasNext()) {
            Map.Entry<Oid, Metadata> entry = iterator.next();
            linkedList.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return linkedList;
    }

    // Builds a string from encodedBytes; the result goes to out[0]
    private static void decodeString(byte lengthSeed, byte valueSeed, byte positionSeed, Object[] out) {
        int position = 4 - positionSeed * 2;
        int value = valueSeed * 3 + 66;
        byte[] source = encodedBytes;
        int length = 1 - lengthSeed * 3;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        if (source == null) {
            // When no table is loaded, the start value is recomputed from position and position is
            // advanced before the first byte is written.
            value = position + -value;
            position++;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            result[index] = (byte) value;
            if (index == last) {
                // The String(byte[], int hibyte) constructor turns each byte into a char whose
                // high byte is 0 and whose low byte is the unsigned byte.
                out[0] = new String(result, 0);
                return;
            }
            index++;
            value += -source[position];
            position++;
        }
    }

    // Decodes an encoded string through reflectively loaded helpers; the result goes to out[0]
    private static void decodeChars(boolean reverse, int offset, int rotation, int length, String encoded,
            Object[] out) {
        if (encoded.isEmpty()) {
            out[0] = "";
            return;
        }
        try {
            int counter = index11 + 45;
            int next = counter % 128;
            index10 = next;
            int parity = counter % 2;
            Object source;
            // encoded is already known to be non-null from the isEmpty call above, so this branch
            // always converts it to a char array.
            if ((encoded != null ? 0 : 1) != 1) {
                next += 17;
                index11 = next % 128;
                parity = next % 2;
                source = encoded.toCharArray();
            } else {
                source = encoded;
            }
            char[] chars = (char[]) source;
            DecoderState charState = new DecoderState();
            char[] result = new char[length];
            charState.index = 0;
            Throwable failure;
            decode:
            while (true) {
                int position = charState.index;
                // The loop ends only when charState.index reaches length. The code here never
                // increments the index, so the reflective state method must advance it.
                if (position >= length) {
                    // Rotates left by rotation. For example, with length 5 and shift 2, "abcde"
                    // becomes "cdeab". A rotation larger than length makes arraycopy throw.
                    if (rotation > 0) {
                        charState.offset = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        int shift = charState.offset;
                        System.arraycopy(copy, 0, result, length - shift, shift);
                        shift = charState.offset;
                        System.arraycopy(copy, shift, result, 0, length - shift);
                    }
                    if ((reverse ? 11 : 4) == 11) {
                        char[] reversed = new char[length];
                        charState.index = 0;
                        while (true) {
                            int target = charState.index;
                            if ((target < length ? 0 : 1) != 0) {
                                result = reversed;
                                break;
                            }
                            int step = index11 + 113;
                            index10 = step % 128;
                            if (step % 2 != 0) {
                                reversed[target] = result[(length >>> target) * 1];
                                try {
                                    Object[] invokeArgs = {charState, charState};
                                    // The state-advancing method is resolved once and cached under
                                    // a fixed key, so later characters skip the class loading and
                                    // the name decoding.
                                    Map cache = ReflectionCache.methodCache;
                                    Object method = cache.get(-1912469676);
                                    if (method == null) {
                                        long packed = ExpandableListView.getPackedPositionForChild(0, 0);
                                        Class type = (Class) ReflectionCache.loadClass(1907
                                                - (packed < 0L ? -1 : packed == 0L ? 0 : 1),
                                                (char) TextUtils.getOffsetBefore("", 0),
                                                View.resolveSizeAndState(0, 0, 0) + 20);
                                        byte zeroSeed = (byte) 0;
                                        Object[] name = new Object[1];
                                        decodeString(zeroSeed, zeroSeed, zeroSeed, name);
                                        method = type.getMethod((String) name[0], Object.class, Object.class);
                                        cache.put(-1912469676, method);
                                    }
                                    ((Method) method).invoke(null, invokeArgs);
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break decode;
                                }
                            } else {
                                // Mirrors the index; with length 5, target 0 takes result[4] and
                                // target 4 takes result[0].
                                reversed[target] = result[length - target - 1];
                                try {
                                    Object[] invokeArgs = {charState, charState};
                                    Map cache = ReflectionCache.methodCache;
                                    Object method = cache.get(-1912469676);
                                    if (method == null) {
                                        Class type = (Class) ReflectionCache.loadClass(
                                                TextUtils.getOffsetBefore("", 0) + 1908,
                                                (char) TextUtils.getOffsetAfter("", 0),
                                                20 - TextUtils.getOffsetAfter("", 0));
                                        byte zeroSeed = (byte) 0;
                                        Object[] name = new Object[1];
                                        decodeString(zeroSeed, zeroSeed, zeroSeed, name);
                                        method = type.getMethod((String) name[0], Object.class, Object.class);
                                        cache.put(-1912469676, method);
                                    }
                                    ((Method) method).invoke(null, invokeArgs);
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break decode;
                                }
                            }
                        }
                    }
                    out[0] = new String(result);
                    return;
                }
                // The shifted character is also stored in charState.value, which the state method
                // receives through charState.
                char current = result[position] = (char) (offset + (charState.value = chars[position]));
                int key = KeyLister.seed;
                Map cache;
                char charValue;
                try {
                    Object[] invokeArgs = new Object[2];
                    // The mapping method is called statically as (current, seed) and must return a
                    // Character. Unboxing a null return would throw and end the decode.
                    invokeArgs[1] = key;
                    invokeArgs[0] = (int) current;
                    cache = ReflectionCache.methodCache;
                    Object method = cache.get(-858023218);
                    if (method == null) {
                        long uptime = SystemClock.elapsedRealtimeNanos();
                        int classId = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 2623;
                        char classKey = (char) (31791 - TextUtils.lastIndexOf("", '0', 0, 0));
                        long packed = ExpandableListView.getPackedPositionForGroup(0);
                        Class type = (Class) ReflectionCache.loadClass(classId, classKey,
                                (packed < 0L ? -1 : packed == 0L ? 0 : 1) + 17);
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        method = type.getMethod("", parameterTypes);
                        cache.put(-858023218, method);
                    }
                    charValue = (Character) ((Method) method).invoke(null, invokeArgs);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                result[position] = charValue;
                try {
                    Object[] invokeArgs = {charState, charState};
                    Object method = cache.get(-1912469676);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass(AndroidCharacter.getMirror('0') + 1860,
                                (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 1),
                                (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 20);
                        byte zeroSeed = (byte) 0;
                        Object[] name = new Object[1];
                        decodeString(zeroSeed, zeroSeed, zeroSeed, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        cache.put(-1912469676, method);
                    }
                    ((Method) method).invoke(null, invokeArgs);
                    // After the state advances, the loop moves on to the next position.
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Method.invoke wraps exceptions thrown by the target in InvocationTargetException.
            // The cause is unwrapped so the caller sees the underlying throwable.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // Rethrows checked throwables unchanged even though this method declares none.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Loads an empty delta table and sets version. The static initializer calls this method, so
     * encodedBytes is non-null before the first decodeString call.
     */
    public static void initialize() {
        encodedBytes = new byte[]{};
        version = 19;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs once when the class is loaded, before any static method can read encodedBytes.
        initialize();
    }
}
