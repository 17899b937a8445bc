/*
 * Reads one-time-password data for a single mobile key from a Seos credential. Each public read
 * opens a session that selects the key's application by its OID with privacy disabled for key 0,
 * runs one get-object command, checks the result, and closes the session on both the success and
 * the exception path. Message strings for the result check and for thrown SecureElementExceptions
 * are built at runtime by decodeWords. decodeWords runs a 16-round Feistel-style block decode over
 * pairs of ints, keyed from dataWords, and hands some steps to methods it looks up reflectively
 * and caches in ReflectionCache.methods. The static counters are shared by every instance and are
 * updated modulo 128 as the code runs.
 */
package com.assaabloy.mobilekeys.api.internal.keys;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher;

import java.lang.reflect.Method;
import java.util.Map;

public final class OtpReader {
    /**
     * cursorA and cursorB are each set from the other plus a constant, modulo 128, so both stay in
     * 0..127. In decodeWords, the parity of cursorB + 103 picks which round branch runs.
     */
    private static int cursorA;
    private static int cursorB;
    private static int offset;
    private static int cursor;
    private static int[] dataWords;
    static {
        // lookupBytes and lookupOffset are declared further down without initializers, so the
        // values assigned here survive class initialization. Giving those declarations
        // initializers would overwrite them after this call.
        OtpReader.initLookupTables();
        cursorA = 0;
        cursorB = 1;
        offset = 0;
        cursor = 1;
        // decodeWords reads these words as its key source. For any non-empty input it reads
        // decryptKey[16] and decryptKey[17], so this array then needs at least 18 entries.
        dataWords = new int[]{};
    }

    private static byte[] lookupBytes;
    private static int lookupOffset;

    public static void initLookupTables() {
        OtpReader.lookupBytes = new byte[]{};
        OtpReader.lookupOffset = 147;
    }

    /**
     * A fresh session is opened through this manager for every read, and each session is closed
     * before the read returns or throws.
     */
    private final SeosSessionManager sessionOpener;

    /**
     * Supplies the OID used to select the application, and its string form is appended to the
     * exception messages.
     */
    private final MobileKey mobileKey;

    public OtpReader(SeosSessionManager sessionOpener, MobileKey mobileKey) {
        super();
        this.sessionOpener = sessionOpener;
        this.mobileKey = mobileKey;
    }

