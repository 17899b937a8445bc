/*
 * Defines the server environments a client can target, each pairing a base URL with a display
 * name, a numeric code and a certificate pin string. The static initializer rebuilds the URL and
 * pin of the two built-in environments through decodeString before constructing PROD, INTEGRATION
 * and NONE. decodeString walks its input through two reflected helpers looked up once and cached
 * in ReflectionCache.methodCache, and decodeName supplies their method names. Every accessor also
 * steps the shared static counters and throws when a parity check succeeds.
 */
package com.assaabloy.mobilekeys.api.tsm;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.HttpUrl;

public class Environment {
    // Table and seed used to rebuild reflected method names
    private static byte[] decodeTable = null;
    private static int decodeSeed;
    public static final int CUSTOM_ENVIRONMENT_CODE = 4;
    private static long stringKey;
    // Counters that drive the opaque control-flow checks
    private static int decodeCounter;
    private static int decodeParity;
    private static int accessCounter;
    private static int accessParity;

    /**
     * Built once in the static block; their URLs and pins exist only after decodeString has run.
     */
    public static final Environment PROD;
    public static final Environment INTEGRATION;
    public static final Environment NONE;

    /**
     * Holds whatever HttpUrl.parse returned, which is null for text it cannot parse, so host() and
     * url() need a parseable URL.
     */
    private final HttpUrl url;
    private final String displayName;
    private final int code;
    private final String publicKey;

    static {
        // The table and key must be set before any decodeString call, because decoding reads
        // stringKey and decodeName reads decodeTable.
        initTable();
        int zero = 0;
        decodeCounter = 0;
        decodeParity = 1;
        accessCounter = 0;
        accessParity = 1;
        initKey();
        // View.resolveSize(0, 0) yields 0 here, so the key is 49823; the staging key below is
        // 57586 - (-1) = 57587, since indexOf on an empty text returns -1.
        int prodUrlKey = 49823 - View.resolveSize(0, 0);
        Object[] prodUrlResult = new Object[1];
        decodeString("",
                prodUrlKey, prodUrlResult);
        String prodUrl = ((String) prodUrlResult[0]).intern();
        // Color.blue(0) is 0, so the key is 48989; the staging pin uses
        // KeyEvent.normalizeMetaState(0) + 48989, which is the same value.
        int prodPinKey = Color.blue(0) + 48989;
        Object[] prodPinResult = new Object[1];
        decodeString("",
                prodPinKey, prodPinResult);
        PROD = new Environment(prodUrl, "Prod", 0, ((String) prodPinResult[0]).intern());
        int stagingUrlKey = 57586 - TextUtils.indexOf("", '0');
        Object[] stagingUrlResult = new Object[1];
        decodeString("",
                stagingUrlKey, stagingUrlResult);
        String stagingUrl = ((String) stagingUrlResult[0]).intern();
        int stagingPinKey = KeyEvent.normalizeMetaState(0) + 48989;
        Object[] stagingPinResult = new Object[1];
        decodeString("",
                stagingPinKey, stagingPinResult);
        INTEGRATION = new Environment(stagingUrl, "Staging", 5, ((String) stagingPinResult[0]).intern());
        NONE = new Environment("", "", -1, "");
        // With accessCounter at 0, flow is 5, which is odd, so no exception is thrown and
        // accessParity ends at 5.
        int flow = accessCounter + 5;
        accessParity = flow % 128;
        if ((flow % 2 == 0 ? 1 : zero) == 1) {
            throw null;
        }
    }

    /**
     * Assigns fields with no checks; the built-in environments and the three-argument constructor
     * both go through here.
     */
    public Environment(String url, String displayName, int code, String publicKey) {
        this.url = HttpUrl.parse(url);
        this.displayName = displayName;
        this.code = code;
        this.publicKey = publicKey;
    }

