package app.crypto;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import security.Channel;
import security.KeyBuilder;
import security.SymmetricKey;

import framework.BaseApplet;
import framework.BufferOverflowException;
import framework.ByteUtils2;
import framework.ArrayUtils2;
import framework.Packet;

import app.codec.ByteCodec;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import crypto.keys.HybridCipher;
import cipher.CipherReader;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class BlockCipherStream extends BaseApplet implements BufferAccess {

    private static byte[] nameBytes = null;
    private static int nameKey = 0;
    private static byte[] methodNameBytes = null;
    private static int methodNameKey = 0;
    private static int decodeCounter;
    private static int decodeIndex;
    private static int opaqueCounter;
    private static int opaqueIndex;
    private static int charKey;

    private final Channel session;
    private final CipherReader cipherReader2;
    private final CipherReader cipherHolder;
    private short blockOffset;
    private short dataLength;
    private short flagsWord;
    private short fileSize;
    private short keyOffset;
    private short gap;
    private boolean parsed;
    private Object[] blocks;
    private boolean dirty;
    private byte[] buffer = new byte[17];
    private short allocatedCount;
    private short lengthB;

    public BlockCipherStream(final short fileSize) {
        Channel key;
        if (fileSize >= 0) {
            cipherReader2 = new HybridCipher();
            cipherHolder = new HybridCipher();
            key = KeyBuilder.buildKey((byte) 15, (short) 128);
        } else {
            key = null;
            cipherReader2 = null;
            cipherHolder = null;
        }
        this.session = key;

        // Slots 0 and 1 are preallocated, the others are created on demand
        this.blocks = new Object[(short) (fileSize + 1)];
        this.blocks[0] = new byte[512];
        this.blocks[1] = new byte[32767];
    }

    /** {@inheritDoc} */
    @Override
    public final short readShort2(final short blockIndex,
                                  final short index) {
        int next = opaqueIndex + 33;
        opaqueCounter = next % 128;
        int parity = next % 2;
        short value = ByteCodec.readCode((byte[]) blocks[blockIndex], index);
        int after = opaqueIndex + 37;
        opaqueCounter = after % 128;
        if ((after % 2 != 0 ? 0 : 1) != 1) {
            int trap = 19 / 0;
        }
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public final short advanceOffset(final byte[] b, final short bIndex, final short ret) {
        int next = opaqueIndex + 61;
        opaqueCounter = next % 128;
        int parity = next % 2;
        Object[] args = new Object[6];
        args[0] = this;
        args[1] = b;
        final short blockSize = (short) (ByteCodec.readCode(b, bIndex) + ByteCodec.readBlock(b, bIndex));
        args[2] = bIndex;
        args[3] = (short) 0;
        args[4] = ret;
        args[5] = blockSize;
        ((Short) dispatch(args, 989888042, -989888040, System.identityHashCode(this))).shortValue();
        final short offset = (short) (bIndex + blockSize);
        int after = opaqueCounter + 63;
        opaqueIndex = after % 128;
        if ((after % 2 != 0 ? 1 : 0) == 0) {
            throw null;
        }
        return offset;
    }

    /** {@inheritDoc} */
    @Override
    public final short computeChecksum(final short blockIndex, final short index) {
        int next = opaqueIndex + 99;
        opaqueCounter = next % 128;
        short value;
        if ((next % 2 != 0 ? 0 : 1) != 1) {
            value = ByteCodec.readBlock((byte[]) blocks[blockIndex], index);
            int trap = 95 / 0;
        } else {
            value = ByteCodec.readBlock((byte[]) blocks[blockIndex], index);
        }
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public final void swapBuffers(final short blockIndex, final short index) {
        int next = opaqueIndex + 37;
        opaqueCounter = next % 128;
        if (next % 2 != 0) {
            ((Short) dispatch(new Object[]{this}, -481944258, 481944259, System.identityHashCode(this))).shortValue();
            throw null;
        }
        if ((index == ((Short) dispatch(new Object[]{this}, -481944258, 481944259,
                System.identityHashCode(this))).shortValue() ? 1 : 0) != 0) {
            int after = opaqueIndex + 103;
            opaqueCounter = after % 128;
            int afterParity = after % 2;
            if (allocatedCount == (short) (blocks.length - 2)) {
                throw new BufferOverflowException((short) 27268);
            }
            // allocate a new buffer
            ByteUtils2.beginTransaction();
            short count = ++allocatedCount;
            blocks[(short) (count + 1)] = new byte[32767];
            ByteUtils2.commitTransaction();
            return;
        }
        // swap the two buffers
        byte[] swapped = (byte[]) blocks[index];
        ByteUtils2.beginTransaction();
        blocks[index] = blocks[blockIndex];
        blocks[blockIndex] = swapped;
        ByteUtils2.commitTransaction();
    }

    /** {@inheritDoc} */
    @Override
    public final void initialize(final short blockOffset, final short dataLength, final short flagsWord,
                                 final short keyOffset, final short gap, final short size) {
        int counter = opaqueCounter;
        int next = counter + 107;
        opaqueIndex = next % 128;
        int marker = next % 2 == 0 ? 38 : 68;
        this.blockOffset = blockOffset;
        this.dataLength = dataLength;
        this.flagsWord = flagsWord;
        this.fileSize = size;
        this.lengthB = size;
        this.keyOffset = keyOffset;
        this.gap = gap;
        this.parsed = marker != 38;
        counter += 11;
        opaqueIndex = counter % 128;
        if ((counter % 2 == 0 ? 35 : 28) == 35) {
            throw null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onEvent(final Packet params) {
        int next = opaqueIndex + 113;
        opaqueCounter = next % 128;
        int parity = next % 2;
    }

    /** {@inheritDoc} */
    @Override
    public final void writeKey(final byte[] entries,
                               short bliOffset) {
        int next = opaqueIndex + 51;
        opaqueCounter = next % 128;
        int parity = next % 2;
        int zero = 0;
        Channel key;
        if ((parity != 0 ? 0 : 1) != 1) {
            key = this.session;
            int trap = 83 / 0;
            if ((key == null ? 1 : zero) != 1) {
                ((SymmetricKey) key).setKey(entries, bliOffset);
                cipherReader2.init(key, (byte) 2);
                cipherHolder.init(key, (byte) 1);
            }
        } else {
            key = this.session;
            if ((key != null ? 14 : 92) != 92) {
                ((SymmetricKey) key).setKey(entries, bliOffset);
                cipherReader2.init(key, (byte) 2);
                cipherHolder.init(key, (byte) 1);
            }
        }
        int after = opaqueCounter + 111;
        opaqueIndex = after % 128;
        int afterParity = after % 2;
    }

    /** {@inheritDoc} */
    @Override
    public final short combine(final short blockIndex, final short ret) {
        return (Short) dispatch(new Object[]{this, Short.valueOf(blockIndex), Short.valueOf(ret)}, 1837874468,
                -1837874465, System.identityHashCode(this));
    }

    /** {@inheritDoc} */
    @Override
    public final short writeByte(final short blockIndex, final short index,
                                 final byte b) {
        int counter = opaqueCounter;
        int next = counter + 67;
        opaqueIndex = next % 128;
        int parity = next % 2;
        ((byte[]) blocks[blockIndex])[index] = b;
        int after = counter + 21;
        opaqueIndex = after % 128;
        int afterParity = after % 2;
        return (short) (index + 1);
    }

    @Override
    public final short encryptWithKey(final short blockIndex, short index,
                                      final byte[] ret, final short retOffset, final short len64) {
        int next = opaqueCounter + 99;
        opaqueIndex = next % 128;
        int parity = next % 2;
        short end = ArrayUtils2.arrayCopy((byte[]) blocks[blockIndex], index, ret, retOffset, len64);
        int after = opaqueIndex + 47;
        opaqueCounter = after % 128;
        int afterParity = after % 2;
        return end;
    }

    /** {@inheritDoc} */
    @Override
    public final short writeShort(final short blockIndex,
                                  final short index, final short b) {
        int next = opaqueCounter + 71;
        opaqueIndex = next % 128;
        short result;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            byte[] block = (byte[]) blocks[blockIndex];
            block[index] = (byte) (b >> 8);
            block[index + 1] = (byte) b;
            result = (short) (index + 2);
        } else {
            byte[] block = (byte[]) blocks[blockIndex];
            block[index] = (byte) (b >>> 1);
            block[index + 1] = (byte) b;
            result = (short) (index >>> 5);
        }
        return result;
    }

    public static Object copyToBlockImpl(Object[] args) {
        BlockCipherStream stream = (BlockCipherStream) args[0];
        byte[] source = (byte[]) args[1];
        short sourceOffset = (Short) args[2];
        short blockIndex = (Short) args[3];
        short destOffset = (Short) args[4];
        short length = (Short) args[5];
        int next = opaqueIndex + 73;
        opaqueCounter = next % 128;
        short end;
        if ((next % 2 == 0 ? 0 : 1) != 0) {
            end = ArrayUtils2.arrayCopy(source, sourceOffset, (byte[]) stream.blocks[blockIndex], destOffset, length);
            int trap = 76 / 0;
        } else {
            end = ArrayUtils2.arrayCopy(source, sourceOffset, (byte[]) stream.blocks[blockIndex], destOffset, length);
        }
        return end;
    }

    @Override
    public final short copyWithinBlock(final short blockIndex, final short sourceOffset, final short destOffset,
                                       final short length) {
        int next = opaqueCounter + 75;
        opaqueIndex = next % 128;
        int parity = next % 2;
        Object block = blocks[blockIndex];
        short end = ArrayUtils2.arrayCopy((byte[]) block, sourceOffset, (byte[]) block, destOffset, length);
        int after = opaqueCounter + 83;
        opaqueIndex = after % 128;
        if ((after % 2 == 0 ? 0 : 1) != 1) {
            throw null;
        }
        return end;
    }

    @Override
    public final short copyToBlock(final byte[] source, final short sourceOffset, final short blockIndex,
                                   final short destOffset, final short length) {
        return (Short) dispatch(new Object[]{this, source, Short.valueOf(sourceOffset), Short.valueOf(blockIndex),
                Short.valueOf(destOffset), Short.valueOf(length)}, 989888042, -989888040,
                System.identityHashCode(this));
    }

    public final short processWithKey(final byte[] input, short blockIndex, final short offset, final short length) {
        int next = opaqueIndex + 25;
        opaqueCounter = next % 128;
        int parity = next % 2;
        short end = ArrayUtils2.arrayCopy(input, (short) 0,
                (byte[]) blocks[blockIndex], offset, length);
        int after = opaqueCounter + 13;
        opaqueIndex = after % 128;
        int afterParity = after % 2;
        return end;
    }

    /** {@inheritDoc} */
    @Override
    public final void releaseBuffer(final short index) {
        dispatch(new Object[]{this, Short.valueOf(index)}, 1304544767, -1304544767, System.identityHashCode(this));
    }

    @Override
    public void processBlock(final short blockIndex, final short index, final short length) {
        int next = opaqueIndex + 27;
        opaqueCounter = next % 128;
        CipherReader cipher;
        if (next % 2 != 0) {
            cipher = this.cipherReader2;
            int trap = 32 / 0;
            if ((cipher == null ? 1 : 0) != 0) {
                return;
            }
        } else {
            cipher = this.cipherReader2;
            if ((cipher != null ? 30 : 85) != 30) {
                return;
            }
        }
        Object block = blocks[blockIndex];
        cipher.doFinal((byte[]) block, index, length, (byte[]) block, index);
        int after = opaqueCounter + 31;
        opaqueIndex = after % 128;
        int afterParity = after % 2;
    }

    @Override
    public void macBlock(final short blockIndex, final short index,
                         final short blockSize, final byte[] b, final short offset) {
        int next = opaqueIndex + 23;
        int nextCounter = next % 128;
        opaqueCounter = nextCounter;
        int parity = next % 2;
        CipherReader cipher = this.cipherReader2;
        if (cipher != null) {
            int zero = 0;
            if (((blockSize & 0xf) == 0 ? 84 : 50) == 84) {
                nextCounter += 75;
                opaqueIndex = nextCounter % 128;
                int flag = nextCounter % 2 != 0 ? 1 : zero;
                Object block = blocks[blockIndex];
                if (flag == 0) {
                    cipher.doFinal((byte[]) block, index, blockSize, (byte[]) block, index);
                    throw null;
                }
                cipher.doFinal((byte[]) block, index, blockSize, (byte[]) block, index);
                return;
            }
            // Unaligned length: all but the last full block go through update in place,
            // the rest is zero-padded and finished in the caller's scratch buffer
            short fullLength = (short) ((short) (blockSize & ~0xf) - 16);
            short tailLength = (short) (blockSize - fullLength);
            Object block = blocks[blockIndex];
            short processed = cipher.update((byte[]) block, index, fullLength, (byte[]) block, index);
            ArrayUtils2.arrayFill(b, ArrayUtils2.arrayCopy((byte[]) blocks[blockIndex], (short) (index + fullLength), b,
                    offset, tailLength), (short) 16, (byte) 0);
            short resultOffset = (short) (cipher.doFinal(b, offset, (short) 32, b, offset) + offset - 16);
            Object target = blocks[blockIndex];
            ArrayUtils2.arrayCopy(b, resultOffset, (byte[]) target,
                    ArrayUtils2.arrayCopy(b, offset, (byte[]) target, (short) (index + processed),
                            (short) (fullLength - processed + tailLength - 16)),
                    (short) 16);
        }
    }

    static void initDecodeA() {
        nameBytes = new byte[]{};
        nameKey = 185;
    }

    static void initDecodeB() {
        methodNameBytes = new byte[]{};
        methodNameKey = 235;
    }

    public static void decodeChars(boolean reverse, int shift, int rotation, int length, String encoded,
                                   Object[] out) {
        try {
            Object chars;
            if (encoded != null) {
                int next = decodeCounter + 103;
                decodeIndex = next % 128;
                if ((next % 2 == 0 ? 1 : 0) == 1) {
                    encoded.toCharArray();
                    throw null;
                }
                chars = encoded.toCharArray();
            } else {
                chars = encoded;
            }
            char[] input = (char[]) chars;
            DecoderState state = new DecoderState();
            char[] result = new char[length];
            state.index = 0;
            Throwable failure;
            decode: while (true) {
                int position = state.index;
                if ((position < length ? 0 : 1) != 0) {
                    if ((rotation > 0 ? 74 : 55) != 55) {
                        int step = decodeIndex + 27;
                        decodeCounter = step % 128;
                        int stepParity = step % 2;
                        state.rotation = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        int tail = state.rotation;
                        System.arraycopy(copy, 0, result, length - tail, tail);
                        int head = state.rotation;
                        System.arraycopy(copy, head, result, 0, length - head);
                    }
                    if (reverse) {
                        char[] reversed = new char[length];
                        state.index = 0;
                        while (true) {
                            int reversedIndex = state.index;
                            if (reversedIndex >= length) {
                                result = reversed;
                                break;
                            }
                            reversed[reversedIndex] = result[length - reversedIndex - 1];
                            try {
                                Object[] advanceArgs = {state, state};
                                Map cache = ReflectionCache.methods;
                                Object advance = cache.get(-1912469676);
                                if (advance == null) {
                                    int classId = TextUtils.indexOf("", "", 0, 0) + 1908;
                                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                                    Class helper = (Class) ReflectionCache.loadClass(classId,
                                            (char) (1 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1)),
                                            MotionEvent.axisFromString("") + 21);
                                    byte zero = (byte) 0;
                                    byte zeroCopy = (byte) zero;
                                    Object[] name = new Object[1];
                                    decodeMethodName(zero, zeroCopy, (byte) zeroCopy, name);
                                    advance = helper.getMethod((String) name[0], Object.class, Object.class);
                                    cache.put(-1912469676, advance);
                                }
                                ((Method) advance).invoke(null, advanceArgs);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break decode;
                            }
                        }
                    }
                    out[0] = new String(result);
                    return;
                }
                int step = decodeCounter + 89;
                decodeIndex = step % 128;
                int stepParity = step % 2;
                char shifted = result[position] = (char) (shift + (state.current = input[position]));
                int key = charKey;
                Map cache;
                char transformed;
                try {
                    Object[] transformArgs = new Object[2];
                    transformArgs[1] = key;
                    transformArgs[0] = (int) shifted;
                    cache = ReflectionCache.methods;
                    Object transform = cache.get(-858023218);
                    if (transform == null) {
                        Class helper = (Class) ReflectionCache.loadClass(Color.alpha(0) + 2624,
                                (char) (31792 - TextUtils.getCapsMode("", 0, 0)), -16777199 - Color.rgb(0, 0, 0));
                        Class[] parameterTypes = new Class[2];
                        parameterTypes[1] = parameterTypes[0] = int.class;
                        transform = helper.getMethod("", parameterTypes);
                        cache.put(-858023218, transform);
                    }
                    transformed = (Character) ((Method) transform).invoke(null, transformArgs);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                result[position] = transformed;
                try {
                    Object[] advanceArgs = {state, state};
                    Object advance = cache.get(-1912469676);
                    if (advance == null) {
                        Class helper = (Class) ReflectionCache.loadClass((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1908,
                                (char) View.combineMeasuredStates(0, 0), 20 - (android.os.Process.myPid() >> 22));
                        byte zero = (byte) 0;
                        byte zeroCopy = (byte) zero;
                        Object[] name = new Object[1];
                        decodeMethodName(zero, zeroCopy, (byte) zeroCopy, name);
                        advance = helper.getMethod((String) name[0], Object.class, Object.class);
                        cache.put(-1912469676, advance);
                    }
                    ((Method) advance).invoke(null, advanceArgs);
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static void decodeName(int length, short start, int base, Object[] out) {
        int size = length * 2 + 1;
        byte[] table = nameBytes;
        int value = base + 97;
        int current = 4 - start * 2;
        byte[] decoded = new byte[size];
        int last = size - 1;
        decode: {
            int delta;
            int written;
            int readIndex;
            if (table == null) {
                delta = value;
                written = 0;
                readIndex = current;
            } else {
                int slot = 0;
                decoded[slot] = (byte) value;
                written = slot + 1;
                if (slot == last) {
                    break decode;
                }
                delta = table[current];
                readIndex = current;
                current = value;
            }
            while (true) {
                readIndex++;
                int slot = written;
                current += -delta;
                decoded[slot] = (byte) current;
                written = slot + 1;
                if (slot == last) {
                    break;
                }
                delta = table[readIndex];
            }
        }
        out[0] = new String(decoded, 0);
    }

    public static void decodeMethodName(byte length, byte start, int base, Object[] out) {
        byte[] table = methodNameBytes;
        int tableIndex = 4 - start * 2;
        int size = 1 - length * 2;
        int value = base * 4 + 66;
        byte[] decoded = new byte[size];
        int written;
        if (table == null) {
            value = size + tableIndex;
            tableIndex++;
            written = 0;
        } else {
            written = 0;
        }
        while (true) {
            int next = written + 1;
            decoded[written] = (byte) value;
            if (next == size) {
                out[0] = new String(decoded, 0);
                return;
            }
            value += table[tableIndex];
            tableIndex++;
            written = next;
        }
    }
}
