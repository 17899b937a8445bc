/*
 * SessionConfig encrypts and decrypts byte arrays with Bouncy Castle AES in CBC mode, using a key
 * that each subclass supplies through getKey. encrypt pads a trailing partial block, encrypts,
 * then moves the final cipher block back over the tail of the previous block and truncates, so the
 * output is exactly as long as the input; decrypt undoes this in reverse order. crypt builds a
 * fresh cipher for every call, rejects a key equal to expectedKey unless the instance is a
 * FixedKeyCipher, and wipes the key when done. All methods also update static counters shared
 * across instances, and decodeString builds the SecurityException message through methods it finds
 * by reflection.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * Encrypts/decrypts data using the key supplied by {@link #getKey()}.
 */
public abstract class SessionConfig {
    /**
     * Byte table that decodeName adds, entry by entry, to a running value when it builds a method
     * name; initCharTable sets it.
     */
    private static byte[] charTable = null;
    /**
     * Seed that decodeString passes to decodeName; it fixes the first character and the length of
     * the looked-up method name.
     */
    private static int nameOffset;
    /**
     * Source values for decodeString's key schedule; each one is mapped through a method found by
     * reflection before use.
     */
    private static int[] stringKeys;
    /**
     * decodeSeed and decodeState are counters that only decodeString updates.
     */
    private static int decodeSeed;
    private static int decodeState;
    /**
     * flowCounter and flowStep are counters that encrypt, decrypt, crypt, process and the static
     * initializer update on every call.
     */
    private static int flowCounter;
    private static int flowStep;

    /**
     * Key that only {@link FixedKeyCipher} may use.
     */
    static final byte[] expectedKey;