    /**
     * Custom environments always get CUSTOM_ENVIRONMENT_CODE, and the checks below run only after
     * the URL has already been parsed.
     */
    public Environment(String url,
                       String displayName,
                       String publicKey) {
        this(url, displayName, CUSTOM_ENVIRONMENT_CODE, publicKey);

        // Only rejects null or empty text; a non-empty string HttpUrl cannot parse passes and
        // leaves url null.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL is malformed");
        }

        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException("Public key cannot be null or empty");
        }
        // The prefixes follow the pin format of OkHttp's CertificatePinner, so the key can be
        // handed to it as a pin.
        if (!publicKey.startsWith("sha256/") && !publicKey.startsWith("sha1/")) {
            throw new IllegalArgumentException(
                    "pins must start with 'sha256/' or 'sha1/' (see OKHttp's CertificatePinner): " + publicKey);
        }
    }

    public static void initKey() {
        stringKey = -7852123418323843815L;
    }

    static void initTable() {
        decodeTable = new byte[]{};
        decodeSeed = 134;
    }

    // Decodes an obfuscated string constant and stores it in result[0]
    private static void decodeString(String encoded, int key, Object[] result) {
        try {
            // With decodeCounter at 0, flow is 5, so the check yields 46 and nothing is thrown;
            // the later counter of 15 is odd too.
            int counter = decodeCounter;
            int flow = counter + 5;
            decodeParity = flow % 128;
            if ((flow % 2 == 0 ? 65 : 46) == 65) {
                throw null;
            }
            Object chars;
            if (encoded != null) {
                counter += 15;
                decodeParity = counter % 128;
                if (counter % 2 == 0) {
                    encoded.toCharArray();
                    throw null;
                }
                chars = encoded.toCharArray();
            } else {
                chars = encoded;
            }
            char[] input = (char[]) chars;
            // The state carries the key and the read position shared with the reflected helpers.
            DecoderState state = new DecoderState();
            state.key = key;
            int length = input.length;
            long[] values = new long[length];
            state.index = 0;
            Throwable failure;
            while (true) {
                int index = state.index;
                // Nothing in this method advances state.index; the loops end only because the
                // second reflected helper, called with the state, moves it forward.
                if (index >= input.length) {
                    char[] output = new char[length];
                    state.index = 0;
                    while (true) {
                        int outIndex = state.index;
                        if ((outIndex < input.length ? 1 : 0) != 1) {
                            result[0] = new String(output);
                            return;
                        }
                        int innerFlow = decodeParity + 41;
                        decodeCounter = innerFlow % 128;
                        int innerCheck = innerFlow % 2;
                        // The second pass copies each decoded long into a char, keeping its low 16
                        // bits.
                        output[outIndex] = (char) (int) values[outIndex];
                        try {
                            Object[] args = {state, state};
                            Map cache = ReflectionCache.methodCache;
                            // The helper is found by reflection once and stored under a fixed
                            // integer key, so later calls skip the lookup.
                            Object method = cache.get(-276662121);
                            if (method == null) {
                                float maxVolume = AudioTrack.getMaxVolume();
                                Class type = (Class) ReflectionCache.resolveClass(1079 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                                        (char) Drawable.resolveOpacity(0, 0),
                                        19 - (ViewConfiguration.getKeyRepeatTimeout() >> 16));
                                byte zero = (byte) 0;
                                byte minusOne = (byte) (zero - 1);
                                Object[] name = new Object[1];
                                // Zero as the length seed makes decodeName produce a one-character
                                // method name.
                                decodeName(zero, minusOne, (byte) -minusOne, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-276662121, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break;
                        }
                    }
                    break;
                }
                char current = input[index];
                Map cache;
                long decoded;
                try {
                    Object[] args = new Object[3];
                    args[2] = state;
                    args[1] = state;
                    args[0] = (int) current;
                    cache = ReflectionCache.methodCache;
                    Object method = cache.get(-810763621);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.resolveClass(1008 - (ViewConfiguration.getFadingEdgeLength() >> 16),
                                (char) ((android.os.Process.myPid() >> 22) + 62684),
                                (android.os.Process.myPid() >> 22) + 18);
                        byte zero = (byte) 0;
                        byte minusOne = (byte) (zero - 1);
                        Object[] name = new Object[1];
                        decodeName(zero, minusOne, (byte) (minusOne + 1), name);
                        method = type.getMethod((String) name[0], int.class, Object.class, Object.class);
                        cache.put(-810763621, method);
                    }
                    // The first helper turns one input char plus the state into a long.
                    decoded = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                // Each value is unmasked with stringKey XORed with a fixed constant, so initKey
                // must have run first.
                values[index] = decoded ^ (Environment.stringKey ^ 0xfaa7149655534266L);
                try {
                    Object[] args = {state, state};
                    Object method = cache.get(-276662121);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.resolveClass((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 1078,
                                (char) (ViewConfiguration.getJumpTapTimeout() >> 16),
                                (ViewConfiguration.getScrollDefaultDelay() >> 16) + 19);
                        byte zero = (byte) 0;
                        byte minusOne = (byte) (zero - 1);
                        Object[] name = new Object[1];
                        decodeName(zero, minusOne, (byte) -minusOne, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        cache.put(-276662121, method);
                    }
                    ((Method) method).invoke(null, args);
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Reflection wraps a helper's own exception in InvocationTargetException, so its cause
            // is thrown when present, otherwise the throwable itself.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rebuilds a method name from the decode table and stores it in result[0]
    private static void decodeName(int lengthSeed, short indexSeed, int valueSeed, Object[] result) {
        // The length is 1 - 3 * lengthSeed; with a seed of 0 only one byte is written and the loop
        // returns before reading the table.
        int length = 1 - lengthSeed * 3;
        byte[] table = decodeTable;
        int value = valueSeed * 4 + 102;
        int tableIndex = indexSeed + 4;
        byte[] output = new byte[length];
        int position;
        // When no table is set, the first byte becomes length + tableIndex instead of the
        // seed-derived value.
        if (table == null) {
            value = length + tableIndex;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            output[position] = (byte) value;
            tableIndex++;
            if (next == length) {
                // This constructor puts zero in the high byte of every char, so each output byte
                // maps to one char.
                result[0] = new String(output, 0);
                return;
            }
            value += table[tableIndex];
            position = next;
        }
    }

    public int code() {
        // After the static block accessParity is 5: flow is 14, even, so no throw; parity 133 is
        // odd, so the second check passes and accessParity becomes 5 again.
        int flow = accessParity + 9;
        int parity = flow % 128;
        accessCounter = parity;
        if ((flow % 2 != 0 ? 67 : 29) == 67) {
            throw null;
        }
        // The value is read between the two counter updates, and the second check can still throw
        // before it is returned.
        int code = this.code;
        parity += 119;
        accessParity = parity % 128;
        if ((parity % 2 == 0 ? 90 : 70) != 70) {
            throw null;
        }
        return code;
    }

    public String displayName() {
        // From accessParity 5, next is 68, which is even, so the check picks 25 and the name is
        // returned.
        int parity = Environment.accessParity;
        int flow = parity + 41;
        accessCounter = flow % 128;
        int check = flow % 2;
        String displayName = this.displayName;
        int next = parity + 63;
        accessCounter = next % 128;
        if ((next % 2 != 0 ? 74 : 25) == 74) {
            throw null;
        }
        return displayName;
    }

    public String host() {
        int flow = accessParity + 45;
        accessCounter = flow % 128;
        int check = flow % 2;
        // Calls host() on the parsed URL directly, so this needs url to be non-null.
        String host = url.host();
        int next = accessCounter + 57;
        accessParity = next % 128;
        int nextCheck = next % 2;
        return host;
    }

    public String publicKey() {
        int flow = accessParity + 101;
        int counter = accessCounter = flow % 128;
        int check = flow % 2;
        String publicKey = this.publicKey;
        int next = counter + 25;
        accessParity = next % 128;
        // Throws when next is even; from accessParity 5, flow is 106 and next is 131, which is
        // odd, so the key is returned.
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            throw null;
        }
        return publicKey;
    }

    public String url() {
        int flow = accessCounter + 81;
        accessParity = flow % 128;
        // Throws when accessCounter + 81 is even, that is, whenever accessCounter is odd.
        if ((flow % 2 == 0 ? 37 : 1) == 37) {
            url.toString();
            throw null;
        }
        return url.toString();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to the erased T lets checked throwables pass without a throws clause,
        // and the RuntimeException return type lets callers write throw rethrow(x) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
