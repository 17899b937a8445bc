/*
 * Decides which opening modes a device can use by combining local BLE and NFC support checks with
 * statistics fetched from a server. create sends the device's manufacturer, model and release,
 * added to the endpoint path, through an ApiClient via dispatch. A successful response is parsed
 * into ThunderhoofStatistics, while createWithSupport skips the network and uses a default
 * statistics object. The query methods call dispatch again to build the set of BLE opening types
 * that the statistics allow. Messages and reflective method names come from decodeString and
 * decodeBytes, which read the static key state that the static initializer sets up.
 */
package com.assaabloy.mobilekeys.api.internal.credentials;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.EndpointConfig;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.EnvironmentLogger;
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeviceEligibilityImpl implements DeviceEligibility {
    /**
     * Local NFC result captured at creation; nfcVerified needs both this and the statistics to
     * agree.
     */
    private final boolean nfcSupported;
    /**
     * When false, buildSupportedOpenings returns an empty set, so every BLE-based query answers
     * negatively whatever the statistics say.
     */
    private final boolean bleSupported;
    /**
     * Server-supplied or default statistics that decide allowed opening types, NFC support and the
     * RSSI recommendation.
     */
    private final ThunderhoofStatistics statistics;
    /**
     * Built from an empty map and the NORMAL sensitivity name, and used by createWithSupport
     * instead of a server response.
     */
    private static final ThunderhoofStatistics defaultStatistics;
    /**
     * Character table that decodeString maps through a reflectively found method before indexing
     * into it; an empty table makes decodeString return without decoding.
     */
    private static char[] key;
    /**
     * Byte source that decodeBytes subtracts from after its first output byte.
     */
    private static byte[] encodedKey;
    private static int encodedSalt;
    /**
     * Checked before forwardDecode in decodeString; because the reverse loop returns when it
     * finishes, the forward loop runs only when this is false.
     */
    private static boolean reverseDecode;
    private static boolean forwardDecode;
    /**
     * Passed through a reflective int-to-int method to get the amount subtracted from every
     * decoded character.
     */
    private static int decodeSeed;
    /**
     * tempA and tempB, and prevSlot and nextSlot below, are counters kept modulo 128 and rewritten
     * on most calls; the parity of a sum picks branches, and all instances share them.
     */
    private static int tempA;
    private static int tempB;
    private static int prevSlot;
    private static int nextSlot;

    static {
        // Encoded data and decode state are set before anything else, so any decodeString or
        // decodeBytes call made later finds its tables assigned.
        initEncodedData();
        tempA = 0;
        tempB = 1;
        prevSlot = 0;
        nextSlot = 1;
        initDecodeState();
        ViewConfiguration.getWindowTouchSlop();
        // Must exist before createWithSupport runs, since that method passes it straight to the
        // constructor.
        defaultStatistics = new ThunderhoofStatistics(
                Collections.emptyMap(), RssiSensitivity.NORMAL.name());
        int s = prevSlot + 91;
        nextSlot = s % 128;
        if (s % 2 == 0) {
        }
    }

    /**
     * Uses the network: the EnvironmentLogger is the object that fetchEligibilityRemote casts to
     * ApiClient, and EndpointConfig.baseUrl() is the URL that device info is added to. Network or
     * status failures surface as DeviceEligibilityException thrown without a checked declaration.
     */
    public static DeviceEligibility create(final Context context) {
        // dispatch reduces its second and third arguments to their sum, here -1764033286 +
        // 1764033286 = 0, which selects fetchEligibilityRemote; the time value has no effect on
        // the choice.
        DeviceEligibility result = (DeviceEligibility) dispatch(
                new Object[] { context, new EnvironmentLogger((byte) 0), EndpointConfig.baseUrl() },
                -1764033286, 1764033286, (int) System.currentTimeMillis());
        int s = prevSlot + 13;
        nextSlot = s % 128;
        if (s % 2 != 0) {
            return result;
        }
        int x = 53 / 0;
        return result;
    }

    /**
     * Checks only local radio support and makes no request, so opening types depend on what the
     * default statistics report.
     */
    public static DeviceEligibility createWithSupport(final Context context) {
        boolean ble = BleSupportHelper.supportsBle(context);
        boolean nfc = NfcSupportHelper.supportsNfc(context);
        DeviceEligibilityImpl result = new DeviceEligibilityImpl(defaultStatistics, ble, nfc);
        int s = prevSlot + 123;
        nextSlot = s % 128;
        s %= 2;
        return result;
    }

    public static void initDecodeState() {
        forwardDecode = true;
        reverseDecode = true;
        key = new char[]{};
        decodeSeed = 2069601179;
    }

    /**
     * Builds a path suffix of the form manufacturer/model/release/, then a decoded segment and a
     * trailing slash; for example, Build values M, P1 and 14 start the suffix as M/P1/14/.
     */
    private static String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(Build.MANUFACTURER);
        sb.append('/');
        sb.append(Build.MODEL);
        sb.append('/');
        sb.append(Build.VERSION.RELEASE);
        sb.append('/');
        String s;
        {
            // The computed value is the charShift that decodeString adds to every source index, so
            // it must match the table the decoded text was encoded against.
            int flags = 127 - TextUtils.getOffsetAfter("", 0);
            Object[] out = new Object[1];
            decodeString(null, null, flags, "", out);
            s = ((String) out[0]).intern();
        }
        sb.append(s);
        sb.append('/');
        String result = sb.toString();
        int temp = prevSlot + 23;
        nextSlot = temp % 128;
        if (temp % 2 != 0) {
            return result;
        }
        int x = 44 / 0;
        return result;
    }

    /**
     * Same route as create but with a caller-chosen client and URL; args must stay in the order
     * context, client, url because fetchEligibilityRemote reads them by position.
     */
    private static DeviceEligibility fetchEligibility(final Context context,
            final ApiClient apiClient, final String url) {
        return (DeviceEligibility) dispatch(
                new Object[] { context, apiClient, url },
                -1764033286, 1764033286, (int) System.currentTimeMillis());
    }

    /**
     * Private so instances come only from the factory paths, which always supply statistics; the
     * query methods dereference statistics without a null check.
     */
    private DeviceEligibilityImpl(final ThunderhoofStatistics statistics,
            final boolean bleSupported, final boolean nfcSupported) {
        this.statistics = statistics;
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    // Selects the handler from the combination of the three key arguments.
    public static Object dispatch(Object[] args, int x, int y, int z) {
        // Checked bit by bit over all eight input combinations, this expression equals x + y, and
        // z cancels out, so with int wraparound any pair summing to 1 picks the opening set. For
        // example, 1122881542 + -1122881541 = 1 builds the set, and a sum of 0 fetches from the
        // server.
        int combo = x * 860 + y * -858 + (x | z) * -859
                + (~(z | (~x | ~y)) | ~(~z | x)) * 859
                + (~(x | ~y) | ~(~y | ~z)) * 859;
        if (combo == 1) {
            return buildSupportedOpenings(args);
        }
        return fetchEligibilityRemote(args);
    }

    /**
     * Reads context, ApiClient and URL from args by position; every throwable, checked or not,
     * leaves through rethrow unchanged.
     */
    private static Object fetchEligibilityRemote(Object[] args) {
        try {
            Context context = (Context) args[0];
            ApiClient apiClient = (ApiClient) args[1];
            String url = (String) args[2];

            // Support is read before the request so the resulting instance carries local radio
            // state alongside the server statistics.
            final boolean ble = BleSupportHelper.supportsBle(context);
            final boolean nfc = NfcSupportHelper.supportsNfc(context);
            KeyValue kv;
            try {
                URL u = new URL(url);
                String scheme = u.getProtocol();
                String host = u.getHost();
                int port = u.getPort();
                String path = u.getPath() + buildDeviceInfo();
                // The multi-argument URI constructor quotes characters that are illegal in a path,
                // such as spaces in a model name, before the URL is produced.
                URI uri = new URI(scheme, null, host, port, path, null, null);
                String deviceUrl = uri.toURL().toExternalForm();
                int flags = 126 - TextUtils.lastIndexOf("", '0', 0, 0);
                Object[] out = new Object[1];
                decodeString(null, null, flags, "", out);
                // A GET request with a decoded second argument, no body and an empty header map;
                // the returned KeyValue carries the status in code and the body in value.
                kv = apiClient.send(deviceUrl, ((String) out[0]).intern(), null, ApiClient.RequestMode.GET, null, new HashMap<>());
            } catch (Exception e) {
                int flags = 128 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L);
                Object[] out = new Object[1];
                decodeString(null, null, flags, "", out);
                throw new DeviceEligibilityException(((String) out[0]).intern(), e);
            }

            int temp = nextSlot + 11;
            int slot = temp % 128;
            prevSlot = slot;
            temp %= 2;
            int code = kv.code;
            boolean ok;
            // Status 200 succeeds at once; other codes go through the parity-chosen comparison and
            // then a check for 202 or 204, and everything else is an error.
            if (code == 200) {
                ok = true;
            } else {
                slot += 17;
                int next = slot % 128;
                nextSlot = next;
                if (slot % 2 == 0 ? code == 29529 : code == 201) {
                    ok = true;
                } else {
                    next += 33;
                    prevSlot = next % 128;
                    ok = code == 202 || code == 204;
                }
            }
            if (ok) {
                int q = nextSlot + 51;
                prevSlot = q % 128;
                // The response body is parsed as JSON, and parse failures propagate through the
                // outer handler.
                ThunderhoofStatistics stats = ThunderhoofStatistics.fromJson(kv.value);
                return new DeviceEligibilityImpl(stats, ble, nfc);
            } else {
                // The friction sign (+1, 0 or -1) added to 126 gives the charShift for the first
                // message part.
                float friction = ViewConfiguration.getScrollFriction();
                int flags = (friction > 0.0f ? 1 : (friction == 0.0f ? 0 : -1)) + 126;
                Object[] out1 = new Object[1];
                decodeString(null, null, flags, "", out1);
                String part1 = ((String) out1[0]).intern();

                int flags2 = Color.alpha(0) + 127;
                Object[] out2 = new Object[1];
                decodeString(null, null, flags2, "", out2);
                String part2 = ((String) out2[0]).intern();

                // The message is built as decoded prefix, numeric status, decoded middle, then the
                // raw response body, so a server error body appears in the exception text.
                String message = new StringBuilder()
                        .append(part1)
                        .append(kv.code)
                        .append(part2)
                        .append(kv.value)
                        .toString();
                throw new DeviceEligibilityException(message);
            }
        } catch (Throwable fault) {
            throw rethrow(fault);
        }
    }

    /**
     * Assigns the byte table that decodeBytes reads; the static initializer calls it first.
     */
    public static void initEncodedData() {
        encodedKey = new byte[]{};
        encodedSalt = 237;
    }

    // Decodes an obfuscated string into out[0]; the helper methods are looked up reflectively and cached.
    private static void decodeString(int[] intData, String base64In, int charShift, String context, Object[] out) {
        // Guard: with no key characters there is nothing to map, so out[0] is filled and the
        // method returns without reflection.
        if (key.length == 0) {
            out[0] = "";
            return;
        }
        try {
            byte[] contextBytes = context != null ? context.getBytes("") : null;
            char[] base64Chars;
            if (base64In != null) {
                int carry = tempA + 19;
                tempB = carry % 128;
                if (carry % 2 == 0) {
                    base64Chars = base64In.toCharArray();
                    int x = 43 / 0;
                } else {
                    base64Chars = base64In.toCharArray();
                }
            } else {
                base64Chars = null;
            }

            // writer holds position and length for the loops below; each loop ends only because
            // the reflective call receives writer and moves its position, since nothing else in
            // the loop advances it.
            DecoderState writer = new DecoderState();
            char[] mapArray = key;
            Throwable failure;
            decode: {
                // Each key character is replaced with the result of a cached static int-to-char
                // method. The method is found once through ReflectionCache.resolveClass and a name
                // from decodeBytes, then stored under a fixed cache key.
                if (mapArray != null) {
                    int carry = tempB + 99;
                    tempA = carry % 128;
                    carry %= 2;
                    int length = mapArray.length;
                    char[] mapped = new char[length];
                    for (int i = 0; i < length; i++) {
                        char ch = mapArray[i];
                        char charValue;
                        try {
                            Object[] callArgs = {(int) ch};
                            Map cache = ReflectionCache.methods;
                            Object method = cache.get(1955049735);
                            if (method == null) {
                                float friction = ViewConfiguration.getScrollFriction();
                                Class<?> owner = (Class<?>) ReflectionCache.resolveClass(2186
                                        - (friction > 0.0F ? 1 : friction == 0.0F ? 0 : -1),
                                        (char) (View.combineMeasuredStates(0, 0) + 847),
                                        20 - (ViewConfiguration.getJumpTapTimeout() >> 16));
                                byte zero = 0;
                                Object[] nameOut = new Object[1];
                                decodeBytes(zero, zero, zero, nameOut);
                                method = owner.getMethod((String) nameOut[0], int.class);
                                cache.put(1955049735, method);
                            }
                            charValue = (Character) ((Method) method).invoke(null, callArgs);
                        } catch (Throwable error) {
                            failure = error;
                            break decode;
                        }
                        mapped[i] = charValue;
                    }
                    mapArray = mapped;
                }

                // intShift comes from decodeSeed through a second cached reflective method and is
                // subtracted from every output character.
                int decodeShift = decodeSeed;
                int intShift;
                try {
                    Object[] callArgs = {decodeShift};
                    Map cache = ReflectionCache.methods;
                    Object method = cache.get(-2058747952);
                    if (method == null) {
                        int classId = 939 - View.MeasureSpec.makeMeasureSpec(0, 0);
                        char classKey = (char) (ViewConfiguration.getScrollDefaultDelay() >> 16);
                        long threadTime = SystemClock.currentThreadTimeMillis();
                        method = ((Class<?>) ReflectionCache.resolveClass(classId, classKey,
                                18 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1)))
                                .getMethod("", int.class);
                        cache.put(-2058747952, method);
                    }
                    // Invocation errors jump to the shared failure handling after the labelled
                    // block instead of returning partial output.
                    intShift = (Integer) ((Method) method).invoke(null, callArgs);
                } catch (Throwable error) {
                    failure = error;
                    break decode;
                }

                // Reads contextBytes from the end: result[pos] = mapArray[bytes[len-1-pos] +
                // charShift] - intShift. With three bytes, position 0 reads byte 2 and position 2
                // reads byte 0.
                if (reverseDecode) {
                    char[] result = new char[writer.length = contextBytes.length];
                    writer.position = 0;
                    while (true) {
                        int pos = writer.position;
                        int end = writer.length;
                        if (pos >= end) {
                            out[0] = new String(result);
                            return;
                        }
                        end--;
                        result[pos] = (char) (mapArray[contextBytes[end - pos] + charShift] - intShift);
                        try {
                            Object[] callArgs = {writer, writer};
                            Map cache = ReflectionCache.methods;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                Class<?> owner = (Class<?>) ReflectionCache.resolveClass(
                                        (ViewConfiguration.getTapTimeout() >> 16) + 1634,
                                        (char) (1133 - ImageFormat.getBitsPerPixel(0)),
                                        19 - Color.green(0));
                                byte zero = 0;
                                Object[] nameOut = new Object[1];
                                decodeBytes(zero, zero, (byte) (zero + 1), nameOut);
                                // The step method takes two Object parameters and is cached under
                                // the same key that the forward loop uses, so whichever loop runs
                                // first does the lookup.
                                method = owner.getMethod((String) nameOut[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, callArgs);
                        } catch (Throwable error) {
                            failure = error;
                            break decode;
                        }
                    }
                }

                // Same reversed walk over base64Chars, but charShift is subtracted from the source
                // character instead of added; it needs a non-null base64In.
                if (forwardDecode) {
                    char[] result = new char[writer.length = base64Chars.length];
                    writer.position = 0;
                    while (true) {
                        int pos = writer.position;
                        int end = writer.length;
                        if (pos >= end) {
                            out[0] = new String(result);
                            return;
                        }
                        end--;
                        result[pos] = (char) (mapArray[base64Chars[end - pos] - charShift] - intShift);
                        try {
                            Object[] callArgs = {writer, writer};
                            Map cache = ReflectionCache.methods;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                int classId = 1634 - (ViewConfiguration.getTouchSlop() >> 8);
                                char classKey = (char) (ExpandableListView.getPackedPositionType(0L) + 1134);
                                float maxVolume = AudioTrack.getMaxVolume();
                                Class<?> owner = (Class<?>) ReflectionCache.resolveClass(classId, classKey,
                                        (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                                byte zero = 0;
                                Object[] nameOut = new Object[1];
                                decodeBytes(zero, zero, (byte) (zero + 1), nameOut);
                                method = owner.getMethod((String) nameOut[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, callArgs);
                        } catch (Throwable error) {
                            failure = error;
                            break decode;
                        }
                    }
                }

                // Fallback when both flags are false: intData is walked in reverse with the same
                // subtract-then-index rule, and the index here is advanced locally rather than by
                // reflection.
                char[] result = new char[writer.length = intData.length];
                int index = 0;
                while (true) {
                    writer.position = index;
                    index = writer.position;
                    int end = writer.length;
                    if (index >= end) {
                        break;
                    }
                    int step = tempA + 63;
                    tempB = step % 128;
                    if (step % 2 == 0) {
                        result[index] = (char) (mapArray[intData[end / 0 - index] >> charShift] / intShift);
                        index >>= 1;
                        continue;
                    }
                    end--;
                    // For five entries, index 0 reads intData[4] and index 4 reads intData[0].
                    result[index] = (char) (mapArray[intData[end - index] - charShift] - intShift);
                    index++;
                }
                out[0] = new String(result);
                return;
            }
            // Reflective calls wrap errors, so the cause is thrown when present so callers see the
            // underlying exception rather than the wrapper.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable fault) {
            throw rethrow(fault);
        }
    }

    /**
     * Output length is 1 - 4*salt and key reading starts at 4 + 4*offset. With salt 0 the loop
     * writes only the start value (length*5 + 98) and stops before reading key, so length alone
     * selects the result.
     */
    private static void decodeBytes(int salt, short offset, int length, Object[] out) {
        byte[] key = encodedKey;
        int outLen = 1 - salt * 4;
        byte[] result = new byte[outLen];
        int keyIndex = 4 + offset * 4;
        int value = length * 5 + 98;
        if (key == null) {
            // With no key table the start value comes from the index instead, and the index moves
            // one step ahead.
            value = -outLen + keyIndex++;
        }
        for (int writeIdx = 0;;) {
            writeIdx++;
            result[writeIdx - 1] = (byte) value;
            if (writeIdx == outLen) {
                break;
            }
            // Each later byte is the previous value minus the next key byte, which wraps within
            // byte range when stored.
            value -= (byte) key[keyIndex];
            keyIndex++;
        }
        // This String constructor sets every char's high byte to the given value, 0 here, so each
        // byte maps to one char from 0 to 255.
        out[0] = new String(result, 0);
    }

    @Override
    public final boolean bleVerified() {
        int s = nextSlot + 11;
        prevSlot = s % 128;
        s %= 2;

        Set<OpeningType> openings = (Set<OpeningType>) dispatch(
                new Object[] { this }, 1122881542, -1122881541, System.identityHashCode(this));
        if (openings.size() != OpeningType.values().length) {
            int t = prevSlot + 7;
            nextSlot = t % 128;
            if (t % 2 == 0) {
                int x = 82 / 0;
            }
            return false;
        }

        int half = prevSlot + 113;
        nextSlot = half % 128;
        return half % 2 != 0;
    }

    @Override
    public final boolean nfcVerified() {
        int s = nextSlot + 97;
        prevSlot = s % 128;
        s %= 2;

        if (nfcSupported && statistics.supportsNfc()) {
            int p = prevSlot + 71;
            nextSlot = p % 128;
            int mod = p % 2;
            return true;
        }
        return false;
    }

    @Override
    public final RssiSensitivity recommendedRssiSensitivity() {
        int s = prevSlot + 125;
        nextSlot = s % 128;
        s %= 2;
        if (s == 0) {
            statistics.rssiCompensation();
            throw null;
        }
        RssiSensitivity result = statistics.rssiCompensation();
        int q = nextSlot + 55;
        prevSlot = q % 128;
        if (q % 2 != 0) {
            int x = 94 / 0;
        }
        return result;
    }

    @Override
    public final boolean supportsSeamless() {
        int s = prevSlot + 81;
        nextSlot = s % 128;
        int mod = s % 2;
        Set<OpeningType> openings = (Set<OpeningType>) dispatch(
                new Object[] { this }, 1122881542, -1122881541, System.identityHashCode(this));
        if (mod == 0) {
            openings.contains(OpeningType.SEAMLESS);
            throw null;
        }
        return openings.contains(OpeningType.SEAMLESS);
    }

    @Override
    public final boolean supportsTap() {
        int s = prevSlot + 59;
        nextSlot = s % 128;
        s %= 2;
        if (nfcVerified()) {
            return true;
        }
        int p = prevSlot + 119;
        nextSlot = p % 128;
        int mod = p % 2;
        Set<OpeningType> openings = (Set<OpeningType>) dispatch(
                new Object[] { this }, 1122881542, -1122881541, System.identityHashCode(this));
        return openings.contains(OpeningType.PROXIMITY);
    }

    @Override
    public final boolean supportsTwistAndGo() {
        boolean contains;
        int s = prevSlot + 13;
        nextSlot = s % 128;
        s %= 2;
        Set<OpeningType> openings = (Set<OpeningType>) dispatch(
                new Object[] { this }, 1122881542, -1122881541, System.identityHashCode(this));
        contains = openings.contains(OpeningType.MOTION);
        if (s == 0) {
            int r = 72 / 0;
        }
        int u = nextSlot + 89;
        prevSlot = u % 128;
        if (u % 2 != 0) {
            throw null;
        }
        return contains;
    }

    @Override
    public final Set<OpeningType> verifiedBleOpeningTypes() {
        return (Set<OpeningType>) dispatch(
                new Object[] { this }, 1122881542, -1122881541, System.identityHashCode(this));
    }

    /**
     * Reached only through dispatch with a sum of 1; args[0] must be the instance. Every
     * OpeningType value is tested against the statistics, and HashSet order is unspecified.
     */
    private static Set<OpeningType> buildSupportedOpenings(Object[] args) {
        DeviceEligibilityImpl instance = (DeviceEligibilityImpl) args[0];
        if (!instance.bleSupported) {
            Set<OpeningType> empty = Collections.emptySet();
            int temp = prevSlot + 25;
            nextSlot = temp % 128;
            if (temp % 2 != 0) {
                return empty;
            }
            int x = 35 / 0;
            return empty;
        }
        Set<OpeningType> allowed = new HashSet<>();
        int idx = 0;
        OpeningType[] values = OpeningType.values();
        int count = values.length;
        while (idx < count) {
            OpeningType type = values[idx];
            if (instance.statistics.supportsOpeningType(type)) {
                allowed.add(type);
                int tmp = nextSlot + 11;
                prevSlot = tmp % 128;
            }
            idx++;
            int tmp = nextSlot + 15;
            prevSlot = tmp % 128;
        }
        return allowed;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked throwables pass through unwrapped. Callers
        // write throw rethrow(x) so the compiler sees the path end.
        throw (T) thrown;
    }
}
