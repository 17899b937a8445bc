/*
 * Models a one-time-password object that is written to or read from a secure credential as tagged
 * data, in one of two modes fixed at construction. In PUT mode the constructor packs an event
 * counter and a shared secret into the payload, and only writeEmpty() is allowed. In GET mode the
 * payload is a 20-byte HMAC read back, and format(int) turns it into a zero-padded decimal code by
 * HOTP dynamic truncation. Parser builds GET-mode instances from parsed TLV data. The overridden
 * accessors delegate to WritableSeosObjectBase while stepping the shared static counters flowTick
 * and flowTock.
 */
package com.assaabloy.seos.access.domain;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/**
 * SeosHotp is used to generate HOTP (HMAC-Based One-Time Password) codes, see {@link #format(int)}.
 * <p>The HMAC read from Seos is 20 bytes long. It is transformed in {@link #format(int)} into a sequence
 * of decimal digits using the dynamic truncation of RFC4226.</p>
 */
public final class SeosHotp extends WritableSeosObjectBase {
    /**
     * Tag under which this object is encoded; Parser accepts data only when the parent tag equals
     * it.
     */
    public static final SeosTag HOTP_TAG = new SeosTag(0xDF47);

    /**
     * Size of the big-endian counter prefix that encodeData writes before the shared secret.
     */
    private static final int BYTES_IN_LONG = 8;

    /**
     * Inclusive byte-length bounds for the shared secret, checked in encodeData before the buffer
     * is sized.
     */
    private static final int SHARED_SECRET_MIN_LENGTH = 1;
    private static final int SHARED_SECRET_MAX_LENGTH = 64;

    /**
     * Required HMAC length in GET mode. The truncation offset is at most 15 and reads four bytes
     * (up to index 18), so a 20-byte HMAC keeps every read in bounds.
     */
    private static final int EXPECTED_MAC_LENGTH = 20;

    /**
     * EIGHT_BITS_FILTER turns a signed byte into its unsigned 0..255 value; FOUR_LOWER_BITS_FILTER
     * picks the truncation offset 0..15 from the last HMAC byte.
     */
    private static final int EIGHT_BITS_FILTER = 0xFF;
    private static final int FOUR_LOWER_BITS_FILTER = 0x0F;

    /**
     * Byte table and seed used by decodeName and by the name seeds in decodeString; both are set
     * by initNameBytes from the static initializer.
     */
    private static byte[] nameBytes;
    private static int nameSeed;
    /**
     * Character table that decodeString maps and slices; set by initChars.
     */
    private static char[] encodedChars;
    /**
     * Counters that decodeString updates modulo 128 as it runs.
     */
    private static int decodeTick;
    private static int decodeTock;
    /**
     * Counters that the public methods and encodeData update modulo 128 on each call; they are
     * shared by every instance.
     */
    private static int flowTick;
    private static int flowTock;

    static {
        // The order matters: initNameBytes replaces this 0 with 27 for nameSeed, and initChars
        // must run before decodeString can use encodedChars.
        nameSeed = 0;
        initNameBytes();
        decodeTick = 0;
        decodeTock = 1;
        flowTick = 0;
        flowTock = 1;
        initChars();
        int tick = flowTick + 19;
        flowTock = tick % 128;
        if ((tick % 2 != 0 ? 0 : 1) != 0) {
            int unused = 55 / 0;
        }
    }

    /**
     * Set once by each constructor; format rejects PUT and writeEmpty rejects GET.
     */
    private Mode mode;

