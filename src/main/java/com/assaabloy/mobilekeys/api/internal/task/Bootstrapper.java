/*
 * Runs a task handed out by a TaskProvider exactly once and rejects any further run. On the first
 * run it takes the Task from the provider, wraps it in a TaskRunner, passes that to the Executor
 * and drops the provider. A later run does not touch the task. It builds a message with decodeByte
 * and throws it as an IllegalStateException. decodeByte puts a string together from static tables
 * and from helper methods that it finds by reflection and keeps in ReflectionCache.methodCache,
 * and it uses mapChar to build the method names.
 */
package com.assaabloy.mobilekeys.api.internal.task;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;

public final class Bootstrapper implements Runnable {

    private static byte[] dataPrimary = null;
    private static int dataSecondary = 201;
    private static short[] dataAlternateShorts;

    /**
     * Each of these counters is recomputed as (another counter + a positive constant) % 128 and
     * starts at 0 or 1, so each stays in 0..127.
     */
    private static int decodeFlowIn;
    private static int decodeFlowOut;
    private static int runFlowOut;
    private static int runFlowIn;
    /**
     * These keys go into the reflective helper calls, and charOffset and indexOffset are also
     * XORed with a long constant and narrowed to int to shift lengths and positions.
     */
    private static int resourceCount = 1568344343;
    private static int charOffset = 1323303292;
    private static int indexOffset = 2000939079;
    /**
     * Byte table that decodeByte copies and transforms on each call, and the static block sets it
     * to an empty array.
     */
    private static byte[] resourceFallback;
    private final Executor executor;
    /**
     * Resets dataPrimary to an empty array and dataSecondary to 201. The static block calls it
     * before setting the other statics, and because it is public it can reset them again later.
     */
    public static void initData(){
        dataPrimary = new byte[]{};
        dataSecondary = 201;
    }
    /**
     * Set once the first run has handed off its task, and every later run then takes the throwing
     * branch.
     */
    private boolean started = false;
    private TaskProvider provider;
    static {
        initData();
        decodeFlowIn = 0;
        decodeFlowOut = 1;
        runFlowOut = 0;
        runFlowIn = 1;
        resourceFallback = new byte[] { };
    }
    public Bootstrapper(TaskProvider provider, Executor executor) {
        this.provider = provider;
        this.executor = executor;
    }
    /**
     * Builds a string of length 1 - 3 * lengthSeed into out[0]. Each character after the first
     * adds the next dataPrimary byte to the value before it, so the characters are running sums.
     */
    private static void mapChar(int indexSeed, byte valueSeed, byte lengthSeed, Object[] out) {
        // Every call in this file passes lengthSeed 0, so length is 1 and the loop returns after
        // writing one value without reading data.
        int length = 1 - lengthSeed * 3;
        int index = indexSeed * 3 + 4;
        int value = valueSeed * 2 + 118;
        byte[] data = dataPrimary;
        byte[] result = new byte[length];
        int position;
        // When dataPrimary is null, index moves forward by one and its old value is added into the
        // starting value.
        if (data == null) {
            int next = index;
            next++;
            position = 0;
            value = index + value;
            index = next;
        } else {
            position = 0;
        }
        while (true) {
            result[position] = (byte) value;
            if (++position == length) {
                // The String(byte[], int hibyte) constructor with hibyte 0 turns each byte b into
                // the char (b & 0xff).
                out[0] = new String(result, 0);
                return;
            }
            byte step = data[index];
            index++;
            value = step + value;
        }
    }