    static {
        // initCharTable and initStringKeys must run before decodeString, because decodeString
        // reads charTable (through decodeName) and stringKeys.
        nameOffset = 0;
        initCharTable();
        decodeSeed = 0;
        decodeState = 1;
        flowCounter = 0;
        flowStep = 1;
        initStringKeys();
        // An empty array makes decodeString store an empty string and return at once, so the
        // requested length is never used and the result is discarded.
        int[] encoded = {};
        int length = View.MeasureSpec.makeMeasureSpec(0, 0) + 32;
        Object[] out = new Object[1];
        decodeString(encoded, length, out);
        // Sixteen bytes from hex; crypt compares each key from getKey against this content with
        // Arrays.equals, so any subclass returning equal bytes matches.
        expectedKey = HexUtils.toBytes("00000000000000000000000000000000");
        // With flowStep still 1, next is 104, which is even, so the condition is false and
        // initialization completes.
        int next = flowStep + 103;
        flowCounter = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            throw null;
        }
    }

    /**
     * Runs one complete pass over input: getOutputSize gives an upper bound, processBytes writes
     * the whole blocks, doFinal flushes the rest, and copyOf trims the buffer to the bytes
     * actually written. With no padding configured, the input should be a whole number of 16-byte
     * blocks.
     */
    private static byte[] process(BufferedBlockCipher cipher, byte[] input) throws InvalidCipherTextException {
        int step = flowCounter + 37;
        flowStep = step % 128;
        int parity = step % 2;
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int written = cipher.processBytes(input, 0, input.length, output, 0);
        byte[] result = Arrays.copyOf(output, written + cipher.doFinal(output, written));
        int next = flowCounter + 31;
        flowStep = next % 128;
        int nextParity = next % 2;
        return result;
    }

    /**
     * Encrypts the data; a trailing partial block is handled by ciphertext stealing.
     */
    public final byte[] encrypt(byte[] data) {
        // The counter updates here do not affect the returned bytes.
        int step = flowStep + 29;
        int counter = step % 128;
        flowCounter = counter;
        int parity = step % 2;
        // Input aligned to 16 bytes, including an empty array, goes straight through CBC; only a
        // partial last block needs the stealing steps below.
        int remainder = data.length % 16;
        if (remainder == 0) {
            counter += 53;
            flowStep = counter % 128;
            int nextParity = counter % 2;
            return crypt(data, true);
        }
        // Rounds the length up to whole blocks: for 20 bytes, (20 - 1) / 16 + 1 = 2 blocks,
        // shifted left by 4 gives 32, with zero bytes appended.
        byte[] encrypted = crypt(data.length % 16 != 0 ? Arrays.copyOf(data, (data.length - 1) / 16 + 1 << 4) : data,
                true);
        // Index of the last complete plaintext block. For 20 bytes it is 0, and the input must be
        // at least 16 bytes long for it not to be negative.
        int lastFullBlock = data.length / 16 - 1;
        // Saves a copy of the final cipher block before it is written over the tail of the
        // previous block.
        byte[] lastBlock = new byte[16];
        int from = encrypted.length - 16;
        int end = from + 16;
        int to = 0;
        while (from < end) {
            lastBlock[to] = encrypted[from];
            from++;
            to++;
        }
        // Move the final cipher block over the tail of the last full block
        int target = (lastFullBlock << 4) + remainder;
        // For 20 bytes, target is 0 * 16 + 4 = 4, so the final block fills bytes 4 to 19. Only the
        // first 4 bytes of the first cipher block survive; the other 12 can be recovered when
        // decrypting. The temporary copy is zeroed as it is used.
        int index = 0;
        while ((index < 16 ? 1 : 0) == 1) {
            encrypted[target] = lastBlock[index];
            lastBlock[index] = 0;
            index++;
            target++;
        }
        // Truncating to the input length drops the bytes that were moved, so a 20-byte input gives
        // 20 bytes of ciphertext.
        byte[] result = Arrays.copyOf(encrypted, data.length);
        int next = flowStep + 117;
        flowCounter = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            throw null;
        }
        return result;
    }

    /**
     * Decrypts data produced by {@link #encrypt(byte[])}.
     */
    public final byte[] decrypt(byte[] data) {
        int step = flowStep + 11;
        int counter = step % 128;
        flowCounter = counter;
        int parity = step % 2;
        // decrypt expects data from encrypt: aligned input is plain CBC, otherwise at least 16
        // bytes with the stolen block last.
        int remainder = data.length % 16;
        int index = 0;
        // The branch runs only when remainder is nonzero, which selects the stolen-block path.
        if ((remainder == 0 ? 61 : 45) != 61) {
            // Each crypt call starts a new cipher, so this single block is decrypted by itself.
            // For 20 bytes it yields the 4 padded-tail bytes XORed with the first cipher block,
            // followed by the 12 cipher bytes that encrypt overwrote.
            byte[] lastBlock = crypt(Arrays.copyOfRange(data, data.length - 16, data.length), false);
            byte[] tail = Arrays.copyOf(lastBlock, remainder);
            byte[] stolen = Arrays.copyOfRange(lastBlock, remainder, lastBlock.length);
            // Adding the 12 recovered bytes back to the 4 surviving ones rebuilds the original
            // first cipher block, which then decrypts to the first 16 plaintext bytes.
            byte[] head = crypt(new FluentOutputStream().write(Arrays.copyOf(data, data.length - 16)).write(stolen).toByteArray(),
                    false);
            // The surviving 4 cipher bytes (offsets 0 to 3 for 20 bytes), XORed with the tail
            // computed above, give the last 4 plaintext bytes.
            byte[] partial = Arrays.copyOfRange(data, data.length - 16 - remainder, data.length - 16);
            for (; index < partial.length; index++) {
                partial[index] ^= tail[index];
            }
            return new FluentOutputStream().write(head).write(partial).toByteArray();
        }
        counter += 23;
        flowStep = counter % 128;
        int nextParity = counter % 2;
        // The counter updates around this call do not affect the returned bytes.
        byte[] result = crypt(data, false);
        int next = flowCounter + 71;
        flowStep = next % 128;
        if ((next % 2 == 0 ? 95 : 53) == 95) {
            throw null;
        }
        return result;
    }

    public SessionConfig() {
    }

    /**
     * Core AES-CBC pass used by encrypt and decrypt. Because init receives a bare KeyParameter
     * with no IV, every call starts CBC from a zero IV, and decrypt relies on this to decrypt its
     * stolen block separately.
     */
    private byte[] crypt(byte[] data, boolean forEncryption) {
        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbcBlockMode = new CBCBlockCipher(aesEngine);
        BufferedBlockCipher bufferedBlockCipher = new BufferedBlockCipher(cbcBlockMode);
        // getKey must return a fresh array on each call, because the finally block below fills it
        // with zeros.
        byte[] key = getKey();
        // The check runs only when the key content equals expectedKey; FixedKeyCipher is the only
        // type allowed to pass.
        if ((Arrays.equals(expectedKey, key) ? 65 : 79) != 79) {
            int step = flowCounter + 103;
            flowStep = step % 128;
            if ((step % 2 == 0 ? 6 : 64) != 64) {
                boolean fixedKey = this instanceof FixedKeyCipher;
                throw null;
            }
            // Any other subclass whose key equals expectedKey gets a SecurityException, so it
            // never reaches init or process.
            if (!(this instanceof FixedKeyCipher)) {
                int[] encoded = {};
                int length = (android.os.Process.myTid() >> 22) + 48;
                Object[] out = new Object[1];
                decodeString(encoded, length, out);
                String message = ((String) out[0]).intern();
                throw new SecurityException(message);
            }
        }
        // The key must have a valid AES length (16, 24 or 32 bytes), or init throws.
        bufferedBlockCipher.init(forEncryption, new KeyParameter(key));
        byte[] result;
        try {
            result = process(bufferedBlockCipher, data);
        } catch (InvalidCipherTextException e) {
            // A Bouncy Castle cipher error is wrapped as DATA_STORAGE_ENCRYPTION_FAILED. Unchecked
            // Bouncy Castle exceptions are not caught and pass through.
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // Whether process succeeds or fails, the cipher is re-keyed with a blank key so the
            // real key schedule is overwritten, and the caller's key array is zeroed.
            byte[] blankKey = new byte[16];
            bufferedBlockCipher.init(true, new KeyParameter(blankKey));
            Arrays.fill(key, (byte) 0);
        }
        int next = flowCounter + 7;
        flowStep = next % 128;
        if (next % 2 == 0) {
            int crash = 88 / 0;
        }
        return result;
    }

    /**
     * Sets the schedule source to an empty array. Because it is public, a later call replaces the
     * keys that decodeString reads.
     */
    public static void initStringKeys() {
        stringKeys = new int[]{};
    }

    /**
     * Resets the name table and its offset together, because decodeName reads both.
     */
    public static void initCharTable() {
        charTable = new byte[]{};
        nameOffset = 0;
    }

    /**
     * Builds a string from encoded, with two chars per int, and stores it in out[0]. It first maps
     * every stringKeys entry through a reflected int-to-int method that is cached under a fixed
     * key in ReflectionCache. It then processes pairs of ints as blocks through 16 rounds, with
     * two whitening words after the rounds. length must not exceed encoded.length * 2.
     */
    private static void decodeString(int[] encoded, int length, Object[] out) {
        if (encoded.length == 0) {
            out[0] = "";
            return;
        }
        try {
            BlockCipher state = new BlockCipher();
            char[] block = new char[4];
            char[] chars = new char[encoded.length * 2];
            int[] keys = SessionConfig.stringKeys;
            Throwable failure;
            decode: {
                if ((keys != null ? 1 : 0) != 0) {
                    int next = decodeSeed + 23;
                    decodeState = next % 128;
                    int count;
                    int[] resolved;
                    int start;
                    // The parity of the counter decides whether mapping starts at entry 0 or 1;
                    // when it starts at 1, resolved[0] stays 0.
                    if ((next % 2 == 0 ? 0 : 1) != 0) {
                        count = keys.length;
                        resolved = new int[count];
                        start = 0;
                    } else {
                        count = keys.length;
                        resolved = new int[count];
                        start = 1;
                    }
                    for (; start < count; start++) {
                        int step = decodeSeed + 47;
                        decodeState = step % 128;
                        int parity = step % 2;
                        int key = keys[start];
                        int value;
                        try {
                            Object[] args = {key};
                            Map cache = ReflectionCache.cache;
                            Object method = cache.get(463610232);
                            if (method == null) {
                                method = ((Class) ReflectionCache.resolveClass(922
                                        - TextUtils.indexOf("", "", 0), (char) TextUtils.getTrimmedLength(""),
                                        (ViewConfiguration.getTouchSlop() >> 8) + 17)).getMethod("", int.class);
                                cache.put(463610232, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                        resolved[start] = value;
                    }
                    keys = resolved;
                }
                int keyCount = keys.length;
                int[] schedule = new int[keyCount];
                int[] source = SessionConfig.stringKeys;
                if ((source != null ? 80 : 12) == 80) {
                    int sourceLength = source.length;
                    int[] resolved = new int[sourceLength];
                    for (int index = 0; index < sourceLength; index++) {
                        int key = source[index];
                        int value;
                        try {
                            Object[] args = {key};
                            Map cache = ReflectionCache.cache;
                            Object method = cache.get(463610232);
                            if (method == null) {
                                method = ((Class) ReflectionCache.resolveClass(922
                                        - (ViewConfiguration.getTapTimeout() >> 16), (char) Color.blue(0),
                                        TextUtils.getTrimmedLength("") + 17)).getMethod("", int.class);
                                cache.put(463610232, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break decode;
                        }
                        resolved[index] = value;
                    }
                    source = resolved;
                }
                // The schedule needs at least 18 entries, because the rounds read schedule[0..15]
                // and the whitening reads schedule[16] and schedule[17].
                System.arraycopy(source, 0, schedule, 0, keyCount);
                // state.index selects the current pair of ints; the reflected call at the end of
                // each block advances it, and the loop ends once it reaches encoded.length.
                state.index = 0;
                rounds: while (true) {
                    int position = state.index;
                    if (position >= encoded.length) {
                        out[0] = new String(chars, 0, length);
                        return;
                    }
                    int word = encoded[position];
                    // The high and low halves of the two ints become the four chars of the block;
                    // left and right are rebuilt from them.
                    char high1 = block[0] = (char) (word >> 16);
                    char low1 = block[1] = (char) word;
                    char high2 = block[2] = (char) (encoded[position + 1] >> 16);
                    position++;
                    char low2 = block[3] = (char) encoded[position];
                    state.left = (high1 << 16) + low1;
                    state.right = (high2 << 16) + low2;
                    // swapKeys is applied to the schedule before and after each block.
                    BlockCipher.swapKeys(schedule);
                    int next = decodeSeed + 31;
                    decodeState = next % 128;
                    int nextParity = next % 2;
                    for (int round = 0; round < 16; round++) {
                        int step = decodeSeed + 55;
                        decodeState = step % 128;
                        int parity = step % 2;
                        // In each round, left is XORed with that round's key and passed to
                        // roundFunction; the reflected method combines the result with the state,
                        // and the halves are then swapped.
                        int mixed = BlockCipher.roundFunction(state.left ^= schedule[round]);
                        int value;
                        try {
                            Object[] args = new Object[4];
                            args[3] = state;
                            args[2] = state;
                            args[1] = mixed;
                            args[0] = state;
                            Map cache = ReflectionCache.cache;
                            Object method = cache.get(-1767166647);
                            if (method == null) {
                                method = ((Class) ReflectionCache.resolveClass(-16777035 - Color.rgb(0, 0, 0),
                                        (char) (18064 - (ViewConfiguration.getTapTimeout() >> 16)),
                                        53 - TextUtils.indexOf("", "", 0, 0)))
                                        .getMethod("", Object.class, int.class, Object.class, Object.class);
                                cache.put(-1767166647, method);
                            }
                            value = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break rounds;
                        }
                        state.left = state.right;
                        state.right = value;
                    }
                    int left = state.left;
                    int right = state.right;
                    int newRight = left ^ schedule[16];
                    state.right = newRight;
                    int newLeft = right ^ schedule[17];
                    state.left = newLeft;
                    block[0] = (char) (newLeft >>> 16);
                    block[1] = (char) newLeft;
                    block[2] = (char) (newRight >>> 16);
                    block[3] = (char) newRight;
                    BlockCipher.swapKeys(schedule);
                    int offset = state.index;
                    // Each block writes four chars starting at index * 2, next to the output of
                    // the previous block.
                    chars[offset * 2] = block[0];
                    chars[offset * 2 + 1] = block[1];
                    chars[offset * 2 + 2] = block[2];
                    chars[offset * 2 + 3] = block[3];
                    try {
                        Object[] args = {state, state};
                        Map cache = ReflectionCache.cache;
                        Object method = cache.get(-1262417949);
                        if (method == null) {
                            Class owner = (Class) ReflectionCache.resolveClass((ViewConfiguration.getScrollDefaultDelay()
                                    >> 16) + 1761, (char) (-1 - TextUtils.lastIndexOf("", '0')),
                                    19 - (ViewConfiguration.getEdgeSlop() >> 16));
                            int offsetValue = nameOffset;
                            byte nameByte = (byte) offsetValue;
                            Object[] name = new Object[1];
                            // The method name is built from nameOffset before the reflected
                            // lookup, and the method is cached after the first success.
                            decodeName((byte) (offsetValue - 1), nameByte, (byte) nameByte, name);
                            method = owner.getMethod((String) name[0], Object.class, Object.class);
                            cache.put(-1262417949, method);
                        }
                        ((Method) method).invoke(null, args);
                    } catch (Throwable thrown) {
                        failure = thrown;
                        break;
                    }
                    int step = decodeState + 23;
                    decodeSeed = step % 128;
                    int parity = step % 2;
                }
            }
            // Every break lands here with failure set. A reflective wrapper is unwrapped so that
            // its cause is thrown, otherwise failure itself is thrown.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // Any throwable, checked or not, is rethrown unchanged without a throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * The name has 1 - count * 4 bytes. The first byte comes from seed, and each later byte adds
     * the next table entry, read from index + 5 onward, to the running value. String(byte[], int)
     * uses its second argument as the high byte of every char.
     */
    private static void decodeName(int index, short seed, byte count, Object[] out) {
        int position = index + 4;
        int value = 117 - seed * 4;
        int length = 1 - count * 4;
        byte[] table = charTable;
        byte[] result = new byte[length];
        int written;
        if (table == null) {
            written = 0;
            value = position + value;
        } else {
            written = 0;
        }
        while (true) {
            result[written] = (byte) value;
            position++;
            if (++written == length) {
                out[0] = new String(result, 0);
                return;
            }
            value = table[position] + value;
        }
    }

    /**
     * Must return a new array on every call, since crypt zeroes it after use.
     */
    public abstract byte[] getKey();

    /**
     * The unchecked cast to T lets checked throwables escape without being declared. The
     * RuntimeException return type lets callers write throw rethrow(x), but the method always
     * throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