    /**
     * SeosHotp constructor for {@link Mode#PUT PUT mode} accepting:
     * @param counter   event counter
     * @param sharedKey shared secret
     */
    public SeosHotp(final long counter, final byte[] sharedKey) {
        // encodeData runs while the arguments to super are evaluated, so a bad counter or secret
        // fails before any base-class state is set up.
        super(HOTP_TAG, encodeData(counter, sharedKey), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        mode = Mode.PUT;
    }

    /**
     * SeosHotp constructor for {@link Mode#GET GET mode}.
     * @param hmac HMAC read from Seos, used later for final OTP generation
     */
    public SeosHotp(final byte[] hmac) {
        // The HMAC is stored by the superclass first and then length-checked. An HMAC that is not
        // exactly 20 bytes makes the constructor throw, so no instance with a short HMAC is ever
        // returned, including from Parser.parse.
        super(HOTP_TAG, hmac, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        //seosData() of this object doesn't allow to retrieve originally provided sharedKey and counter.
        DataValidator.length(hmac, EXPECTED_MAC_LENGTH, "Seos HOTP HMAC");
        mode = Mode.GET;
    }

    /**
     * Formats current SeosHotp to string containing decimal digits in size of length. Transaction
     * data from current SeosHotp object has to be {@link Mode#GET get} from Seos.
     * @param length OTP string length
     * @return OTP of the requested length.
     * @throws IllegalStateException if SeosHotp is initialized in {@link Mode#PUT put mode}
     */
    public final String format(final int length) {
        int tick = flowTock + 93;
        flowTick = tick % 128;
        if ((tick % 2 != 0 ? 52 : 41) == 52) {
            Mode mode = Mode.GET;
            throw null;
        }
        // A PUT-mode payload is counter plus secret, not an HMAC, so truncating it would give a
        // meaningless code.
        if (mode == Mode.PUT) {
            throw new IllegalStateException("Hash not initialized, SeosHotp needs to be read from Seos to contain a valid OTP");
        }
        // Works on a copy of the stored payload, so the truncation below only reads from it.
        final byte[] seosHotp = Arrays.copyOf(seosData(), seosData().length);

        // Dynamic truncation: the low four bits of the last byte choose where to read. For
        // example, a last byte of 0xA2 gives offset 2.
        final int offset = seosHotp[seosHotp.length - 1] & FOUR_LOWER_BITS_FILTER;
        // Reads four bytes from the offset as a big-endian number. Masking the first byte with
        // 0x7F clears the sign bit, so the result is always 0..2^31-1. For example, bytes 0x92
        // 0x34 0x56 0x78 give 0x12345678 = 305419896.
        final long binaryCode = ((long) (seosHotp[offset] & 0x7F) << 24) |
                                (long) (seosHotp[offset + 1] & EIGHT_BITS_FILTER) << 16 |
                                (long) (seosHotp[offset + 2] & EIGHT_BITS_FILTER) << 8 |
                                (long) (seosHotp[offset + 3] & EIGHT_BITS_FILTER);

        // Keeps the low `length` decimal digits and left-pads them with zeros. For example,
        // 305419896 with length 8 gives 305419896 % 10^8 = 5419896, and asString pads that to
        // "05419896". With length 6 it gives "419896". For lengths of 10 or more the modulus
        // exceeds any 31-bit value, so the number passes through unchanged.
        final String otp = asString(length, (int) (binaryCode % Math.pow(10, length)));
        int nextTick = flowTick + 73;
        flowTock = nextTick % 128;
        int parity = nextTick % 2;
        return otp;
    }

    /**
     * Builds the PUT-mode payload: an 8-byte counter followed by the raw shared secret.
     */
    private static byte[] encodeData(final long counter, final byte[] sharedKey) {
        int tick = flowTock + 99;
        flowTick = tick % 128;
        final int capacity;
        if ((tick % 2 != 0 ? 76 : 63) != 76) {
            // Rejects secrets outside 1..64 bytes and negative counters before anything is
            // allocated.
            DataValidator.length(sharedKey, SHARED_SECRET_MIN_LENGTH, SHARED_SECRET_MAX_LENGTH, "sharedSecret");
            DataValidator.notNegative(counter, "counter");
            // Exactly room for the counter plus the secret. For example, a 20-byte secret gives a
            // 28-byte payload.
            capacity = sharedKey.length + BYTES_IN_LONG;
        } else {
            DataValidator.length(sharedKey, 0, 88, "sharedSecret");
            DataValidator.notNegative(counter, "counter");
            capacity = sharedKey.length / 126;
        }
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        
        // ByteBuffer writes big-endian by default, so a counter of 1 becomes seven zero bytes
        // followed by 0x01.
        buffer.putLong(counter);
        buffer.put(sharedKey);

        // The backing array is returned directly. Its size equals the capacity, so it holds no
        // unused bytes.
        return buffer.array();
    }

    /**
     * Left-pads the decimal form of value with '0' until it has at least `length` characters. It
     * never shortens: asString(6, 1234) gives "001234", while asString(2, 12345) stays "12345".
     */
    public static String asString(final int length, final int value) {
        final StringBuilder builder = new StringBuilder(Integer.toString(value));
        // Each pass inserts one leading zero, so the loop runs length minus digit-count times, or
        // not at all when the number is already long enough.
        while (builder.length() < length) {
            int[] params = {};
            Object[] decoded = new Object[1];
            decodeString(true, params, "", decoded);
            builder.insert(0, "0");
            int tick = flowTick + 75;
            flowTock = tick % 128;
            int parity = tick % 2;
        }
        String padded = builder.toString();
        int tick = flowTick + 65;
        flowTock = tick % 128;
        if ((tick % 2 == 0 ? 46 : 11) != 11) {
            int unused = 95 / 0;
        }
        return padded;
    }

    /**
     * Fills the character table that decodeString reads from.
     */
    public static void initChars() {
        encodedChars = new char[]{'\u9c91'};
    }

    /**
     * Sets the name table and sets nameSeed to 27. decodeString later takes nameSeed & 7 and
     * nameSeed & 5 from it as decodeName seeds.
     */
    public static void initNameBytes() {
        nameBytes = new byte[]{};
        nameSeed = 27;
    }

    /**
     * Decodes a string from the encoded character table; the result is stored in result[0].
     */
    private static void decodeString(boolean reverse, int[] params, String mask, Object[] result) {
        // With no parameters there is nothing to slice, so the result is the empty string and no
        // table or reflection work is done.
        if (params.length == 0) {
            result[0] = "";
            return;
        }
        try {
            Object maskData = mask;
            // The mask is turned into one byte per character using ISO-8859-1. A null mask stays
            // null and the per-position mask step is skipped.
            if (mask != null) {
                maskData = mask.getBytes("ISO-8859-1");
                int bytesTick = decodeTock + 75;
                decodeTick = bytesTick % 128;
                int bytesParity = bytesTick % 2;
            }
            byte[] maskBytes = (byte[]) maskData;
            DecoderState cursor = new DecoderState();
            // Parameter layout: [0] start offset into the mapped table, [1] number of characters,
            // [2] amount subtracted from each character, [3] rotation amount. Fewer than four
            // entries raise an index error, which the outer catch rethrows.
            int offset = params[0];
            int count = params[1];
            int subtrahend = params[2];
            int rotation = params[3];
            char[] source = encodedChars;
            Throwable failure;
            // Any failure inside the mapping or mask steps records the Throwable and leaves this
            // labeled block, jumping to the unwrapping code after it instead of producing a
            // result.
            decoding: {
                if (source != null) {
                    int length = source.length;
                    char[] decoded = new char[length];
                    int index = 0;
                    // Maps every table character through a static int-to-char method found by
                    // reflection, building a new array the same length as the table.
                    while (index < length) {
                        char current = source[index];
                        char charValue;
                        try {
                            Object[] args = {(int) current};
                            Map cache = ReflectionCache.methodCache;
                            // The reflected Method is looked up once and stored in
                            // ReflectionCache.methodCache under a fixed integer key. Later
                            // characters and later calls reuse it, so each key's class is loaded
                            // and its name decoded only on the first miss.
                            Object method = cache.get(-960256294);
                            if (method == null) {
                                int classIndex = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 2165;
                                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                                Class decoderClass = (Class) ReflectionCache.loadClass(classIndex,
                                        (char) (43231
                                        - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                                        (ViewConfiguration.getWindowTouchSlop() >> 8) + 20);
                                byte first = (byte) 0;
                                byte second = (byte) first;
                                Object[] name = new Object[1];
                                decodeName(first, second, (byte) second, name);
                                method = decoderClass.getMethod((String) name[0], int.class);
                                cache.put(-960256294, method);
                            }
                            charValue = (Character) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decoding;
                        }
                        decoded[index] = charValue;
                        index++;
                        int loopTick = decodeTick + 11;
                        decodeTock = loopTick % 128;
                        int loopParity = loopTick % 2;
                    }
                    source = decoded;
                }
                // Takes `count` characters starting at `offset`. The range must lie inside the
                // mapped table, or System.arraycopy throws outside the labeled block and the outer
                // catch rethrows it.
                char[] chars = new char[count];
                System.arraycopy(source, offset, chars, 0, count);
                if (maskBytes != null) {
                    int maskTick = decodeTick + 23;
                    decodeTock = maskTick % 128;
                    int maskParity = maskTick % 2;
                    char[] transformed = new char[count];
                    cursor.position = 0;
                    char previous = '\0';
                    // Transforms each position in order through a reflected two-argument method
                    // that takes the current character and the previous transformed one. The loop
                    // ends only once cursor.position reaches count, so it depends on the cursor
                    // call below moving the cursor forward.
                    while (true) {
                        int position = cursor.position;
                        if (position >= count) {
                            chars = transformed;
                            break;
                        }
                        // A mask byte of 1 selects one reflected method (key -1102400338); any
                        // other value selects the method cached under 313208980.
                        if ((maskBytes[position] == 1 ? 48 : 50) != 48) {
                            char current = chars[position];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(-1102400338);
                                if (method == null) {
                                    int classIndex = 1154 - Color.argb(0, 0, 0, 0);
                                    char classKey = (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 20922);
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    Class decoderClass = (Class) ReflectionCache.loadClass(classIndex, classKey,
                                            (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 19);
                                    byte first = (byte) (nameSeed & 7);
                                    byte second = (byte) (first - 3);
                                    Object[] name = new Object[1];
                                    decodeName(first, second, (byte) second, name);
                                    String methodName = (String) name[0];
                                    Class[] parameterTypes = new Class[2];
                                    parameterTypes[1] = parameterTypes[0] = int.class;
                                    method = decoderClass.getMethod(methodName, parameterTypes);
                                    cache.put(-1102400338, method);
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decoding;
                            }
                            transformed[position] = charValue;
                        } else {
                            int branchTick = decodeTick + 109;
                            decodeTock = branchTick % 128;
                            if (branchTick % 2 == 0) {
                                char current = chars[position];
                                char charValue;
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = (int) previous;
                                    args[0] = (int) current;
                                    Map cache = ReflectionCache.methodCache;
                                    Object method = cache.get(313208980);
                                    if (method == null) {
                                        Class decoderClass = (Class) ReflectionCache.loadClass(471 - TextUtils.lastIndexOf("", '0'),
                                                (char) (ViewConfiguration.getTouchSlop() >> 8),
                                                TextUtils.indexOf("", "") + 53);
                                        Class[] parameterTypes = new Class[2];
                                        parameterTypes[1] = parameterTypes[0] = int.class;
                                        method = decoderClass.getMethod("", parameterTypes);
                                        cache.put(313208980, method);
                                    }
                                    charValue = (Character) ((Method) method).invoke(null, args);
                                } catch (Throwable thrown) {
                                    failure = thrown;
                                    break decoding;
                                }
                                transformed[position] = charValue;
                                throw null;
                            }
                            char current = chars[position];
                            char charValue;
                            try {
                                Object[] args = new Object[2];
                                args[1] = (int) previous;
                                args[0] = (int) current;
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(313208980);
                                if (method == null) {
                                    int classIndex = ExpandableListView.getPackedPositionChild(0L) + 473;
                                    float complexToFloat = TypedValue.complexToFloat(0);
                                    Class decoderClass = (Class) ReflectionCache.loadClass(classIndex,
                                            (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                            Color.argb(0, 0, 0, 0) + 53);
                                    Class[] parameterTypes = new Class[2];
                                    parameterTypes[1] = parameterTypes[0] = int.class;
                                    method = decoderClass.getMethod("", parameterTypes);
                                    cache.put(313208980, method);
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decoding;
                            }
                            transformed[position] = charValue;
                            int nextTick = decodeTock + 67;
                            decodeTick = nextTick % 128;
                            int nextParity = nextTick % 2;
                        }
                        // Chains the transformation: the output just written becomes the
                        // `previous` argument for the next position. It starts at '\0' for
                        // position 0.
                        previous = transformed[cursor.position];
                        // advances the cursor to the next position
                        try {
                            Object[] args = {cursor, cursor};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-1065176232);
                            if (method == null) {
                                Class decoderClass = (Class) ReflectionCache.loadClass(1908 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                                        (char) Gravity.getAbsoluteGravity(0, 0), 20 - (KeyEvent.getMaxKeyCode() >> 16));
                                byte first = (byte) (nameSeed & 5);
                                byte second = (byte) (first - 1);
                                Object[] name = new Object[1];
                                decodeName(first, second, (byte) second, name);
                                method = decoderClass.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-1065176232, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decoding;
                        }
                    }
                }
                // Rotates the characters left by `rotation` places when rotation is positive.
                if ((rotation > 0 ? 0 : 1) != 1) {
                    int rotateTick = decodeTock + 45;
                    decodeTick = rotateTick % 128;
                    if (rotateTick % 2 != 0) {
                        char[] copy = new char[count];
                        System.arraycopy(chars, 0, copy, 1, count);
                        System.arraycopy(copy, 0, chars, count << rotation, rotation);
                        System.arraycopy(copy, rotation, chars, 0, count - rotation);
                    } else {
                        // Left rotation through a full copy: the tail from `rotation` moves to the
                        // front, and the first `rotation` characters go to the end. For example,
                        // "abcde" with rotation 2 becomes "cdeab".
                        char[] copy = new char[count];
                        System.arraycopy(chars, 0, copy, 0, count);
                        int split = count - rotation;
                        System.arraycopy(copy, 0, chars, split, rotation);
                        System.arraycopy(copy, rotation, chars, 0, split);
                    }
                }
                // Reverses the characters in place of the old array. For example, "abc" becomes
                // "cba".
                if (reverse) {
                    char[] reversed = new char[count];
                    cursor.position = 0;
                    while (true) {
                        int position = cursor.position;
                        if ((position < count ? 30 : 64) != 30) {
                            chars = reversed;
                            break;
                        }
                        reversed[position] = chars[count - position - 1];
                        position++;
                        cursor.position = position;
                    }
                }
                // When the subtrahend is positive, params[2] is taken away from every character.
                if (subtrahend > 0) {
                    int index = 0;
                    while (true) {
                        cursor.position = index;
                        index = cursor.position;
                        if (index >= count) {
                            break;
                        }
                        int subtractTick = decodeTick + 3;
                        decodeTock = subtractTick % 128;
                        if (subtractTick % 2 == 0) {
                            chars[index] %= params[5];
                            index >>>= 0;
                            continue;
                        }
                        // Each character is reduced by params[2]; char arithmetic wraps, so a
                        // result below zero wraps around to a high code unit.
                        chars[index] -= params[2];
                        index++;
                    }
                }
                // Only this path returns normally. Every recorded failure falls through to the
                // unwrapping below.
                result[0] = new String(chars);
                return;
            }
            // Method.invoke wraps an exception thrown by the called method in an
            // InvocationTargetException. Throwing the cause surfaces the original exception;
            // otherwise the recorded Throwable itself is thrown.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable thrown) {
            // Passes any Throwable on unchanged, checked or not, without declaring it.
            throw rethrow(thrown);
        }
    }

    /**
     * Decodes a reflected method name from nameBytes; the result is stored in result[0].
     */
    private static void decodeName(short seed, short lengthKey, int offsetKey, Object[] result) {
        // Builds a name of 1 - lengthKey*2 bytes. The first byte is seed + 69, and each later byte
        // is the previous one minus the next table byte, reading from index 4 - offsetKey*3
        // onward.
        int position = 4 - offsetKey * 3;
        byte[] data = nameBytes;
        int length = 1 - lengthKey * 2;
        int value = seed + 69;
        byte[] output = new byte[length];
        int index;
        if (data == null) {
            value = length + -position;
            position++;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            int next = index + 1;
            output[index] = (byte) value;
            if (next == length) {
                // The (bytes, hibyte) String constructor with hibyte 0 maps each byte's unsigned
                // value straight to one char.
                result[0] = new String(output, 0);
                return;
            }
            value += -data[position];
            position++;
            index = next;
        }
    }

    /**
     * Because T is inferred as an unchecked type at the call site, the compiler accepts throwing
     * any Throwable here. The declared RuntimeException return type lets callers write `throw
     * rethrow(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the superclass TLV encoding; the counter updates around the call do not change the
     * bytes returned.
     */
    @Override
    public final byte[] tlvEncode() {
        int tick = flowTick + 113;
        flowTock = tick % 128;
        int parity = tick % 2;

        byte[] result = super.tlvEncode();

        int nextTick = flowTick + 119;
        flowTock = nextTick % 128;
        if ((nextTick % 2 == 0 ? 0 : 1) != 1) {
            int unused = 17 / 0;
        }

        return result;
    }

    /**
     * Returns the tag held by the superclass, which the constructors set to HOTP_TAG.
     */
    @Override
    public final SeosTag seosTag() {
        int tick = flowTock + 45;
        flowTick = tick % 128;
        int parity = tick % 2;

        SeosTag tag = super.seosTag();

        int nextTick = flowTick + 101;
        flowTock = nextTick % 128;
        int nextParity = nextTick % 2;

        return tag;
    }

    /**
     * Returns the priority held by the superclass, which the constructors set to
     * RESERVED_TAGS_PRIORITY.
     */
    @Override
    public final AmrObjectPriority amrObjectPriority() {
        int tick = flowTock + 15;
        flowTick = tick % 128;
        if ((tick % 2 != 0 ? 85 : 53) == 85) {
            super.amrObjectPriority();
            throw null;
        }

        AmrObjectPriority priority = super.amrObjectPriority();

        int nextTick = flowTock + 15;
        flowTick = nextTick % 128;
        int parity = nextTick % 2;

        return priority;
    }

    /**
     * Returns the payload the superclass holds: counter plus secret in PUT mode, or the HMAC in
     * GET mode. format copies it before reading.
     */
    @Override
    public final byte[] seosData() {
        int tick = flowTock + 27;
        flowTick = tick % 128;
        int parity = tick % 2;

        byte[] result = super.seosData();

        int nextTick = flowTick + 19;
        flowTock = nextTick % 128;
        if ((nextTick % 2 == 0 ? 6 : 38) == 6) {
            throw null;
        }

        return result;
    }

    /**
     * Text form comes from the superclass; the counter updates do not change it.
     */
    @Override
    public final String toString() {
        int tick = flowTock + 21;
        flowTick = tick % 128;
        if ((tick % 2 != 0 ? 1 : 0) != 0) {
            super.toString();
            throw null;
        }

        String result = super.toString();

        int nextTick = flowTock + 119;
        flowTick = nextTick % 128;
        int parity = nextTick % 2;

        return result;
    }

    /**
     * Hash comes from the superclass, so it agrees with equals, which also delegates there.
     */
    @Override
    public final int hashCode() {
        int tick = flowTock + 45;
        flowTick = tick % 128;
        int parity = tick % 2;

        int hash = super.hashCode();

        int nextTick = flowTick + 123;
        flowTock = nextTick % 128;
        int nextParity = nextTick % 2;

        return hash;
    }

    /**
     * Equality is decided by the superclass; the counter updates around the call do not change the
     * result.
     */
    @Override
    public final boolean equals(final Object obj) {
        int tick = flowTock + 85;
        flowTick = tick % 128;
        if ((tick % 2 != 0 ? 69 : 32) == 69) {
            super.equals(obj);
            throw null;
        }

        boolean equal = super.equals(obj);

        int nextTick = flowTick + 15;
        flowTock = nextTick % 128;
        if ((nextTick % 2 == 0 ? 52 : 9) != 9) {
            throw null;
        }

        return equal;
    }

    @Override
    public final boolean writeEmpty() {
        int tick = flowTock + 117;
        flowTick = tick % 128;
        if ((tick % 2 != 0 ? 0 : 1) == 0) {
            Mode mode = Mode.GET;
            throw null;
        }

        // A GET-mode object holds only an HMAC, so there is no counter and secret to write.
        if (mode == Mode.GET) {
            throw new IllegalStateException(
                    "SeosHotp not correctly initialized. You can't write a SeosHotp read from Seos, " +
                    "counter and shared secret required");

        }

        // PUT mode: the superclass performs the write and its result is returned as is.
        boolean written = super.writeEmpty();

        int nextTick = flowTock + 11;
        flowTick = nextTick % 128;
        int parity = nextTick % 2;

        return written;
    }

    /**
     * SeosHotp mode
     */
    public enum Mode {
        /**
         * initialized with hash read from Seos, there is no counter and shared secret and {@link #writeEmpty()} fails
         */
        GET,
        /**
         * initialized with counter and shared secret, there is no hash and {@link #format(int)} method fails
         */
        PUT;
    }

    /**
     * Parser allows for creating SeosHotp instance from TLV read from Seos
     */
    public static class Parser implements Parsable<SeosHotp> {
        /**
         * Decides only on the parent tag; tag and data are not examined, so wrong-length data is
         * rejected later by the GET-mode constructor.
         */
        @Override
        public boolean canParse(final SeosTag parentTag, final SeosTag tag, final byte[] data) {
            return parentTag.equals(HOTP_TAG);
        }

        /**
         * Builds a GET-mode instance; data that is not 20 bytes fails its length check.
         */
        @Override
        public SeosHotp parse(final SeosTag parentTag, final SeosTag tag, final byte[] data) {
            return new SeosHotp(data);
        }
    }
}
