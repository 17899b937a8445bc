/*
 * Holds an ordered list of TaskProviders and hands out the task from the first provider whose task
 * is not ready, or the last task if every one is ready. Building it with an empty list throws an
 * IllegalStateException whose message comes from the static decode routine. decode maps encoded
 * input through a character table and a key. Each table entry and the key first pass through
 * methods found by reflection and kept in ReflectionCache.methodCache, and decodeName builds those
 * method names from nameData. Static counters shared by all calls are updated on the way and pick
 * which branch runs. Reflective failures are rethrown unchecked, with the wrapped cause preferred.
 */
package com.assaabloy.mobilekeys.api.internal.task;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ConnectionFactory implements TaskProvider {

    /**
     * Byte deltas read by decodeName, each subtracted from the running value to get the next byte;
     * initData sets it.
     */
    private static byte[] nameData = null;
    /**
     * Only its low three bits are used, as the seed passed to decodeName from decode.
     */
    private static int nameSeed;
    /**
     * These counters are stored as a sum modulo 128, so they stay in 0..127; the parity of the sum
     * picks a branch.
     */
    private static int decodeCounter;
    private static int decodeState;
    private static int flowCounter;
    private static int flowState;
    /**
     * When false, decode takes the int-code path; when true, decode falls through to the char path
     * once the byte path is skipped.
     */
    private static boolean decodeChars;
    /**
     * When true, decode reads the byte form and returns from that path.
     */
    private static boolean decodeBytes;
    /**
     * Alphabet indexed by each input code plus or minus the offset; when non-null, each entry is
     * first mapped through a reflected method.
     */
    private static char[] table;
    /**
     * Passed through a reflected method, and the int it returns is subtracted from (or in one
     * branch added to) each looked-up character.
     */
    private static int tableKey;
    /**
     * Providers in the order getTask consults them.
     */
    private final List<TaskProvider> steps;

    static {
        nameSeed = 0;
        // initData sets nameSeed to 65, so the 0 above does not survive; 65 & 7 is 1, which is the
        // seed decode later passes to decodeName.
        initData();
        decodeCounter = 0;
        decodeState = 1;
        flowCounter = 0;
        flowState = 1;
        decodeChars = true;
        decodeBytes = true;
        table = new char[]{};
        tableKey = 2069600845;
    }

    public ConnectionFactory(final List<TaskProvider> steps) {
        if (!steps.isEmpty()) {
            this.steps = steps;
            return;
        }
        // For any jump tap timeout below 65536 the right shift by 16 yields 0, so offset is 127.
        int offset = 127 - (ViewConfiguration.getJumpTapTimeout() >> 16);
        Object[] result = new Object[1];
        // Codes and chars are null, so only the byte path can read input here, which depends on
        // decodeBytes being true.
        decode(null, null, offset,
                "",
                result);
        // intern returns the canonical String instance for the decoded message.
        String message = ((String) result[0]).intern();
        throw new IllegalStateException(message);
    }

    // Decodes a string from one of the three encoded forms into result[0].
    private static void decode(int[] codes, String chars, int offset, String bytes, Object[] result) {
        try {
            // ISO-8859-1 turns each char 0..255 into exactly one byte. Java bytes are signed, so
            // the offset is added before indexing: a byte of -5 with offset 127 reads table index
            // 122.
            byte[] byteCodes = bytes != null ? bytes.getBytes("ISO-8859-1") : null;
            char[] charCodes = chars != null ? chars.toCharArray() : null;
            DecoderState writer = new DecoderState();
            char[] alphabet = ConnectionFactory.table;
            Throwable error;
            // Any reflective failure stores the Throwable in error and leaves this block, which
            // lands on the rethrow after it.
            decoding: {
                // The table entries are mapped into a fresh array, and the alphabet is only
                // swapped for it after every entry is done.
                if (alphabet != null) {
                    int length = alphabet.length;
                    char[] mapped = new char[length];
                    int index = 0;
                    while (index < length) {
                        // Both parity branches call the same method, cached under 1955049735. The
                        // class lookup and name building run only when the cache has no entry for
                        // that key.
                        int counter = decodeCounter + 93;
                        decodeState = counter % 128;
                        if (counter % 2 != 0) {
                            char value = alphabet[index];
                            char charValue;
                            try {
                                Object[] args = {(int) value};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(1955049735);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.loadClass(2185
                                            - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                            (char) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 847),
                                            TextUtils.getCapsMode("", 0, 0) + 20);
                                    // Masking with 7 keeps the seed in 0..7. With nameSeed 65 it
                                    // is 1, and seedLess is 0, which makes decodeName build a
                                    // one-byte name.
                                    byte seed = (byte) (nameSeed & 7);
                                    byte seedLess = (byte) (seed - 1);
                                    Object[] name = new Object[1];
                                    decodeName(seed, seedLess, seedLess, name);
                                    method = type.getMethod((String) name[0], int.class);
                                    cache.put(1955049735, method);
                                }
                                // The reflected method takes the entry as an int and returns a
                                // Character, which is unboxed into the mapped table.
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                error = thrown;
                                break decoding;
                            }
                            mapped[index] = charValue;
                            index++;
                        } else {
                            char value = alphabet[index];
                            char charValue;
                            try {
                                Object[] args = {(int) value};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(1955049735);
                                if (method == null) {
                                    int classId = 2185 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                                    long uptimeMillis = SystemClock.uptimeMillis();
                                    Class type = (Class) ReflectionCache.loadClass(classId,
                                            (char) ((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 846),
                                            20 - ExpandableListView.getPackedPositionType(0L));
                                    byte seed = (byte) (nameSeed & 7);
                                    byte seedLess = (byte) (seed - 1);
                                    Object[] name = new Object[1];
                                    decodeName(seed, seedLess, seedLess, name);
                                    method = type.getMethod((String) name[0], int.class);
                                    cache.put(1955049735, method);
                                }
                                charValue = (Character) ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                error = thrown;
                                break decoding;
                            }
                            mapped[index] = charValue;
                            index *= 0;
                        }
                    }
                    // The counter update here changes only shared state; the mapped array then
                    // replaces the alphabet for all later lookups.
                    int counter = decodeCounter + 1;
                    decodeState = counter % 128;
                    int parity = counter % 2;
                    alphabet = mapped;
                }
                // The key is converted once per call through a second cached method, stored under
                // -2058747952.
                int key = ConnectionFactory.tableKey;
                int keyValue;
                try {
                    Object[] args = {key};
                    Map cache = ReflectionCache.methodCache;
                    Object method = cache.get(-2058747952);
                    if (method == null) {
                        method = ((Class) ReflectionCache.loadClass(-16776277 - Color.rgb(0, 0, 0),
                                (char) KeyEvent.keyCodeFromString(""), KeyEvent.keyCodeFromString("") + 17))
                                .getMethod("", int.class);
                        cache.put(-2058747952, method);
                    }
                    keyValue = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    error = thrown;
                    break decoding;
                }
                // Output is written in reverse of the input order. With end reduced to length-1,
                // position p reads byteCodes[length-1-p], so for three bytes position 0 reads
                // index 2. The loop ends only once the reflected call has moved writer.index up to
                // writer.length.
                if (ConnectionFactory.decodeBytes) {
                    char[] decoded = new char[writer.length = byteCodes.length];
                    writer.index = 0;
                    while (true) {
                        int position = writer.index;
                        int end = writer.length;
                        if (position >= end) {
                            result[0] = new String(decoded);
                            return;
                        }
                        int counter = decodeCounter + 61;
                        decodeState = counter % 128;
                        int parity = counter % 2;
                        end--;
                        decoded[position] = (char) (alphabet[byteCodes[end - position] + offset] - keyValue);
                        try {
                            Object[] args = {writer, writer};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                int classId = (ViewConfiguration.getJumpTapTimeout() >> 16) + 1634;
                                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                                Class type = (Class) ReflectionCache.loadClass(classId,
                                        (char) (1135
                                        - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)),
                                        19 - (ViewConfiguration.getScrollBarFadeDuration() >> 16));
                                // Seed 0 with zero byte seeds gives decodeName a start value of
                                // 103 and a length of 1, so no nameData bytes are read.
                                byte seed = (byte) 0;
                                byte seedCopy = seed;
                                Object[] name = new Object[1];
                                decodeName(seed, seedCopy, seedCopy, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            // advances the writer to the next position
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            error = thrown;
                            break decoding;
                        }
                    }
                }
                // The int-code path subtracts the offset instead of adding it and moves the index
                // itself rather than through reflection. It also reads the codes in reverse.
                if (!ConnectionFactory.decodeChars) {
                    int position = 0;
                    char[] decoded = new char[writer.length = codes.length];
                    while (true) {
                        writer.index = position;
                        position = writer.index;
                        int end = writer.length;
                        if (position >= end) {
                            break;
                        }
                        end--;
                        decoded[position] = (char) (alphabet[codes[end - position] - offset] - keyValue);
                        position++;
                    }
                    String text = new String(decoded);
                    // This path updates decodeCounter from decodeState, the reverse of the other
                    // paths.
                    int counter = decodeState + 43;
                    decodeCounter = counter % 128;
                    int parity = counter % 2;
                    result[0] = text;
                    return;
                }
                // Both parity branches allocate the same array; only the counter update differs.
                int counter = decodeCounter + 27;
                decodeState = counter % 128;
                char[] decoded;
                if (counter % 2 != 0) {
                    decoded = new char[writer.length = charCodes.length];
                } else {
                    decoded = new char[writer.length = charCodes.length];
                }
                writer.index = 0;
                while (true) {
                    int position = writer.index;
                    int end = writer.length;
                    if (position >= end) {
                        result[0] = new String(decoded);
                        return;
                    }
                    int step = decodeCounter + 43;
                    decodeState = step % 128;
                    // In the even branch the code index is end shifted right by position and
                    // keyValue is added. In the odd branch the input is read in reverse and
                    // keyValue is subtracted.
                    if (step % 2 == 0) {
                        decoded[position] = (char) (alphabet[charCodes[end * 1 >> position] + offset] + keyValue);
                        try {
                            Object[] args = {writer, writer};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                                Class type = (Class) ReflectionCache.loadClass((globalActionKeyTimeout
                                        < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 1633,
                                        (char) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)
                                        + 1133), KeyEvent.keyCodeFromString("") + 19);
                                byte seed = (byte) 0;
                                byte seedCopy = seed;
                                Object[] name = new Object[1];
                                decodeName(seed, seedCopy, seedCopy, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            error = thrown;
                            // This break leaves only the while loop. Because the labeled block
                            // ends right after it, control still reaches the rethrow with error
                            // set.
                            break;
                        }
                    } else {
                        end--;
                        decoded[position] = (char) (alphabet[charCodes[end - position] - offset] - keyValue);
                        try {
                            Object[] args = {writer, writer};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-397210164);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.loadClass(1634
                                        - TextUtils.getTrimmedLength(""),
                                        (char) (1133 - TextUtils.lastIndexOf("", '0')),
                                        19 - TextUtils.getOffsetAfter("", 0));
                                byte seed = (byte) 0;
                                byte seedCopy = seed;
                                Object[] name = new Object[1];
                                decodeName(seed, seedCopy, seedCopy, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-397210164, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            error = thrown;
                            break;
                        }
                    }
                }
            }
            // Method.invoke wraps exceptions from the called method in InvocationTargetException,
            // so throwing the cause surfaces the original exception.
            Throwable cause = error.getCause();
            if (cause != null) {
                throw cause;
            }
            throw error;
        } catch (Throwable thrown) {
            // Every Throwable, including checked ones, leaves decode unchecked through rethrow.
            throw rethrow(thrown);
        }
    }

    // Builds a method name from nameData into result[0].
    private static void decodeName(int seed, byte offsetSeed, byte lengthSeed, Object[] result) {
        // The three seeds set the start: position = 4 - 4*offsetSeed, length = 1 - 2*lengthSeed,
        // value = 103 - 5*seed. With lengthSeed 0 the length is 1.
        int position = 4 - offsetSeed * 4;
        int length = 1 - lengthSeed * 2;
        int value = 103 - seed * 5;
        byte[] data = nameData;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index;
        // With no data, the start value drops by last and the read position moves on; for a length
        // of 1 the loop returns before any data is read.
        if (data == null) {
            value += -last;
            position++;
            index = 0;
        } else {
            index = 0;
        }
        while (true) {
            decoded[index] = (byte) value;
            if (index == last) {
                // The hibyte argument 0 makes each char the unsigned byte value, in the range
                // 0..255.
                result[0] = new String(decoded, 0);
                return;
            }
            // Each later byte is the previous value minus the next delta from nameData.
            byte delta = data[position];
            index++;
            value += -delta;
            position++;
        }
    }

    /**
     * Runs from the static initializer before the fields after it are set. Being public, it can
     * also reset nameData and nameSeed later.
     */
    public static void initData() {
        nameData = new byte[]{};
        nameSeed = 65;
    }

    // Returns the first task that is not ready, or the last one.
    @Override
    public final Task getTask() {
        // Providers are asked in order and those after the first non-ready task are never called;
        // tasks from earlier providers are dropped.
        Iterator<TaskProvider> iterator = this.steps.iterator();
        int counter = flowState + 39;
        flowCounter = counter % 128;
        int parity = counter % 2;
        Task task = null;
        while (iterator.hasNext()) {
            task = iterator.next().getTask();
            if (!task.isReady()) {
                break;
            }
        }
        int next = flowCounter + 37;
        flowState = next % 128;
        if (next % 2 != 0) {
            return task;
        }
        int unreachable = 35 / 0;
        return task;
    }

    /**
     * T is inferred as RuntimeException at the call site, and erasure makes the cast a no-op. A
     * checked Throwable is therefore thrown without being declared, and the return type lets
     * callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