    /**
     * Writes into output[0] a string built one character at a time. The first character comes from
     * a reflective helper, and each later one is the previous character plus ((table entry +
     * shift) ^ xorKey), with table entries read backwards from a start index.
     */
    private static void decodeByte(int mode, int seed, byte xorKey, short shift, int offset, Object[] output) {
        try {
            DecoderState state = new DecoderState();
            StringBuilder builder = new StringBuilder();
            int charKey = charOffset;
            Throwable failure;
            // Each failing reflective call breaks out of this labelled block to the unwrapping
            // code below it and skips writing the output.
            failed: {
                int length;
                int lengthFlag;
                try {
                    Object[] arguments = new Object[2];
                    arguments[1] = charKey;
                    arguments[0] = seed;
                    Map cache = ReflectionCache.methodCache;
                    // The Method is found once and stored under a fixed key, and later calls take
                    // it from the cache without looking up the class again.
                    Object method = cache.get(-64891814);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.resolveClass((ViewConfiguration.getScrollBarFadeDuration()
                                >> 16) + 2047, (char) (Drawable.resolveOpacity(0, 0) + 64427),
                                19 - TextUtils.indexOf("", ""));
                        byte zero = (byte) 0;
                        byte sameZero = (byte) zero;
                        Object[] nameOut = new Object[1];
                        mapChar(zero, sameZero, (byte) sameZero, nameOut);
                        String name = (String) nameOut[0];
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        method = type.getMethod(name, parameterTypes);
                        cache.put(-64891814, method);
                    }
                    length = (Integer) ((Method) method).invoke(null, arguments);
                    // A helper result of -1 selects the table path below, and any other value is
                    // used directly as the string length.
                    lengthFlag = length == -1 ? 3 : 4;
                } catch (Throwable e) {
                    failure = e;
                    break failed;
                }
                int fromTable;
                if (lengthFlag != 4) {
                    fromTable = 1;
                } else {
                    fromTable = 0;
                }
                if (fromTable != 0) {
                    byte[] table = resourceFallback;
                    if (table != null) {
                        int tableLength = table.length;
                        byte[] decoded = new byte[tableLength];
                        // Each table byte goes through a second cached helper, and the transformed
                        // copy replaces the local table reference without touching the static
                        // field.
                        for (int index = 0; (index < tableLength ? 0 : 1) != 1; index++) {
                            int flow = decodeFlowIn + 39;
                            decodeFlowOut = flow % 128;
                            int parity = flow % 2;
                            byte raw = table[index];
                            byte value;
                            try {
                                Object[] arguments = {(int) raw};
                                Map cache = ReflectionCache.methodCache;
                                Object method = cache.get(-1635358463);
                                if (method == null) {
                                    int classId = KeyEvent.normalizeMetaState(0) + 1389;
                                    char classKey = (char) (android.os.Process.getGidForName("") + 1);
                                    long cpuTime = android.os.Process.getElapsedCpuTime();
                                    Class type = (Class) ReflectionCache.resolveClass(classId, classKey,
                                            (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1) + 23);
                                    byte zero = (byte) 0;
                                    byte one = (byte) (zero + 1);
                                    Object[] nameOut = new Object[1];
                                    mapChar(zero, one, (byte) (one - 1), nameOut);
                                    method = type.getMethod((String) nameOut[0], int.class);
                                    cache.put(-1635358463, method);
                                }
                                value = (Byte) ((Method) method).invoke(null, arguments);
                            } catch (Throwable e) {
                                failure = e;
                                break failed;
                            }
                            decoded[index] = value;
                        }
                        table = decoded;
                    }
                    if (table != null) {
                        byte[] source = resourceFallback;
                        int indexKey = indexOffset;
                        int position;
                        try {
                            Object[] arguments = new Object[2];
                            arguments[1] = indexKey;
                            arguments[0] = offset;
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-64891814);
                            if (method == null) {
                                int classId = Color.rgb(0, 0, 0) + 16779263;
                                char classKey = (char) (Color.rgb(0, 0, 0) + 16841643);
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                Class type = (Class) ReflectionCache.resolveClass(classId, classKey,
                                        (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 18);
                                byte zero = (byte) 0;
                                byte sameZero = (byte) zero;
                                Object[] nameOut = new Object[1];
                                mapChar(zero, sameZero, (byte) sameZero, nameOut);
                                String name = (String) nameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                method = type.getMethod(name, parameterTypes);
                                cache.put(-64891814, method);
                            }
                            position = (Integer) ((Method) method).invoke(null, arguments);
                        } catch (Throwable e) {
                            failure = e;
                            break failed;
                        }
                        // The length comes from a single table byte XORed with the long constant
                        // and narrowed to byte, plus charOffset narrowed the same way.
                        length = (byte) ((byte) (int) (source[position] ^ 0xfdcebb714ee0016eL)
                                + (int) (charOffset ^ 0xfdcebb714ee0016eL));
                    } else {
                        length = (short) ((short) (int) (dataAlternateShorts[offset + (int) (indexOffset ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (charOffset ^ 0xfdcebb714ee0016eL));
                    }
                }
                // A length of zero or less skips the loop and gives an empty string.
                if (length > 0) {
                    // Reads start at this index and move down one entry per character.
                    state.index = offset + length - 2 + (int) (indexOffset ^ 0xfdcebb714ee0016eL) + (fromTable != 0 ? 1 : 0);
                    int countKey = resourceCount;
                    Object appended;
                    try {
                        Object[] arguments = new Object[4];
                        arguments[3] = builder;
                        arguments[2] = countKey;
                        arguments[1] = mode;
                        arguments[0] = state;
                        Map cache = ReflectionCache.methodCache;
                        Object method = cache.get(466111261);
                        if (method == null) {
                            float minVolume = AudioTrack.getMinVolume();
                            Class type = (Class) ReflectionCache.resolveClass(2535
                                    - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                    (char) (Color.argb(0, 0, 0, 0) + 10579), TextUtils.getTrimmedLength("") + 19);
                            Class[] parameterTypes = new Class[4];
                            parameterTypes[0] = Object.class;
                            parameterTypes[2] = parameterTypes[1] = int.class;
                            parameterTypes[3] = Object.class;
                            method = type.getMethod("", parameterTypes);
                            cache.put(466111261, method);
                        }
                        // The helper gets the state and the builder, and the object it returns is
                        // treated as the builder that receives the first character.
                        appended = ((Method) method).invoke(null, arguments);
                    } catch (Throwable e) {
                        failure = e;
                        break failed;
                    }
                    ((StringBuilder) appended).append(state.currentChar);
                    // previousChar starts the delta chain that the loop extends.
                    state.previousChar = state.currentChar;
                    byte[] table = resourceFallback;
                    if (table != null) {
                        int tableLength = table.length;
                        byte[] decoded = new byte[tableLength];
                        int index = 0;
                        while ((index < tableLength ? 13 : 97) == 13) {
                            int flow = decodeFlowIn + 73;
                            decodeFlowOut = flow % 128;
                            if (flow % 2 == 0) {
                                decoded[index] = (byte) (int) (table[index] / -157982841582386834L);
                                index <<= 0;
                                continue;
                            }
                            decoded[index] = (byte) (int) (table[index] ^ 0xfdcebb714ee0016eL);
                            index++;
                        }
                        table = decoded;
                    }
                    int useTable;
                    if (table != null) {
                        int flow = decodeFlowOut + 63;
                        decodeFlowIn = flow % 128;
                        if (flow % 2 == 0) {
                            useTable = 1;
                        } else {
                            useTable = 0;
                        }
                    } else {
                        useTable = 0;
                    }
                    // count starts at 1 because one character is already appended, so the loop
                    // adds length - 1 more. For example, length 3 gives the helper's character
                    // plus two from the loop.
                    state.count = 1;
                    while (state.count < length) {
                        int flow = decodeFlowIn + 9;
                        int flowOut = flow % 128;
                        decodeFlowOut = flowOut;
                        decoded: {
                            fromShorts: {
                                if ((flow % 2 == 0 ? 0 : 1) != 0) {
                                    if (useTable == 0) {
                                        break fromShorts;
                                    }
                                } else {
                                    int trap = 81 / 0;
                                    if (useTable == 0) {
                                        break fromShorts;
                                    }
                                }
                                flowOut += 63;
                                decodeFlowIn = flowOut % 128;
                                int parity = flowOut % 2;
                                byte value = (byte) (int) (resourceFallback[state.index--] ^ 0xfdcebb714ee0016eL);
                                // The sum is cast to char, so it wraps modulo 65536. For example,
                                // previous 100, value 5, shift 0 and xorKey 0 give 105.
                                state.currentChar = (char) (state.previousChar + ((byte) (value + shift) ^ xorKey));
                                break decoded;
                            }
                            // The short table uses the same formula as the byte table, with a
                            // 16-bit value.
                            short value = (short) (int) (dataAlternateShorts[state.index--] ^ 0xfdcebb714ee0016eL);
                            state.currentChar = (char) (state.previousChar + ((short) (value + shift) ^ xorKey));
                            flowOut += 89;
                            decodeFlowIn = flowOut % 128;
                            int parity = flowOut % 2;
                        }
                        builder.append(state.currentChar);
                        state.previousChar = state.currentChar;
                        state.count++;
                    }
                }
                // The result goes back through the one-element array because the method returns
                // void.
                output[0] = builder.toString();
                return;
            }
            // Method.invoke wraps a target's exception in InvocationTargetException, so rethrowing
            // the cause brings back the original exception, and a throwable with no cause is
            // rethrown as it is.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // rethrow throws on its own, so this throw statement only satisfies the compiler.
            throw rethrow(undeclared);
        }
    }

/**
 * The first call starts the task, and each later call throws an IllegalStateException whose
 * message is built by decodeByte.
 */
@Override

    public final void run() {
        int flow = runFlowIn + 31;
        runFlowOut = flow % 128;
        int parity = flow % 2;
        if (!started) {
            // If getTask throws, started stays false and the provider is kept, so the next run
            // tries again.
            Task task = provider.getTask();
            started = true;
            // The task runs on the executor's thread and not on the caller's.
            executor.execute(new TaskRunner(task));
            // The provider is no longer needed because started is now true, and clearing it
            // releases the reference.
            provider = null;
            int nextFlow = runFlowOut + 55;
            runFlowIn = nextFlow % 128;
            int nextParity = nextFlow % 2;
            return;
        }
        // These decodeByte arguments are computed from system values such as minimum volume, touch
        // slop and thread id.
        float minVolume = AudioTrack.getMinVolume();
        int mode = -328927269 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
        int seed = 9 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
        byte xorKey = (byte) Gravity.getAbsoluteGravity(0, 0);
        short shift = (short) (ViewConfiguration.getTouchSlop() >> 8);
        int offset = -967043369 - (android.os.Process.myTid() >> 22);
        Object[] objects;
        Object[] result = objects = new Object[1];
        decodeByte(mode, seed, xorKey, shift, offset, objects);
        // The interned message becomes the exception text for this repeated run.
        String message = ((String) result[0]).intern();
        throw new IllegalStateException(message);
    }

    // Lets a checked Throwable escape without being declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast does no runtime check and the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