    /**
     * Returns nothing; the decoded string is written into result[0], which callers pass as a
     * one-element array and cast to String.
     */
    private static void decodeWords(int[] encodedData, int length, Object[] result) {
        // Empty input returns "" at once, without touching the shared counters, the cipher state
        // or any reflective lookup.
        if (encodedData.length == 0) {
            result[0] = "";
            return;
        }
        // Decrypts pairs of encoded 32-bit words into four characters each and
        // stores the first `length` characters as a string in result[0].
        try {
            // Holds the two 32-bit halves and the block index, and is passed by reference to the
            // reflective round and advance methods, which read and update it.
            BlockCipher state = new BlockCipher();

            // The four characters of the block currently being decoded
            char[] decodedWords = new char[4];

            // Array that holds the string to return
            char[] deobfuscated_str_high = new char[encodedData.length * 2];

            // Each key word is passed through a reflective int-to-int method; any failure there
            // stores the throwable and leaves keySetup for the rethrow at the end.
            int[] words = dataWords;
            Throwable failure;
            keySetup: {
                if (words != null) {
                    int step = cursorA + 123;
                    cursorB = step % 128;
                    int count = words.length;
                    int[] transformed = new int[count];
                    for (int index = 0; index < count; index++) {
                        int next = cursorB + 91;
                        cursorA = next % 128;
                        int word = words[index];
                        int value;
                        try {
                            Object[] args = {word};
                            Map cache = ReflectionCache.methods;
                            // Lookups are cached in the shared map under a fixed int key, so the
                            // class is loaded only on the first use; both key loops use the same
                            // key.
                            Object method = cache.get(463610232);
                            if (method == null) {
                                method = ((Class) ReflectionCache.loadClass(922
                                        - TextUtils.getOffsetAfter("", 0), (char) TextUtils.getOffsetBefore("", 0),
                                        17 - View.resolveSizeAndState(0, 0, 0))).getMethod("", int.class);
                                cache.put(463610232, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable error) {
                            failure = error;
                            break keySetup;
                        }
                        transformed[index] = value;
                    }
                    words = transformed;
                }
                // words and keyWords both come from dataWords through the same transform, so their
                // lengths match and the arraycopy below copies the whole key.
                int keyLength = words.length;
                int[] decryptKey = new int[keyLength];
                int[] keyWords = dataWords;
                if (keyWords != null) {
                    int step = cursorB + 81;
                    cursorA = step % 128;
                    int count = keyWords.length;
                    int[] transformedKey = new int[count];
                    for (int index = 0; index < count; index++) {
                        int word = keyWords[index];
                        int value;
                        try {
                            Object[] args = {word};
                            Map cache = ReflectionCache.methods;
                            Object method = cache.get(463610232);
                            if (method == null) {
                                method = ((Class) ReflectionCache.loadClass(922
                                        - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        (char) (ViewConfiguration.getDoubleTapTimeout() >> 16),
                                        (android.os.Process.myPid() >> 22) + 17)).getMethod("", int.class);
                                cache.put(463610232, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable error) {
                            failure = error;
                            break keySetup;
                        }
                        transformedKey[index] = value;
                    }
                    keyWords = transformedKey;
                }
                System.arraycopy(keyWords, 0, decryptKey, 0, keyLength);

                // The loop ends only when the advance call moves index to or past
                // encodedData.length, so that call must increase index for every block.
                state.index = 0;
                // The index is advanced by the reflective call at the end of each block.
                blockLoop:
                while (true) {
                    int position = state.index;
                    if (position >= encodedData.length) {
                        result[0] = new String(deobfuscated_str_high, 0, length);
                        return;
                    }
                    int firstWord = encodedData[position];
                    // Splits two ints into 16-bit halves and rejoins them, so left ends up equal
                    // to encodedData[position] and right equal to encodedData[position + 1]. For
                    // example, 0x12345678 splits into 0x1234 and 0x5678 and rejoins unchanged. The
                    // index must leave room for position + 1.
                    char high0 = decodedWords[0] = (char) (firstWord >> 16);
                    char low0 = decodedWords[1] = (char) firstWord;
                    char high1 = decodedWords[2] = (char) (encodedData[position + 1] >> 16);
                    position++;
                    char low1 = decodedWords[3] = (char) encodedData[position];
                    state.left = (high0 << 16) + low0;
                    state.right = (high1 << 16) + low1;
                    // Pairs with the swapKeys call after the rounds, so each block is decoded
                    // between one call before and one call after.
                    BlockCipher.swapKeys(decryptKey);
                    int blockStep = cursorB + 25;
                    cursorA = blockStep % 128;

                    int round = 0;
                    while (round < 16) {
                        int roundStep = cursorB + 103;
                        cursorA = roundStep % 128;
                        // cursorB is only set once per call, near the start, so every round of a
                        // call takes the same branch. On the first call cursorA is 0, cursorB
                        // becomes 123, and roundStep is 226, which is even, so this branch runs
                        // for all 16 rounds.
                        if (roundStep % 2 == 0) {
                            // Each round XORs the left half with the round key, feeds the mixed
                            // value and the state to the reflective method, then moves right into
                            // left and the method's result into right.
                            int mixed = BlockCipher.roundFunction(state.left ^= decryptKey[round]);
                            int value;
                            try {
                                Object[] args = new Object[4];
                                args[3] = state;
                                args[2] = state;
                                args[1] = mixed;
                                args[0] = state;
                                Map cache = ReflectionCache.methods;
                                Object method = cache.get(-1767166647);
                                if (method == null) {
                                    long uptimeMillis = SystemClock.uptimeMillis();
                                    method = ((Class) ReflectionCache.loadClass((uptimeMillis < 0L ? -1
                                            : uptimeMillis == 0L ? 0 : 1) + 180,
                                            (char) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 18064),
                                            52 - TextUtils.indexOf("", '0', 0)))
                                            .getMethod("", Object.class, int.class, Object.class, Object.class);
                                    cache.put(-1767166647, method);
                                }
                                value = (Integer) ((Method) method).invoke(null, args);
                            } catch (Throwable error) {
                                failure = error;
                                break blockLoop;
                            }
                            state.left = state.right;
                            state.right = value;
                            round++;
                            continue;
                        }
                        int mixed = BlockCipher.roundFunction(state.left ^= decryptKey[round]);
                        int value;
                        try {
                            Object[] args = new Object[4];
                            args[3] = state;
                            args[2] = state;
                            args[1] = mixed;
                            args[0] = state;
                            Map cache = ReflectionCache.methods;
                            Object method = cache.get(-1767166647);
                            if (method == null) {
                                int classId = Color.argb(0, 0, 0, 0) + 181;
                                char classKey = (char) (Color.rgb(0, 0, 0) + 16795280);
                                float zeroLength = PointF.length(0.0F, 0.0F);
                                method = ((Class) ReflectionCache.loadClass(classId, classKey,
                                        53 - (zeroLength > 0.0F ? 1 : zeroLength == 0.0F ? 0 : -1)))
                                        .getMethod("", Object.class, int.class, Object.class, Object.class);
                                cache.put(-1767166647, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable error) {
                            failure = error;
                            break blockLoop;
                        }
                        state.left = state.right;
                        state.right = value;
                        // Here round grows by 35, so after one round it exceeds 16 and the loop
                        // ends.
                        round += 35;
                    }

                    // The output step swaps the halves and XORs them with decryptKey[16] and
                    // decryptKey[17], the same shape as the final step of Blowfish.
                    int left = state.left;
                    int right = state.right;
                    int newRight = left ^ decryptKey[16];
                    state.right = newRight;
                    int newLeft = right ^ decryptKey[17];
                    state.left = newLeft;

                    decodedWords[0] = (char) (newLeft >>> 16);
                    decodedWords[1] = (char) newLeft;
                    decodedWords[2] = (char) (newRight >>> 16);
                    decodedWords[3] = (char) newRight;

                    BlockCipher.swapKeys(decryptKey);
                    int outIndex = state.index;
                    // Each block consumes two ints starting at index and yields four chars, so its
                    // chars start at index * 2. The length passed in must not exceed
                    // encodedData.length * 2, or the String constructor throws.
                    deobfuscated_str_high[outIndex * 2] = decodedWords[0];
                    deobfuscated_str_high[outIndex * 2 + 1] = decodedWords[1];
                    deobfuscated_str_high[outIndex * 2 + 2] = decodedWords[2];
                    deobfuscated_str_high[outIndex * 2 + 3] = decodedWords[3];

                    try {
                        Object[] args = {state, state};
                        Map cache = ReflectionCache.methods;
                        Object method = cache.get(-1262417949);
                        if (method == null) {
                            int classId = 1761 - (ViewConfiguration.getTapTimeout() >> 16);
                            char classKey = (char) Color.alpha(0);
                            long threadTime = SystemClock.currentThreadTimeMillis();
                            Class target = (Class) ReflectionCache.loadClass(classId, classKey,
                                    (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1) + 18);
                            byte zero = (byte) 0;
                            byte sameZero = (byte) zero;
                            Object[] methodName = new Object[1];
                            // g writes the method name into methodName[0], using the bytes set up
                            // by initLookupTables.
                            g(zero, sameZero, (byte) sameZero, methodName);
                            method = target.getMethod((String) methodName[0], Object.class, Object.class);
                            cache.put(-1262417949, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable error) {
                        failure = error;
                        break blockLoop;
                    }
                }
            }
            // failure is assigned on every path that reaches here. Method.invoke wraps exceptions
            // thrown by the target in InvocationTargetException, so the cause is rethrown when
            // there is one, and the throwable itself otherwise.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // rethrow throws its argument through an erased generic cast, so checked throwables
            // propagate unchanged without a throws clause. Its return type only gives the throw
            // expression a form the compiler accepts.
            throw rethrow(undeclared);
        }
    }

    /**
     * Fills a byte array of length 1 - lengthBase * 4. The first byte comes from valueBase, and
     * each later byte is the previous one minus the next lookupBytes entry, read from a start set
     * by indexBase. The bytes are then stored as a String in cipher[0].
     */
    private static void g(byte indexBase, int lengthBase, int valueBase, final Object[] cipher) {
        final byte[] rsa = OtpReader.lookupBytes;
        final byte[] res = new byte[1 - lengthBase * 4];
        int ctx = res.length - 1;
        int ptx = 3 - indexBase * 2;
        int bytex = 117 + valueBase * 4;
        int i = 0;
        if (rsa == null) {
            bytex = -bytex + ctx;
        }
        while (true) {
            res[i++] = (byte) bytex;
            if (i == ctx + 1) break;
            bytex += -rsa[++ptx];
        }
        // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to the char byte
        // & 0xff.
        cipher[0] = new String(res, 0);
    }

    /**
     * @throws SecureElementException if the OTP value cannot be read.
     */
    public String readOtpValue() {
        // s stays null until the session exists, which lets the catch block close only a session
        // that was actually opened.
        Session s = null;
        String otpValue;
        try {
            s = sessionOpener.establishSession(new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                    .build());
            final CommandResult result = s.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));

            final Object[] rv0 = new Object[1];
            // Any scroll delay under 65536 ms shifts to 0, so the requested length is 7.
            decodeWords(new int[]{}, 7 - (ViewConfiguration.getScrollDefaultDelay() >> 16), rv0);
            // The result is checked before its response data is read. The check message is
            // interned, so equal texts share one String instance.
            ResultChecker.check(result, ((String) rv0[0]).intern());

            if (result.hasResponseData()) {
                // The response is cast to OtpValue, and its formatted() text is the value this
                // method returns.
                otpValue = ((OtpValue) result.responseData()).formatted();
            } else {
                final Object[] rv1 = new Object[1];
                float scrollFriction = ViewConfiguration.getScrollFriction();
                // A positive scroll friction makes the comparison yield 1, so the requested length
                // is 45.
                decodeWords(new int[]{}, 46 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1), rv1);
                throw new SecureElementException(new StringBuilder().
                        append(((String) rv1[0]).intern()).
                        append(mobileKey).toString());
            }
        } catch (Throwable e) {
            // Closes the session before rethrowing; the counter update here does not change which
            // exception propagates.
            if (s != null) {
                s.close();
                int next = offset + 33;
                cursor = next % 128;
            }
            throw e;
        }
        // The success path closes the session here. Exceptions raised in the try were already
        // handled by the catch, so no path closes the session twice.
        s.close();
        int next = offset + 69;
        cursor = next % 128;
        // offset is never changed, so this check does not fire
        if (next % 2 == 0) {
            throw null;
        }
        return otpValue;
    }

    /**
     * @throws SecureElementException if the OTP counter value cannot be read.
     */
    public long readOtpCounter() {
        // Follows the same open, check and close sequence as readOtpValue, but requests
        // OTP_COUNTER_VALUE and returns the long from OtpCounter.counter().
        Session s = null;
        long counter;
        try {
            s = sessionOpener.establishSession(new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                    .build());
            final CommandResult result = s.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));

            final Object[] rv0 = new Object[1];
            // normalizeMetaState(0) returns 0, so the requested length is 7, as in readOtpValue.
            decodeWords(new int[]{}, 7 - KeyEvent.normalizeMetaState(0), rv0);
            ResultChecker.check(result, ((String) rv0[0]).intern());

            if (result.hasResponseData()) {
                counter = ((OtpCounter) result.responseData()).counter();
            } else {
                final Object[] rv = new Object[1];
                // Searching an empty string yields -1, so the requested length is 45, matching the
                // message length in readOtpValue.
                decodeWords(new int[]{}, TextUtils.lastIndexOf("", '0', 0, 0) + 46, rv);
                throw new SecureElementException(new StringBuilder().
                        append(((String) rv[0]).intern()).
                        append(mobileKey).toString());
            }
        } catch (Throwable e) {
            if (s != null) {
                s.close();
                int next = offset + 73;
                cursor = next % 128;
            }
            throw e;
        }
        s.close();
        return counter;
    }

    /**
     * The unchecked cast to T is erased at runtime, so t is thrown as is, whatever its type.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
