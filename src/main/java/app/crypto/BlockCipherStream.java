/*
 * Keeps a record as an array of byte blocks, with slot 0 as a head block and slots 1 upward as
 * data blocks added on demand, and offers offset-based read, write, copy, compare and
 * length-decoding calls on them. A non-negative constructor size also creates a key and two
 * ciphers: load keys them, seal and commit encrypt blocks in place, and read decrypts a copy in
 * the caller's buffer after resolving three reflected state tables. Several methods pass boxed
 * arguments through invokeStatic, whose handler is the sum of its first two keys. Static counters
 * are shared by all instances and advanced by many calls.
 */
package app.crypto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.Toast;

import framework.AppletAid;
import framework.ArrayUtils2;
import framework.BaseApplet;
import framework.BufferOverflowException;
import framework.ByteUtils2;
import framework.Channel;
import framework.CipherReader;
import framework.KeyBuilder;
import framework.Packet;
import framework.Response;
import framework.SymmetricKey;

import app.codec.ByteCodec;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.util.ByteBlocks;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import crypto.keys.HybridCipher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Slot numbers and offsets passed to the block methods are used as given, with no checks here. An
 * index past the end of blocks raises ArrayIndexOutOfBoundsException, and a slot that was never
 * allocated holds null, so reading or writing through it fails when the null array is touched.
 */
public abstract class BlockCipherStream extends BaseApplet implements BufferAccess {


    /**
     * Byte table read by decodeName. initDecodeA fills it from the static initializer, so it is
     * set before any method of the class can run.
     */
    private static byte[] nameBytes = null;
    private static int nameKey = 0;
    /**
     * Table read by decodeMethodName. read also takes its length and passes it as an argument when
     * naming several fields and methods, so its size affects which names are produced. Set once by
     * initDecodeB.
     */
    private static byte[] methodNameBytes = null;
    private static int methodNameKey = 0;
    /**
     * This pair of counters is advanced only inside decodeChars. Each holds a sum taken modulo
     * 128, so both stay within 0 to 127.
     */
    private static int decodeCounter;
    private static int decodeIndex;
    /**
     * Shared with opaqueIndex by every instance and by the static helpers. Methods add a small
     * constant to one of the pair and store the sum modulo 128 in the other, so both stay within 0
     * to 127 and neither is tied to a particular stream.
     */
    private static int opaqueCounter;
    private static int opaqueIndex;
    /**
     * Passed unchanged as the second int argument of the reflected per-character transform in
     * decodeChars.
     */
    private static int charKey;

    /**
     * Null exactly when the constructor got a negative size, as are both ciphers. load checks the
     * key, seal and commit check encryptCipher, and read checks decryptCipher. So with no key
     * every crypto step is skipped and read becomes a plain copy.
     */
    private final Channel aesKey;
    /**
     * Initialised by load with mode 2. seal and commit use it to transform ranges of a stored
     * block in place.
     */
    private final CipherReader encryptCipher;
    /**
     * Initialised by load with mode 1 and used only in read. It works on the caller's buffer after
     * the copy, so reading never changes a stored block.
     */
    private final CipherReader decryptCipher;
    private short blockOffset;
    private short dataLength;
    private short flagsWord;
    /**
     * Not the constructor argument: only initialize assigns it. getRecordCount therefore returns 0
     * until initialize has run, and afterwards returns the size last given to initialize.
     */
    private short fileSize;
    private short keyOffset;
    private short gap;
    private boolean initialized;
    private boolean locked;
    private short blockCount;
    private short offset;
    private short totalLength;
    private boolean finished;
    /**
     * Slot 0 holds the head block and slots 1 to allocatedCount + 1 hold data blocks. The array
     * length is the constructor size plus one, which caps the data blocks at that size, e.g. a
     * size of 4 gives 5 slots and at most 4 data blocks.
     */
    private Object[] blocks;
    private boolean dirty;
    /**
     * Byte 0 holds the length of the bound identifier and bytes 1 to 16 hold its content, so
     * process(AppletAid) refuses identifiers longer than 16 bytes. A zero length byte means no
     * identifier has been stored yet.
     */
    private byte[] buffer = new byte[17];
    /**
     * Number of data blocks beyond the preallocated one in slot 1. mark raises it, the removal
     * handler in invokeStatic lowers it, and peekNext reports it plus one as the highest slot in
     * use.
     */
    private short allocatedCount;
    private short lengthB;

    /**
     * A negative size leaves the key and both ciphers null, which turns load, seal and commit into
     * no-ops and read into a plain copy. The cipher and key objects are created only for a size of
     * zero or more.
     */
    public BlockCipherStream(final short fileSize) {
        Channel key;
        if (fileSize >= 0) {
            encryptCipher = new HybridCipher();
            decryptCipher = new HybridCipher();
            // The key gets its bytes only later from load. Until load runs, neither cipher has
            // been initialised with it.
            key = KeyBuilder.buildKey((byte) 15, (short) 128);
        } else {
            key = null;
            encryptCipher = null;
            decryptCipher = null;
        }
        this.aesKey = key;

        // Slots 0 and 1 are preallocated, the others are created on demand
        this.blocks = new Object[(short) (fileSize + 1)];
        this.blocks[0] = new byte[ByteBlocks.HEAD_SIZE];
        this.blocks[1] = new byte[ByteBlocks.BLOCK_SIZE];
    }

    /** {@inheritDoc} */
    @Override
    public final short readHeaderLength(final short blockIndex,
                                  final short index) {
        int next = opaqueIndex + 33;
        opaqueCounter = next % 128;
        int parity = next % 2;
        // Delegates to ByteCodec on the block held in slot blockIndex. index is a byte offset
        // inside that block, not a slot number, as advanceOffset's use of the same codec call on a
        // plain array shows.
        short value = ByteCodec.readHeaderLength((byte[]) blocks[blockIndex], index);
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
        // The element at bIndex spans its header plus its value, so blockSize is their sum, e.g. a
        // 2-byte header and a 5-byte value give 7.
        final short blockSize = (short) (ByteCodec.readHeaderLength(b, bIndex) + ByteCodec.readValueLength(b, bIndex));
        args[2] = bIndex;
        args[3] = (short) 0;
        args[4] = ret;
        args[5] = blockSize;
        ((Short) invokeStatic(args, 989888042, -989888040, System.identityHashCode(this))).shortValue();
        // The result is the offset in b just past the copied element, e.g. bIndex 10 and blockSize
        // 7 give 17. This lets callers walk consecutive elements of b by feeding each result back
        // in as the next bIndex.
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
    public final short readValueLength(final short blockIndex, final short index) {
        int next = opaqueIndex + 99;
        opaqueCounter = next % 128;
        short value;
        if ((next % 2 != 0 ? 0 : 1) != 1) {
            value = ByteCodec.readValueLength((byte[]) blocks[blockIndex], index);
            int trap = 95 / 0;
        } else {
            // Same per-slot lookup as readHeaderLength, but for the value length that ByteCodec
            // reads at that offset.
            value = ByteCodec.readValueLength((byte[]) blocks[blockIndex], index);
        }
        return value;
    }

    /** {@inheritDoc} */
    @Override
    public final void mark(final short blockIndex, final short index) {
        int next = opaqueIndex + 37;
        opaqueCounter = next % 128;
        if (next % 2 != 0) {
            ((Short) invokeStatic(new Object[]{this}, -481944258, 481944259, System.identityHashCode(this))).shortValue();
            throw null;
        }
        // The handler behind readShort returns allocatedCount + 1, the highest slot in use.
        // Marking exactly that slot grows the array by one data block instead of swapping, so
        // repeated calls with the current top slot keep appending blocks.
        if ((index == ((Short) invokeStatic(new Object[]{this}, -481944258, 481944259,
                System.identityHashCode(this))).shortValue() ? 1 : 0) != 0) {
            int after = opaqueIndex + 103;
            opaqueCounter = after % 128;
            int afterParity = after % 2;
            // Full when allocatedCount has reached blocks.length - 2, meaning the highest used
            // slot is already the last array index. With a size of 4 the array has 5 slots and
            // allocatedCount may climb to 3 before this overflow is raised.
            if (allocatedCount == (short) (blocks.length - 2)) {
                throw new BufferOverflowException((short) 27268);
            }
            // allocate a new buffer
            ByteUtils2.beginTransaction();
            // Incrementing first puts the new block in slot count + 1, the new highest slot. From
            // allocatedCount 0 the block goes into slot 2, and later reads through readShort then
            // report 2.
            short count = ++allocatedCount;
            blocks[(short) (count + 1)] = new byte[ByteBlocks.BLOCK_SIZE];
            ByteUtils2.commitTransaction();
            return;
        }
        // swap the two buffers
        byte[] swapped = (byte[]) blocks[index];
        ByteUtils2.beginTransaction();
        // Only the references move, so each block keeps its bytes and only its slot number
        // changes. A call with blockIndex equal to index leaves the array as it was.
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
        // size goes to both fileSize and lengthB. fileSize is the value getRecordCount reports
        // from now on.
        this.fileSize = size;
        this.lengthB = size;
        this.keyOffset = keyOffset;
        this.gap = gap;
        this.initialized = marker != 38;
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
    public final void load(final byte[] entries,
                               short bliOffset) {
        int next = opaqueIndex + 51;
        opaqueCounter = next % 128;
        int parity = next % 2;
        int zero = 0;
        Channel key;
        if ((parity != 0 ? 0 : 1) != 1) {
            key = this.aesKey;
            int trap = 83 / 0;
            if ((key == null ? 1 : zero) != 1) {
                ((SymmetricKey) key).setKey(entries, bliOffset);
                encryptCipher.init(key, (byte) 2);
                decryptCipher.init(key, (byte) 1);
            }
        } else {
            key = this.aesKey;
            // Sets the key bytes from entries starting at bliOffset, then initialises both ciphers
            // from that one key. A second load rekeys both ciphers the same way. With no key the
            // method only updates the counters and leaves the ciphers untouched.
            if ((key != null ? 14 : 92) != 92) {
                ((SymmetricKey) key).setKey(entries, bliOffset);
                encryptCipher.init(key, (byte) 2);
                decryptCipher.init(key, (byte) 1);
            }
        }
        int after = opaqueCounter + 111;
        opaqueIndex = after % 128;
        int afterParity = after % 2;
    }

    /** {@inheritDoc} */
    @Override
    public final short combine(final short blockIndex, final short ret) {
        // Handler 3 (1837874468 plus -1837874465) is decodeShort. It asks ByteCodec for the total
        // length stored at offset ret of the block in slot blockIndex and returns it unboxed.
        return (Short) invokeStatic(new Object[]{this, Short.valueOf(blockIndex), Short.valueOf(ret)}, 1837874468,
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
        // Returns the offset just after the written byte so successive writes can chain, e.g. a
        // write at 4 returns 5.
        return (short) (index + 1);
    }

    @Override
    public final short readRaw(final short blockIndex, short index,
                                      final byte[] ret, final short retOffset, final short len64) {
        int next = opaqueCounter + 99;
        opaqueIndex = next % 128;
        int parity = next % 2;
        // Copies len64 bytes out of the block in slot blockIndex into ret at retOffset. It returns
        // arrayCopy's result, which commit uses as the offset right after the copied bytes.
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
            // Stores b high byte first: 0x1234 written at index 5 puts 0x12 at 5 and 0x34 at 6 and
            // returns 7. Both index and index + 1 must lie inside the block.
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

    /**
     * Static body of copyToBlock and of the copy inside advanceOffset, reached as invokeStatic
     * handler 2. params hold, in order, the stream, the source array, the source offset, the slot
     * number, the destination offset and the length, with each number boxed as Short. arrayCopy's
     * return comes back boxed as Short.
     */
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
        // Both ranges lie in the one block of slot blockIndex, so sourceOffset + length and
        // destOffset + length must each stay within that block.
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
        // Same copy as copyToBlockImpl, routed through handler 2. The arguments are boxed in the
        // exact order that method unpacks them, so reordering them here would shift every value by
        // one slot.
        return (Short) invokeStatic(new Object[]{this, source, Short.valueOf(sourceOffset), Short.valueOf(blockIndex),
                Short.valueOf(destOffset), Short.valueOf(length)}, 989888042, -989888040,
                System.identityHashCode(this));
    }

    public final short writeChunk(final byte[] input, short blockIndex, final short offset, final short length) {
        int next = opaqueIndex + 25;
        opaqueCounter = next % 128;
        int parity = next % 2;
        // Always reads input from offset 0, unlike copyToBlock, so input must hold at least length
        // bytes. offset names only the destination position inside the block.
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
        // Handler 0 (1304544767 plus -1304544767) falls to the default branch of invokeStatic.
        // That branch removes the data block in slot index and shifts the later blocks down by
        // one.
        invokeStatic(new Object[]{this, Short.valueOf(index)}, 1304544767, -1304544767, System.identityHashCode(this));
    }

    @Override
    public void seal(final short blockIndex, final short index, final short length) {
        int next = opaqueIndex + 27;
        opaqueCounter = next % 128;
        CipherReader cipher;
        if (next % 2 != 0) {
            cipher = this.encryptCipher;
            int trap = 32 / 0;
            if ((cipher == null ? 1 : 0) != 0) {
                return;
            }
        } else {
            cipher = this.encryptCipher;
            // Without an encrypt cipher the block is left exactly as it is and the method returns.
            if ((cipher != null ? 30 : 85) != 30) {
                return;
            }
        }
        Object block = blocks[blockIndex];
        // Runs one doFinal over length bytes in place starting at index, with no padding step.
        // commit is the variant that pads lengths that are not multiples of 16.
        cipher.doFinal((byte[]) block, index, length, (byte[]) block, index);
        int after = opaqueCounter + 31;
        opaqueIndex = after % 128;
        int afterParity = after % 2;
    }

    @Override
    public void commit(final short blockIndex, final short index,
                         final short blockSize, final byte[] b, final short offset) {
        int next = opaqueIndex + 23;
        int nextCounter = next % 128;
        opaqueCounter = nextCounter;
        int parity = next % 2;
        CipherReader cipher = this.encryptCipher;
        if (cipher != null) {
            int zero = 0;
            // blockSize & 0xf is the remainder modulo 16. A size of 48 is therefore encrypted by
            // one in-place doFinal, while 40 takes the split path below.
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
            // For blockSize 40, 40 & ~0xf is 32, so fullLength is 16 and tailLength 24. Whenever
            // blockSize exceeds 16 and is not a multiple of it, tailLength lies between 17 and 31.
            short tailLength = (short) (blockSize - fullLength);
            Object block = blocks[blockIndex];
            // processed is the byte count update reports as written. The write-back below places
            // the remaining output right after those bytes, at index + processed.
            short processed = cipher.update((byte[]) block, index, fullLength, (byte[]) block, index);
            // Copies the tail into b at offset, then zero-fills the 16 bytes after it, so b needs
            // room for offset + tailLength + 16 bytes. In the 40-byte case that is 24 tail bytes
            // followed by 16 zeros.
            ArrayUtils2.arrayFill(b, ArrayUtils2.arrayCopy((byte[]) blocks[blockIndex], (short) (index + fullLength), b,
                    offset, tailLength), (short) 16, (byte) 0);
            // Finishes a fixed 32 bytes of b at offset, covering the tail and enough zeros to
            // reach 32. resultOffset is offset plus the reported output length minus 16, e.g.
            // offset + 16 when doFinal reports 32.
            short resultOffset = (short) (cipher.doFinal(b, offset, (short) 32, b, offset) + offset - 16);
            Object target = blocks[blockIndex];
            // Writes back fullLength - processed + tailLength - 16 bytes from the start of b, then
            // 16 bytes from resultOffset. With fullLength 16, processed 16 and tailLength 24 that
            // is 8 bytes and then 16, so together with the 16 updated bytes the block again holds
            // 40.
            ArrayUtils2.arrayCopy(b, resultOffset, (byte[]) target,
                    ArrayUtils2.arrayCopy(b, offset, (byte[]) target, (short) (index + processed),
                            (short) (fullLength - processed + tailLength - 16)),
                    (short) 16);
        }
    }

    /**
     * Fills the decodeName table and its key. It runs once from the static initializer, before
     * opaqueIndex is given its start value.
     */
    static void initDecodeA() {
        nameBytes = new byte[]{};
        nameKey = 185;
    }

    /**
     * Fills decodeMethodName's table and key. read relies on this table being set because it
     * passes the table's length as an argument in several lookups.
     */
    static void initDecodeB() {
        methodNameBytes = new byte[]{};
        methodNameKey = 235;
    }

    /**
     * Builds a string of length chars. Each char is shift plus the input char, passed with charKey
     * through a reflected transform. The whole result is then rotated left by rotation and, if
     * reverse is set, reversed, and the string goes into out[0]. An empty encoded string returns
     * at once with no reflection. Failures are unwrapped and rethrown unchanged through rethrow.
     */
    public static void decodeChars(boolean reverse, int shift, int rotation, int length, String encoded,
                                   Object[] out) {
        if (encoded != null && encoded.isEmpty()) {
            out[0] = "";
            return;
        }
        try {
            Object chars;
            if (encoded != null) {
                int next = decodeCounter + 103;
                decodeIndex = next % 128;
                if ((next % 2 == 0 ? 1 : 0) == 1) {
                    encoded.toCharArray();
                    throw null;
                }
                // A null encoded string skips toCharArray and leaves input null. The first
                // character read then fails, unless length is 0, in which case an empty result is
                // produced.
                chars = encoded.toCharArray();
            } else {
                chars = encoded;
            }
            char[] input = (char[]) chars;
            // The state object carries the position, the current raw char and the rotation. The
            // reflected advance method receives it as both of its arguments.
            DecoderState state = new DecoderState();
            // result has exactly length slots. input must hold at least length chars; any extra
            // chars are ignored.
            char[] result = new char[length];
            state.index = 0;
            Throwable failure;
            decode: while (true) {
                int position = state.index;
                // Once state.index reaches length every char has been transformed, and the
                // rotation and reversal below run before out[0] is set.
                if ((position < length ? 0 : 1) != 0) {
                    if ((rotation > 0 ? 74 : 55) != 55) {
                        int step = decodeIndex + 27;
                        decodeCounter = step % 128;
                        int stepParity = step % 2;
                        state.rotation = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        // This is a left rotation. With length 5 and rotation 2, "abcde" becomes
                        // "cdeab": copy[0..2) moves to the end and copy[2..5) to the front. A
                        // rotation above length makes the copy throw because length - rotation
                        // turns negative.
                        int tail = state.rotation;
                        System.arraycopy(copy, 0, result, length - tail, tail);
                        int head = state.rotation;
                        System.arraycopy(copy, head, result, 0, length - head);
                    }
                    // Reversal runs after rotation, so it reverses the rotated order. In the
                    // rotation example, the final string would be the reverse of "cdeab".
                    if (reverse) {
                        char[] reversed = new char[length];
                        state.index = 0;
                        while (true) {
                            int reversedIndex = state.index;
                            // The loop ends only when state.index reaches length. Nothing in the
                            // loop body changes state.index except the reflected advance call, so
                            // the loop depends on that call moving it forward.
                            if (reversedIndex >= length) {
                                result = reversed;
                                break;
                            }
                            // Position i takes the char at length - 1 - i, e.g. "cdeab" becomes
                            // "baedc".
                            reversed[reversedIndex] = result[length - reversedIndex - 1];
                            try {
                                Object[] advanceArgs = {state, state};
                                Map cache = ReflectionCache.methods;
                                // Resolved methods are cached in ReflectionCache.methods under
                                // fixed int keys. The class load and getMethod lookup therefore
                                // happen once per key, and later calls reuse the cached Method.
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
                                    // The advance method's name comes from decodeMethodName. It is
                                    // looked up with two Object parameters to match the
                                    // two-element argument array.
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
                // state.current keeps the raw input char while result[position] first gets shift
                // added, e.g. shift 3 and input 'a' (97) give 100 before the transform runs.
                char shifted = result[position] = (char) (shift + (state.current = input[position]));
                int key = charKey;
                Map cache;
                char transformed;
                try {
                    Object[] transformArgs = new Object[2];
                    transformArgs[1] = key;
                    // The transform receives the shifted char as an int and charKey as the second
                    // int. Its Character result replaces the shifted value in result.
                    transformArgs[0] = (int) shifted;
                    cache = ReflectionCache.methods;
                    Object transform = cache.get(-858023218);
                    if (transform == null) {
                        // The transform is found on a class that ReflectionCache.loadClass returns
                        // for the computed arguments, with two int parameters. It is cached under
                        // -858023218, so this lookup is not repeated.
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
                    // Uses the same cache map and key, -1912469676, as the reversal loop, so
                    // whichever path resolves the advance method first fills it for the other.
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
                    // The loop continues only after a successful advance. Any throwable from the
                    // transform or the advance leaves the loop with failure set.
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Method.invoke wraps exceptions thrown by the target in InvocationTargetException.
            // Its cause is therefore rethrown when present, and the original throwable otherwise.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            // rethrow lets checked exceptions leave this method unchanged even though it declares
            // no throws clause.
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds a string of length * 2 + 1 bytes, e.g. length 3 gives 7. The first byte is base + 97
     * and byte k is byte k - 1 minus nameBytes[4 - 2 * start + k - 1]. Each byte is truncated to 8
     * bits and becomes one char through String(byte[], int) with high byte 0, so every char lies
     * in 0 to 255.
     */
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

    /**
     * Builds 1 - length * 2 bytes: length 0 gives a single byte and -3 gives 7. The first byte is
     * base * 4 + 66, and each later byte adds the next methodNameBytes entry, reading from index 4
     * - 2 * start onward. Unlike decodeName, entries are added, not subtracted. Chars come out of
     * String(byte[], 0), so each lies in 0 to 255.
     */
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



  /**
   * Handler 4 (-792032138 plus 792032142) compares two block ranges. The arguments are read by
   * position, whatever their names say: index is the first slot, blockIdx its offset, offset the
   * second slot, otherBlockIdx its offset and length the byte count.
   */
  @Override
  public final byte readByte(short index, short blockIdx, short offset, short otherBlockIdx,
      short length) {
    return (Byte) invokeStatic(
        new Object[]{this, index, blockIdx, offset, otherBlockIdx, length}, -792032138, 792032142,
        System.identityHashCode(this));
  }

  @Override
  public final byte decodeByte(byte[] dst, short startIndex, short limit, short firstVal, short lastVal) {
    int step = opaqueCounter + 89;
    opaqueIndex = step % 128;
    byte result;
    if (step % 2 != 0) {
      // Compares lastVal bytes of dst from startIndex with the block in slot limit from offset
      // firstVal. process(AppletAid) treats a compare result of 0 as a match, and this method
      // returns that same kind of value.
      result = ArrayUtils2.compare(dst, startIndex, (byte[]) blocks[limit], firstVal, lastVal);
    } else {
      result = ArrayUtils2.compare(dst, startIndex, (byte[]) blocks[limit], firstVal, lastVal);
      int trap = 7 / 0;
    }
    return result;
  }

  // Routes the call to the handler selected by the three keys
  public static Object invokeStatic(Object[] params, int callId, int nextCallId, int chainHash) {
    // The sum reduces to callId + nextCallId. The two bracketed terms equal ~(callId | (nextCallId
    // & chainHash)) and ~((callId | ~chainHash) & nextCallId). The expressions inside those
    // complements always add up to callId + nextCallId, so the 306 and 305 multiples and the 610
    // cancel, and chainHash has no effect. For example, 989888042 and -989888040 give handler 2.
    int handler = callId * 306 + 610 + nextCallId * 306
        + (~(callId | nextCallId) | ~(callId | chainHash)) * 305
        + (~(callId | ~chainHash) | ~nextCallId) * 305;
    // Handler 1 is peekNext, 2 is copyToBlockImpl, 3 is decodeShort and 4 is a compare of two
    // blocks. Any other value removes a data block; callers in this class reach that branch with
    // 0.
    switch (handler) {
      case 1:
        return peekNext(params);
      case 2:
        return copyToBlockImpl(params);
      case 3:
        return decodeShort(params);
      case 4: {
        BlockCipherStream self = (BlockCipherStream) params[0];
        short blockIdx = (short) params[1];
        short offset = (short) params[2];
        short otherBlockIdx = (short) params[3];
        short otherOffset = (short) params[4];
        short length = (short) params[5];
        int step = opaqueIndex + 87;
        opaqueCounter = step % 128;
        int parity = step % 2;
        Object[] blocks = self.blocks;
        // Compares length bytes of slot blockIdx from offset with slot otherBlockIdx from
        // otherOffset, and returns the compare result boxed as Byte.
        byte result = ArrayUtils2.compare((byte[]) blocks[blockIdx], offset,
            (byte[]) blocks[otherBlockIdx], otherOffset, length);
        step = opaqueIndex + 103;
        opaqueCounter = step % 128;
        parity = step % 2;
        return result;
      }
      default:
        BlockCipherStream self = (BlockCipherStream) params[0];
        short pos = (short) params[1];
        int step = opaqueIndex + 107;
        opaqueCounter = step % 128;
        int parity = step % 2;
        // Only slots 1 to allocatedCount may be removed. Slot 0 and the highest used slot,
        // allocatedCount + 1, are refused with a BufferOverflowException, and so is every slot
        // while allocatedCount is 0.
        if (pos == 0 || pos > self.allocatedCount) {
          throw new BufferOverflowException((short) 27266);
        }
        // A transaction is begun and committed here only when ByteUtils2.level() returns 0.
        // Otherwise the shift runs with no begin or commit from this method.
        byte rndA = ByteUtils2.level();
        if (rndA == 0) {
          ByteUtils2.beginTransaction();
          step = opaqueIndex + 9;
          opaqueCounter = step % 128;
          parity = step % 2;
        }
        // remove block at given index from blocks array and shift remaining blocks left
        short next;
        while (true) {
          next = (short) (pos + 1);
          // With allocatedCount 3 and pos 2: slot 2 takes slot 3, slot 3 takes slot 4, and the
          // loop stops at next 4. Slot 4 is then cleared and allocatedCount drops to 2, so the
          // used slots stay contiguous from 1.
          self.blocks[pos] = self.blocks[next];
          if (next > self.allocatedCount) {
            break;
          }
          pos = next;
        }
        self.blocks[next] = null;
        self.allocatedCount = (short) (self.allocatedCount - 1);
        if (rndA == 0) {
          ByteUtils2.commitTransaction();
        }
        // finish runs after every successful removal, whether or not this method began the
        // transaction.
        ByteUtils2.finish();
        return null;
    }
  }

  /**
   * Handler 1: returns allocatedCount + 1 boxed as Short, the highest slot holding a data block.
   * readShort exposes this value, and mark compares against it to decide between appending and
   * swapping.
   */
  public static Object peekNext(Object[] params) {
    BlockCipherStream self = (BlockCipherStream) params[0];
    int step = opaqueCounter + 121;
    int seed = opaqueIndex = step % 128;
    int parity = step % 2;
    short next = (short) (self.allocatedCount + 1);
    step = seed + 7;
    opaqueCounter = step % 128;
    if (step % 2 == 0) {
      return next;
    }
    int trap = 93 / 0;
    return next;
  }



    // Stores the identifier length-prefixed on first use; afterwards only the same identifier is accepted.
    @Override
    public final Response process(AppletAid aid) {
        int next = opaqueIndex + 37;
        opaqueCounter = next % 128;
        int branch = next % 2 != 0 ? 7 : 48;
        int matched = 1;
        // Both counter parities reduce to the same test, buffer[0] != 0. The compare path
        // therefore runs exactly when an identifier is already bound.
        if (branch != 48 ? (this.buffer[0] != 0 ? 0 : 1) != 1 : this.buffer[0] != 0) {
            byte[] buffer = this.buffer;
            byte storedLength = buffer[0];
            byte[] requested = aid.bytes;
            // A stored length that differs from the request, or a nonzero compare of the bytes,
            // returns null. A matching identifier falls through and returns this.
            if (((storedLength == requested.length ? 1 : 0) != 1
                    || ArrayUtils2.compare(buffer, (short) 1, requested, (short) 0, (short) storedLength) != 0 ? 0 : matched) == 0) {
                int after = opaqueCounter + 9;
                opaqueIndex = after % 128;
                int parity = after % 2;
                return null;
            }
        } else {
            byte[] buffer = this.buffer;
            byte[] requested = aid.bytes;
            // One byte of the 17-byte buffer holds the length, so at most 16 identifier bytes fit.
            // Longer identifiers return null and bind nothing.
            if (requested.length > buffer.length - 1) {
                return null;
            }
            ArrayUtils2.arrayCopy(requested, (short) 0, buffer, (short) 1, (short) requested.length);
            // The length byte is written after the content. An empty identifier stores 0 here,
            // which leaves the stream unbound, so the next call stores again.
            buffer[0] = (byte) aid.bytes.length;
        }
        return this;
    }

    @Override
    public final short getRecordCount() {
        int next = opaqueCounter + 57;
        int following = next % 128;
        opaqueIndex = following;
        if (next % 2 == 0) {
            throw null;
        }
        // Returns the size last given to initialize, not the constructor argument, and 0 before
        // initialize has run.
        short fileSize = this.fileSize;
        following += 39;
        opaqueCounter = following % 128;
        if (following % 2 == 0) {
            return fileSize;
        }
        int unused = 90 / 0;
        return fileSize;
    }

    @Override
    public final short copyBlock(short src, short srcOff, short dst, short dstOff, short len) {
        int next = opaqueCounter + 25;
        opaqueIndex = next % 128;
        int parity = next % 2;
        Object[] blocks = this.blocks;
        // src and dst are slot numbers and may be equal, in which case the copy stays inside one
        // block just as in copyWithinBlock.
        short result = ArrayUtils2.arrayCopy((byte[]) blocks[src], srcOff, (byte[]) blocks[dst], dstOff, len);
        int after = opaqueCounter + 55;
        opaqueIndex = after % 128;
        if (after % 2 == 0) {
            throw null;
        }
        return result;
    }

    @Override
    public final short getBlockCount() {
        int next = opaqueCounter + 35;
        int following = opaqueIndex = next % 128;
        int parity = next % 2;
        // Counts array slots: the constructor size plus one, including the head slot and any slots
        // not yet allocated. allocatedCount is not consulted, so the result stays fixed for the
        // life of the stream.
        short count = (short) blocks.length;
        int after = following + 49;
        opaqueCounter = after % 128;
        if (after % 2 != 0) {
            throw null;
        }
        return count;
    }

    @Override
    public final short readShort() {
        // Goes through handler 1, peekNext, so the result is allocatedCount + 1 and no block bytes
        // are read.
        return (Short) invokeStatic(new Object[]{this}, -481944258, 481944259, System.identityHashCode(this));
    }

    public final short process(short blockIndex, byte[] out) {
        int next = opaqueCounter + 7;
        opaqueIndex = next % 128;
        short result;
        if (next % 2 != 0) {
            Object block = blocks[blockIndex];
            // Copies the whole block in slot blockIndex into out, starting at offset 0 of both
            // arrays. out must therefore be at least as long as that block, and the result is
            // arrayCopy's return.
            result = ArrayUtils2.arrayCopy((byte[]) block, (short) 0, out, (short) 0, (short) ((byte[]) block).length);
        } else {
            Object block = blocks[blockIndex];
            result = ArrayUtils2.arrayCopy((byte[]) block, (short) 1, out, (short) 1, (short) ((byte[]) block).length);
        }
        return result;
    }

    @Override
    public final short readTag(short blockIndex, short offset) {
        int next = opaqueCounter + 123;
        opaqueIndex = next % 128;
        int parity = next % 2;
        // Returns the tag ByteCodec reads at offset in the block of slot blockIndex. No bounds
        // check is made before delegating.
        short value = ByteCodec.readTag((byte[]) blocks[blockIndex], offset);
        int after = opaqueIndex + 9;
        opaqueCounter = after % 128;
        int afterParity = after % 2;
        return value;
    }


    /**
     * Copies length bytes of a block into buffer and, when a decrypt cipher exists, decrypts them
     * there. First it resolves three state tables through reflection. Each table is reused from a
     * static field while its stored timestamp is fresh, and rebuilt and stored otherwise. Values
     * in the tables' fourth entries set the offsets and lengths used for a partial last block.
     */
    @Override
    public short read(short blockIndex, short sourceOffset, byte[] buffer, short bufferOffset,
                              short length)
    {
        try
        {
            int clockClassKey = -16777090 - Color.rgb(0, 0, 0);
            int clockClassStart = (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 14;
            int clockClassLength = 22 - TextUtils.getOffsetBefore("", 0);
            Object[] clockClassOut = new Object[1];
            decodeChars(false, clockClassKey, clockClassStart, clockClassLength,
                          "",
                          clockClassOut);
            // Every freshness check and every stored timestamp uses SystemClock.elapsedRealtime
            // through reflection, so all windows below are milliseconds on that clock.
            String clockClassName = "android.os.SystemClock";
            int clockMethodKey = 130 - View.MeasureSpec.getSize(0);
            int clockMethodStart = Color.blue(0) + 3;
            int clockMethodLength = View.resolveSizeAndState(0, 0, 0) + 15;
            Object[] clockMethodOut = new Object[1];
            decodeChars(false, clockMethodKey, clockMethodStart, clockMethodLength, "", clockMethodOut);
            String clockMethodName = "elapsedRealtime";
            Throwable failure;
            invokeFailed:
            {
                byte decodeBase;
                byte decodeShift;
                byte decodeIndex;
                Object[] firstState;
                firstResolved:
                {
                    // The cached state table is reused while its timestamp is still fresh
                    firstRefresh:
                    {
                        try
                        {
                            // The holder class comes from ReflectionCache.loadClass. A timestamp
                            // of -1 in its field marks that no first state has been stored yet.
                            Class holderClass = (Class) ReflectionCache.loadClass(1078 - TextUtils.getCapsMode("", 0, 0),
                                    (char) (-1 - TextUtils.lastIndexOf("", '0', 0)), 19 - Color.alpha(0));
                            decodeBase = (byte) 0;
                            decodeShift = (byte) decodeBase;
                            decodeIndex = (byte) (decodeShift + 2);
                            Object[] fieldNameOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, decodeIndex, fieldNameOut);
                            // The field name comes from decodeMethodName with index 2, and the
                            // store below uses the same arguments, so the check and the write hit
                            // one field. The state field likewise uses index 7 in both places.
                            long timestamp = holderClass.getField((String) fieldNameOut[0]).getLong(null);
                            if (timestamp == -1L)
                            {
                                break firstRefresh;
                            }
                            // Stale when more than 2008 ms old. A table stored at 10000 is reused
                            // up to a clock reading of 12008 and rebuilt from 12009 on.
                            if (timestamp + 2008L < ((Long) Class.forName(clockClassName)
                                    .getDeclaredMethod(clockMethodName).invoke(null)).longValue())
                            {
                                break firstRefresh;
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any failure while reading the field or the clock becomes a
                            // RuntimeException with no cause or message.
                            throw new RuntimeException();
                        }
                        int holderKey = Drawable.resolveOpacity(0, 0) + 1078;
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        float pointLength = PointF.length(0.0F, 0.0F);
                        Class holderClass = (Class) ReflectionCache.loadClass(holderKey,
                                (char) (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
                                19 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1));
                        Object[] fieldNameOut = new Object[1];
                        decodeMethodName(decodeBase, decodeShift, (byte) (decodeShift | 7), fieldNameOut);
                        // Reuse path: the stored state object is unpacked at an index that a
                        // second reflected method returns for a fixed key and 0.
                        Object storedState = holderClass.getField((String) fieldNameOut[0]).get(null);
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = 1855257504;
                            // ReflectionCache.cache holds resolved methods under fixed keys; key
                            // 299110162 names this index method everywhere in read. Whichever
                            // branch resolves it first fills the entry, and all others reuse it.
                            Map methodCache = ReflectionCache.cache;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) ReflectionCache.loadClass(1078 - TextUtils.indexOf("", "", 0),
                                        (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                                        TextUtils.indexOf("", "", 0, 0) + 19);
                                byte tableLength = (byte) methodNameBytes.length;
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = storedState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                int unpackKey = 2572 - Color.argb(0, 0, 0, 0);
                                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                                unpackMethod = ((Class) ReflectionCache.loadClass(unpackKey,
                                        (char) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)
                                                + 20602), KeyEvent.keyCodeFromString("") + 18))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            // The unpacked object becomes firstState, and the rebuild path below
                            // is skipped.
                            firstState = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                            break firstResolved;
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    // Rebuild path, taken when the timestamp is -1 or stale. A new state is
                    // created from this stream's identity hash and a fixed key.
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    int identityClassKey = 126 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
                    int identityClassStart = (ViewConfiguration.getFadingEdgeLength() >> 16) + 5;
                    int identityClassLength = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 16;
                    Object[] identityClassOut = new Object[1];
                    decodeChars(false, identityClassKey, identityClassStart, identityClassLength,
                                  "", identityClassOut);
                    Class<?> identityClass = Class.forName("java.lang.System");
                    int identityMethodKey = TextUtils.indexOf("", "") + 129;
                    int identityMethodStart = 15 - (ViewConfiguration.getTapTimeout() >> 16);
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    int identityMethodLength = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 16;
                    Object[] identityMethodOut = new Object[1];
                    decodeChars(true, identityMethodKey, identityMethodStart, identityMethodLength,
                                  "", identityMethodOut);
                    // System.identityHashCode ties the creation input to this particular object,
                    // independent of any equals or hashCode override.
                    int identity = ((Integer) identityClass.getMethod("identityHashCode",
                                                                      Object.class).invoke(null, this))
                            .intValue();
                    try
                    {
                        Object[] createArgs = new Object[2];
                        createArgs[1] = 1855257504;
                        createArgs[0] = identity;
                        Map methodCache = ReflectionCache.cache;
                        Object createMethod = methodCache.get(-588393519);
                        if (createMethod == null)
                        {
                            Class targetClass = (Class) ReflectionCache.loadClass(View.getDefaultSize(0, 0) + 1078,
                                    (char) KeyEvent.keyCodeFromString(""), 19 - KeyEvent.getDeadChar(0, 0));
                            Object[] methodNameOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, (byte) (decodeShift + 3), methodNameOut);
                            String methodName = (String) methodNameOut[0];
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[1] = parameterTypes[0] = int.class;
                            createMethod = targetClass.getMethod(methodName, parameterTypes);
                            methodCache.put(-588393519, createMethod);
                        }
                        // The creation method takes the identity hash and the fixed key as two
                        // ints, in that order, matching the parameter types resolved above.
                        firstState = (Object[]) ((Method) createMethod).invoke(null, createArgs);
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                    Class holderClass = (Class) ReflectionCache.loadClass(1078 - View.MeasureSpec.getMode(0),
                            (char) (-1 - TextUtils.indexOf("", '0', 0)), View.MeasureSpec.getSize(0) + 19);
                    Object[] stateFieldOut = new Object[1];
                    decodeMethodName(decodeBase, decodeShift, (byte) (decodeShift | 7), stateFieldOut);
                    // The new state is stored before its timestamp. Both go to the same fields
                    // that the freshness check reads, so the next call can reuse this state.
                    holderClass.getField((String) stateFieldOut[0]).set(null, firstState);
                    long now;
                    try
                    {
                        now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null))
                                .longValue();
                    }
                    catch (Exception ex)
                    {
                        throw new RuntimeException();
                    }
                    Long timestamp = now;
                    Class timestampClass = (Class) ReflectionCache.loadClass(1078 - TextUtils.getOffsetBefore("", 0),
                            (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                            View.MeasureSpec.getSize(0) + 19);
                    Object[] timestampFieldOut = new Object[1];
                    decodeMethodName(decodeBase, decodeShift, decodeIndex, timestampFieldOut);
                    // Stores the clock reading as a boxed Long, which restarts the 2008 ms window.
                    timestampClass.getField((String) timestampFieldOut[0]).set(null, timestamp);
                }
                // firstState holds int arrays at [0], [1] and [3] and a String at [2]. [0][0] is
                // compared with [1][0], and [3][0] selects the entry unpacked next.
                int expected = ((int[]) firstState[1])[0];
                int actual = ((int[]) firstState[0])[0];
                Object firstResult;
                if (actual == expected)
                {
                    // When the two values match, the selector from [3][0] is turned into an index,
                    // and the entry at that index is unpacked as the first table.
                    int selector = ((int[]) firstState[3])[0];
                    try
                    {
                        Object[] indexArgs = new Object[2];
                        indexArgs[1] = 0;
                        indexArgs[0] = selector;
                        Map methodCache = ReflectionCache.cache;
                        Object indexMethod = methodCache.get(299110162);
                        if (indexMethod == null)
                        {
                            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                            Class targetClass = (Class) ReflectionCache.loadClass(1079
                                    - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                                    (char) (-1 - TextUtils.indexOf("", '0')), android.os.Process.getGidForName("") + 20);
                            byte tableLength = (byte) methodNameBytes.length;
                            Object[] methodNameOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                            String methodName = (String) methodNameOut[0];
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[1] = parameterTypes[0] = int.class;
                            indexMethod = targetClass.getMethod(methodName, parameterTypes);
                            methodCache.put(299110162, indexMethod);
                        }
                        int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        Object[] unpackArgs = new Object[2];
                        unpackArgs[1] = index;
                        unpackArgs[0] = firstState;
                        Object unpackMethod = methodCache.get(1817752003);
                        if (unpackMethod == null)
                        {
                            unpackMethod = ((Class) ReflectionCache.loadClass(2572 - (KeyEvent.getMaxKeyCode() >> 16),
                                    (char) ((ViewConfiguration.getFadingEdgeLength() >> 16) + 20603),
                                    18 - Color.green(0))).getMethod("", Object[].class, int.class);
                            methodCache.put(1817752003, unpackMethod);
                        }
                        firstResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                }
                else
                {
                    new ArrayList<>().add((String) firstState[2]);
                    int[] trap = new int[actual];
                    int last = actual - 1;
                    trap[last] = 1;
                    Toast.makeText(null, trap[actual * last % 2 - 1], 1).show();
                    int selector = ((int[]) firstState[3])[0];
                    try
                    {
                        Object[] indexArgs = new Object[2];
                        indexArgs[1] = 0;
                        indexArgs[0] = selector;
                        Map methodCache = ReflectionCache.cache;
                        Object indexMethod = methodCache.get(299110162);
                        if (indexMethod == null)
                        {
                            int targetKey = 1078 - Color.red(0);
                            char targetChar = (char) (ViewConfiguration.getLongPressTimeout() >> 16);
                            long uptimeMillis = SystemClock.uptimeMillis();
                            Class targetClass = (Class) ReflectionCache.loadClass(targetKey, targetChar,
                                    20 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1));
                            byte tableLength = (byte) methodNameBytes.length;
                            Object[] methodNameOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                            String methodName = (String) methodNameOut[0];
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[1] = parameterTypes[0] = int.class;
                            indexMethod = targetClass.getMethod(methodName, parameterTypes);
                            methodCache.put(299110162, indexMethod);
                        }
                        int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        Object[] unpackArgs = new Object[2];
                        unpackArgs[1] = index;
                        unpackArgs[0] = firstState;
                        Object unpackMethod = methodCache.get(1817752003);
                        if (unpackMethod == null)
                        {
                            unpackMethod = ((Class) ReflectionCache.loadClass(2572 - View.MeasureSpec.makeMeasureSpec(0, 0),
                                    (char) (TextUtils.getOffsetBefore("", 0) + 20603), 17 - TextUtils.indexOf("", '0')))
                                    .getMethod("", Object[].class, int.class);
                            methodCache.put(1817752003, unpackMethod);
                        }
                        firstResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                }
                Object[] firstTable;
                try
                {
                    // The unpacked result must be an Object[]. A ClassCastException here is caught
                    // like any reflection failure and rethrown through failure.
                    firstTable = (Object[]) firstResult;
                }
                catch (Throwable ex)
                {
                    failure = ex;
                    break invokeFailed;
                }
                // Errors while reading the second timestamp or the clock leave through
                // lookupFailed. They end in a bare RuntimeException after this block.
                lookupFailed:
                {
                    byte secondIndex;
                    long secondTimestamp;
                    Exception lookupError;
                    try
                    {
                        int holderKey = ExpandableListView.getPackedPositionChild(0L) + 1079;
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        Class holderClass = (Class) ReflectionCache.loadClass(holderKey,
                                (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1),
                                19 - (ViewConfiguration.getJumpTapTimeout() >> 16));
                        secondIndex = (byte) (decodeShift + 1);
                        Object[] fieldNameOut = new Object[1];
                        decodeMethodName(decodeBase, decodeShift, secondIndex, fieldNameOut);
                        // The second state uses index 1 for its timestamp field and index 0 for
                        // its state field, the same values used when storing them below.
                        secondTimestamp = holderClass.getField((String) fieldNameOut[0]).getLong(null);
                    }
                    catch (Exception ex)
                    {
                        lookupError = ex;
                        break lookupFailed;
                    }
                    Object[] secondState;
                    secondResolved:
                    {
                        if (secondTimestamp != -1L)
                        {
                            int counter = BlockCipherStream.opaqueCounter + 15;
                            opaqueIndex = counter % 128;
                            int parity = counter % 2;
                            // The second window is 1915 ms and inclusive. A table stored at 5000
                            // is reused through a clock reading of 6915.
                            long deadline = secondTimestamp + 1915L;
                            long now;
                            try
                            {
                                now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue();
                            }
                            catch (Exception ex)
                            {
                                lookupError = ex;
                                break lookupFailed;
                            }
                            if (deadline >= now)
                            {
                                int holderKey = 1078 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                                char holderChar = (char) TextUtils.indexOf("", "", 0);
                                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                Class holderClass = (Class) ReflectionCache.loadClass(holderKey, holderChar,
                                        18 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1));
                                Object[] fieldNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, (byte) decodeShift, fieldNameOut);
                                Object storedState = holderClass.getField((String) fieldNameOut[0]).get(null);
                                try
                                {
                                    Object[] indexArgs = new Object[2];
                                    indexArgs[1] = 0;
                                    // This fixed key is also the third argument when the second
                                    // state is created below, so lookup and creation use one key.
                                    indexArgs[0] = -1593187984;
                                    Map methodCache = ReflectionCache.cache;
                                    Object indexMethod = methodCache.get(299110162);
                                    if (indexMethod == null)
                                    {
                                        Class targetClass = (Class) ReflectionCache.loadClass(1078 - KeyEvent.normalizeMetaState(0),
                                                (char) (ViewConfiguration.getScrollDefaultDelay() >> 16),
                                                18 - MotionEvent.axisFromString(""));
                                        byte tableLength = (byte) methodNameBytes.length;
                                        Object[] methodNameOut = new Object[1];
                                        decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                        String methodName = (String) methodNameOut[0];
                                        Class[] parameterTypes = new Class[2];
                                        parameterTypes[1] = parameterTypes[0] = int.class;
                                        indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                        methodCache.put(299110162, indexMethod);
                                    }
                                    int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                    Object[] unpackArgs = new Object[2];
                                    unpackArgs[1] = index;
                                    unpackArgs[0] = storedState;
                                    Object unpackMethod = methodCache.get(1817752003);
                                    if (unpackMethod == null)
                                    {
                                        int unpackKey = 2572 - View.getDefaultSize(0, 0);
                                        char unpackChar = (char) (20602 - TextUtils.indexOf("", '0', 0));
                                        long elapsedRealtime = SystemClock.elapsedRealtime();
                                        unpackMethod = ((Class) ReflectionCache.loadClass(unpackKey, unpackChar,
                                                (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 17))
                                                .getMethod("", Object[].class, int.class);
                                        methodCache.put(1817752003, unpackMethod);
                                    }
                                    secondState = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                                }
                                catch (Throwable ex)
                                {
                                    failure = ex;
                                    break invokeFailed;
                                }
                                int nextCounter = opaqueIndex + 19;
                                BlockCipherStream.opaqueCounter = nextCounter % 128;
                                int nextParity = nextCounter % 2;
                                break secondResolved;
                            }
                        }
                        // Rebuild path for the second state. Besides the identity hash and fixed
                        // key, it needs the application Context obtained from
                        // ActivityThread.currentApplication.
                        int contextClassKey = 125 - TextUtils.indexOf("", '0', 0);
                        int contextClassStart = 6 - (ViewConfiguration.getTapTimeout() >> 16);
                        int contextClassLength = AndroidCharacter.getMirror('0') - 22;
                        Object[] contextClassOut = new Object[1];
                        decodeChars(true, contextClassKey, contextClassStart, contextClassLength,
                                      "",
                                      contextClassOut);
                        Class<?> contextClass = Class.forName("android.app.ActivityThread");
                        int contextMethodKey = Color.green(0) + 133;
                        int contextMethodStart = ExpandableListView.getPackedPositionChild(0L) + 19;
                        int contextMethodLength = Color.alpha(0) + 18;
                        Object[] contextMethodOut = new Object[1];
                        decodeChars(false, contextMethodKey, contextMethodStart, contextMethodLength,
                                      "",
                                      contextMethodOut);
                        Context context = (Context) contextClass.getMethod("currentApplication")
                                .invoke(null, null);
                        // A null application is passed on as a null Context; getApplicationContext
                        // is called only on an application that exists.
                        if (context != null)
                        {
                            context = context.getApplicationContext();
                        }
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        int identityClassKey = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 125;
                        int identityClassStart = View.getDefaultSize(0, 0) + 5;
                        int identityClassLength = TextUtils.lastIndexOf("", '0', 0, 0) + 17;
                        Object[] identityClassOut = new Object[1];
                        decodeChars(false, identityClassKey, identityClassStart, identityClassLength,
                                      "",
                                      identityClassOut);
                        Class<?> identityClass = Class.forName("java.lang.System");
                        int identityMethodKey = KeyEvent.getDeadChar(0, 0) + 129;
                        int identityMethodStart = 14 - (byte) KeyEvent.getModifierMetaStateMask();
                        long packedGroupPosition = ExpandableListView.getPackedPositionForGroup(0);
                        int identityMethodLength = 16 - (packedGroupPosition < 0L ? -1 : packedGroupPosition == 0L ? 0 : 1);
                        Object[] identityMethodOut = new Object[1];
                        decodeChars(true, identityMethodKey, identityMethodStart, identityMethodLength,
                                      "",
                                      identityMethodOut);
                        int identity = ((Integer) identityClass.getMethod("identityHashCode",
                                                                          Object.class)
                                .invoke(null, this)).intValue();
                        int contextMissing;
                        try
                        {
                            Object[] createArgs = new Object[3];
                            createArgs[2] = -1593187984;
                            createArgs[1] = identity;
                            createArgs[0] = context;
                            Map methodCache = ReflectionCache.cache;
                            Object createMethod = methodCache.get(-200742672);
                            if (createMethod == null)
                            {
                                Class targetClass = (Class) ReflectionCache.loadClass(View.combineMeasuredStates(0, 0) + 1078,
                                        (char) ExpandableListView.getPackedPositionGroup(0L),
                                        Gravity.getAbsoluteGravity(0, 0) + 19);
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, decodeIndex, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[3];
                                parameterTypes[0] = Context.class;
                                parameterTypes[2] = parameterTypes[1] = int.class;
                                createMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(-200742672, createMethod);
                            }
                            // Arguments go in as Context, identity hash and fixed key, matching
                            // the Context, int, int parameter types resolved above.
                            secondState = (Object[]) ((Method) createMethod).invoke(null, createArgs);
                            contextMissing = context != null ? 0 : 1;
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                        // The new state and its timestamp are stored only when a Context was
                        // found. A state built without one serves this call but is rebuilt on the
                        // next.
                        if (contextMissing != 1)
                        {
                            Class holderClass = (Class) ReflectionCache.loadClass(1078 - (ViewConfiguration.getFadingEdgeLength() >> 16),
                                    (char) (ViewConfiguration.getScrollBarSize() >> 8),
                                    19 - KeyEvent.keyCodeFromString(""));
                            Object[] stateFieldOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, (byte) decodeShift, stateFieldOut);
                            holderClass.getField((String) stateFieldOut[0]).set(null, secondState);
                            long now;
                            try
                            {
                                now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue();
                            }
                            catch (Exception ex)
                            {
                                throw new RuntimeException();
                            }
                            Long timestamp = now;
                            Class timestampClass = (Class) ReflectionCache.loadClass(1078 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                                    (char) Color.alpha(0), TextUtils.getTrimmedLength("") + 19);
                            Object[] timestampFieldOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, secondIndex, timestampFieldOut);
                            timestampClass.getField((String) timestampFieldOut[0]).set(null, timestamp);
                        }
                    }
                    int secondExpected = ((int[]) secondState[1])[0];
                    int secondActual = ((int[]) secondState[0])[0];
                    Object[] secondTable;
                    // Same match check as for the first state. On a match, [3][0] selects the
                    // entry unpacked as the second table.
                    if ((secondActual == secondExpected ? 0 : 1) != 1)
                    {
                        int selector = ((int[]) secondState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = ReflectionCache.cache;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) ReflectionCache.loadClass((ViewConfiguration.getTapTimeout() >> 16) + 1078,
                                        (char) View.MeasureSpec.makeMeasureSpec(0, 0),
                                        (ViewConfiguration.getTapTimeout() >> 16) + 19);
                                byte tableLength = (byte) methodNameBytes.length;
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = secondState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                int unpackKey = 2572 - View.resolveSizeAndState(0, 0, 0);
                                char unpackChar = (char) (20603 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                unpackMethod = ((Class) ReflectionCache.loadClass(unpackKey, unpackChar,
                                        19 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            secondTable = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    else
                    {
                        int[] trap = new int[secondActual];
                        int last = secondActual - 1;
                        trap[last] = 1;
                        Toast.makeText(null, trap[secondActual * last % 2 - 1], 1).show();
                        int selector = ((int[]) secondState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = ReflectionCache.cache;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) ReflectionCache.loadClass(1078 - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        (char) (ViewConfiguration.getPressedStateDuration() >> 16), 19 - Color.green(0));
                                byte tableLength = (byte) methodNameBytes.length;
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = secondState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                unpackMethod = ((Class) ReflectionCache.loadClass((ViewConfiguration.getTouchSlop() >> 8) + 2572,
                                        (char) (Drawable.resolveOpacity(0, 0) + 20603),
                                        18 - View.resolveSizeAndState(0, 0, 0)))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            secondTable = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    Object[] thirdState;
                    thirdResolved:
                    {
                        byte thirdIndex;
                        thirdRefresh:
                        {
                            try
                            {
                                Class holderClass = (Class) ReflectionCache.loadClass(1078 - KeyEvent.keyCodeFromString(""),
                                        (char) (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        19 - Gravity.getAbsoluteGravity(0, 0));
                                // The third state uses index 3 for its timestamp field and the
                                // length of methodNameBytes for its state field, exactly as in the
                                // store further down.
                                thirdIndex = (byte) (decodeShift + 3);
                                Object[] fieldNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, thirdIndex, fieldNameOut);
                                long thirdTimestamp = holderClass.getField((String) fieldNameOut[0]).getLong(null);
                                if ((thirdTimestamp != -1L ? 1 : 0) == 0)
                                {
                                    break thirdRefresh;
                                }
                                // The third window is 2012 ms and inclusive, e.g. a table stored
                                // at 1000 is reused through a clock reading of 3012.
                                if ((thirdTimestamp + 2012L
                                        >= ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue() ? 0
                                        : 1) != 0)
                                {
                                    break thirdRefresh;
                                }
                            }
                            catch (Exception ex)
                            {
                                throw new RuntimeException();
                            }
                            Class holderClass = (Class) ReflectionCache.loadClass((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1078,
                                    (char) (ViewConfiguration.getTapTimeout() >> 16), View.MeasureSpec.getMode(0) + 19);
                            byte[] table = methodNameBytes;
                            byte tableLength = (byte) table.length;
                            Object[] fieldNameOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, tableLength, fieldNameOut);
                            Object storedState = holderClass.getField((String) fieldNameOut[0]).get(null);
                            try
                            {
                                Object[] indexArgs = new Object[2];
                                indexArgs[1] = 0;
                                // This is the same fixed key that the creation call below passes
                                // for the third state.
                                indexArgs[0] = -1776329116;
                                Map methodCache = ReflectionCache.cache;
                                Object indexMethod = methodCache.get(299110162);
                                if (indexMethod == null)
                                {
                                    int targetKey = 1078 - Drawable.resolveOpacity(0, 0);
                                    double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    Class targetClass = (Class) ReflectionCache.loadClass(targetKey,
                                            (char) (convertQuartSecToDecDegrees > 0.0 ? 1
                                                    : convertQuartSecToDecDegrees == 0.0 ? 0 : -1), Color.green(0) + 19);
                                    byte methodTableLength = (byte) table.length;
                                    Object[] methodNameOut = new Object[1];
                                    decodeMethodName(decodeBase, decodeShift, methodTableLength, methodNameOut);
                                    String methodName = (String) methodNameOut[0];
                                    Class[] parameterTypes = new Class[2];
                                    parameterTypes[1] = parameterTypes[0] = int.class;
                                    indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                    methodCache.put(299110162, indexMethod);
                                }
                                int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                Object[] unpackArgs = new Object[2];
                                unpackArgs[1] = index;
                                unpackArgs[0] = storedState;
                                Object unpackMethod = methodCache.get(1817752003);
                                if (unpackMethod == null)
                                {
                                    unpackMethod = ((Class) ReflectionCache.loadClass(2571 - TextUtils.indexOf("", '0', 0, 0),
                                            (char) (TextUtils.getTrimmedLength("") + 20603),
                                            (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 18))
                                            .getMethod("", Object[].class, int.class);
                                    methodCache.put(1817752003, unpackMethod);
                                }
                                thirdState = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                                break thirdResolved;
                            }
                            catch (Throwable ex)
                            {
                                failure = ex;
                                break invokeFailed;
                            }
                        }
                        // Rebuild path for the third state, built like the second from the
                        // application Context, the identity hash and its own fixed key.
                        int contextClassKey = TextUtils.getTrimmedLength("") + 126;
                        int contextClassStart = View.resolveSizeAndState(0, 0, 0) + 6;
                        int contextClassLength = (ViewConfiguration.getLongPressTimeout() >> 16) + 26;
                        Object[] contextClassOut = new Object[1];
                        decodeChars(true, contextClassKey, contextClassStart, contextClassLength,
                                      "",
                                      contextClassOut);
                        Class<?> contextClass = Class.forName("android.app.ActivityThread");
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        int contextMethodKey = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 132;
                        int contextMethodStart = 17 - TextUtils.lastIndexOf("", '0', 0);
                        int contextMethodLength = 18 - View.getDefaultSize(0, 0);
                        Object[] contextMethodOut = new Object[1];
                        decodeChars(false, contextMethodKey, contextMethodStart, contextMethodLength,
                                      "",
                                      contextMethodOut);
                        Context context = (Context) contextClass.getMethod("currentApplication")
                                .invoke(null, null);
                        if (context != null)
                        {
                            context = context.getApplicationContext();
                        }
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        int identityClassKey = 125 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        int identityClassStart = 6 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
                        int identityClassLength = (ViewConfiguration.getTapTimeout() >> 16) + 16;
                        Object[] identityClassOut = new Object[1];
                        decodeChars(false, identityClassKey, identityClassStart, identityClassLength,
                                      "",
                                      identityClassOut);
                        Class<?> identityClass = Class.forName("java.lang.System");
                        float complexToFloat = TypedValue.complexToFloat(0);
                        int identityMethodKey = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 129;
                        int identityMethodStart = 15 - (ViewConfiguration.getLongPressTimeout() >> 16);
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        int identityMethodLength = 17 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
                        Object[] identityMethodOut = new Object[1];
                        decodeChars(true, identityMethodKey, identityMethodStart, identityMethodLength,
                                      "",
                                      identityMethodOut);
                        int identity = ((Integer) identityClass.getMethod("identityHashCode",
                                                                          Object.class)
                                .invoke(null, this)).intValue();
                        try
                        {
                            Object[] createArgs = new Object[3];
                            createArgs[2] = -1776329116;
                            createArgs[1] = identity;
                            createArgs[0] = context;
                            Map methodCache = ReflectionCache.cache;
                            Object createMethod = methodCache.get(1850241326);
                            if (createMethod == null)
                            {
                                int targetKey = (ViewConfiguration.getEdgeSlop() >> 16) + 1078;
                                long currentRealtime = SystemClock.elapsedRealtime();
                                Class targetClass = (Class) ReflectionCache.loadClass(targetKey,
                                        (char) (1 - (currentRealtime < 0L ? -1 : currentRealtime == 0L ? 0 : 1)),
                                        (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 19);
                                byte tableLength = (byte) methodNameBytes.length;
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[3];
                                parameterTypes[0] = Context.class;
                                parameterTypes[2] = parameterTypes[1] = int.class;
                                createMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(1850241326, createMethod);
                            }
                            thirdState = (Object[]) ((Method) createMethod).invoke(null, createArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                        // As with the second state, the new state and timestamp are stored only
                        // when a Context was found.
                        if (context != null)
                        {
                            int holderKey = TextUtils.indexOf("", '0', 0, 0) + 1079;
                            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                            Class holderClass = (Class) ReflectionCache.loadClass(holderKey,
                                    (char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                                    TextUtils.getOffsetBefore("", 0) + 19);
                            byte tableLength = (byte) methodNameBytes.length;
                            Object[] stateFieldOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, tableLength, stateFieldOut);
                            holderClass.getField((String) stateFieldOut[0]).set(null, thirdState);
                            long now;
                            try
                            {
                                now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue();
                            }
                            catch (Exception ex)
                            {
                                throw new RuntimeException();
                            }
                            Long timestamp = now;
                            Class timestampClass = (Class) ReflectionCache.loadClass((ViewConfiguration.getLongPressTimeout() >> 16) + 1078,
                                    (char) Gravity.getAbsoluteGravity(0, 0), TextUtils.lastIndexOf("", '0', 0) + 20);
                            Object[] timestampFieldOut = new Object[1];
                            decodeMethodName(decodeBase, decodeShift, thirdIndex, timestampFieldOut);
                            timestampClass.getField((String) timestampFieldOut[0]).set(null, timestamp);
                        }
                    }
                    int thirdExpected = ((int[]) thirdState[1])[0];
                    int thirdActual = ((int[]) thirdState[0])[0];
                    Object thirdResult;
                    if ((thirdActual == thirdExpected ? 0 : 1) != 0)
                    {
                        Toast.makeText(null, thirdActual / ((thirdActual - 1) * thirdActual % 2), 0).show();
                        int selector = ((int[]) thirdState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = ReflectionCache.cache;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                                Class targetClass = (Class) ReflectionCache.loadClass(1079
                                        - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                                        (char) (-1 - TextUtils.lastIndexOf("", '0', 0)),
                                        (KeyEvent.getMaxKeyCode() >> 16) + 19);
                                byte tableLength = (byte) methodNameBytes.length;
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = thirdState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                int unpackKey = ExpandableListView.getPackedPositionType(0L) + 2572;
                                char unpackChar = (char) (TextUtils.getCapsMode("", 0, 0) + 20603);
                                double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                unpackMethod = ((Class) ReflectionCache.loadClass(unpackKey, unpackChar,
                                        18 - (convertQuartSecToDecDegrees > 0.0 ? 1
                                                : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            thirdResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    else
                    {
                        int counter = opaqueIndex + 17;
                        BlockCipherStream.opaqueCounter = counter % 128;
                        int parity = counter % 2;
                        // On a match, the selector from [3][0] picks the entry unpacked as the
                        // third table.
                        int selector = ((int[]) thirdState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = ReflectionCache.cache;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0', 0) + 1079,
                                        (char) ExpandableListView.getPackedPositionType(0L),
                                        18 - ExpandableListView.getPackedPositionChild(0L));
                                byte tableLength = (byte) methodNameBytes.length;
                                Object[] methodNameOut = new Object[1];
                                decodeMethodName(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = thirdState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                float maxVolume = AudioTrack.getMaxVolume();
                                unpackMethod = ((Class) ReflectionCache.loadClass(2573 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                                        (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 20603),
                                        (ViewConfiguration.getScrollBarSize() >> 8) + 18))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            thirdResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    Object[] thirdTable;
                    try
                    {
                        thirdTable = (Object[]) thirdResult;
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                    // Without a decrypt cipher, the block bytes are copied out unchanged by the
                    // return after this block, although all three tables are still resolved first.
                    if (this.decryptCipher != null)
                    {
                        int counter = opaqueIndex + 17;
                        BlockCipherStream.opaqueCounter = counter % 128;
                        int parity = counter % 2;
                        // Decryption works on the caller's buffer after this copy, so the stored
                        // block keeps its bytes.
                        short copied = ArrayUtils2.arrayCopy((byte[]) blocks[blockIndex], sourceOffset, buffer,
                                                             bufferOffset, length);
                        // tail is length modulo 16. For example, 40 gives 8 and takes the
                        // partial-block path, while 48 gives 0 and is decrypted by one doFinal
                        // over the whole range.
                        short tail = (short) (length & 0xf);
                        // A partial last block is swapped with the preceding full block around the cipher call
                        if ((tail == 0 ? 1 : 0) != 1)
                        {
                            Object[] tailArgs = new Object[7];
                            tailArgs[0] = buffer;
                            // This is the multiple of 16 below length, minus one block: 40 gives
                            // 32 - 16 = 16. Added to bufferOffset, it marks where the tail region
                            // starts.
                            short alignedLength = (short) ((length & ~0xf) - 16);
                            int end = bufferOffset + length;
                            int firstKey = ((int[]) firstTable[3])[0];
                            int firstSquare = firstKey * firstKey;
                            int firstScaled = -(1822245136 * firstKey);
                            int firstSum = ((firstSquare | firstScaled) << 1) - (firstSquare ^ firstScaled);
                            int firstLinear = -(firstKey * 1174105746);
                            int firstPoly = (firstSum ^ firstLinear) + ((firstLinear & firstSum) << 1);
                            int firstValue = (firstPoly & 0x9437b8a1) + (0x9437b8a1 | firstPoly);
                            int firstHigh = firstValue >> 24;
                            int firstHighBit = ((firstHigh & ~0x1fe) + (firstHigh | 0xfffffe01)) / 256;
                            int firstMid = firstValue >> 16;
                            int firstMidBit = ((~0x1fffe & firstMid) + (firstMid | 0xfffe0001)) / 65536;
                            int firstMixed = -(firstValue - ~((firstHighBit ^ 1) + ((firstHighBit & 1) << 1)) - 1
                                    ^ (firstMidBit ^ 1) + ((firstMidBit & 1) << 1));
                            int firstAdjusted = ((firstMixed | 7) << 1) - (firstMixed ^ 7);
                            int firstTop = firstAdjusted >> 23;
                            int firstTopBit = ((firstTop & ~0x3fe) + (firstTop | 0xfffffc01)) / 512;
                            int firstTopInc = (firstTopBit ^ 1) + ((firstTopBit & 1) << 1);
                            // lastBlock is an offset counted back from end, computed from the
                            // first table's [3][0] entry. shiftedBlock then sits 16 - tail bytes
                            // after it, and 16 bytes move there.
                            short lastBlock = (short) (end - 191184
                                    / ((-((firstTopInc ^ 1) + ((firstTopInc & 1) << 1)) & firstAdjusted) * 1707));
                            short shiftedBlock = (short) (lastBlock + 16 - tail);
                            ArrayUtils2.arrayCopy(buffer, lastBlock, buffer, shiftedBlock, (short) 16);
                            // Those 16 bytes are decrypted on their own at shiftedBlock, before
                            // the earlier part of the buffer is decrypted.
                            this.decryptCipher.doFinal(buffer, shiftedBlock, (short) 16, buffer, shiftedBlock);
                            int tailStart = bufferOffset + alignedLength;
                            tailArgs[1] = (short) tailStart;
                            tailArgs[2] = buffer;
                            tailArgs[3] = shiftedBlock;
                            tailArgs[4] = buffer;
                            Short boxedBlock = shiftedBlock;
                            Short boxedTail = tail;
                            tailArgs[5] = boxedBlock;
                            tailArgs[6] = boxedTail;
                            // ByteCodec.dispatch receives buffer with tailStart, shiftedBlock and
                            // tail in fixed argument positions. Its short result is the source
                            // offset for the next copy.
                            short swapEnd = (Short) ByteCodec.dispatch(tailArgs, 712456334, -712456333,
                                                                       (int) System.currentTimeMillis());
                            short tailDest = (short) (tailStart + tail);
                            int thirdKey = ((int[]) thirdTable[3])[0];
                            int thirdSquare = thirdKey * thirdKey;
                            int thirdScaled = -(542373776 * thirdKey);
                            int thirdSum = (thirdSquare & thirdScaled) + (thirdSquare | thirdScaled)
                                    - ~-(thirdKey * -73166416) - 1;
                            int thirdValue = (thirdSum ^ 0x68c56400) + ((0x68c56400 & thirdSum) << 1);
                            int thirdHigh = thirdValue >> 20;
                            int thirdHighBit = (((thirdHigh | 0xffffe001) << 1) - (thirdHigh ^ 0xffffe001)) / 4096 + 2 - 1;
                            int thirdMid = thirdValue >> 16;
                            int thirdMixed = -((thirdValue & thirdHighBit) + (thirdHighBit | thirdValue)
                                    ^ ((0xfffe0001 ^ thirdMid) + ((thirdMid & ~0x1fffe) << 1)) / 65536 + 2 - 1);
                            int thirdAdjusted = (thirdMixed & 7) + (thirdMixed | 7);
                            int thirdTop = thirdAdjusted >> 25;
                            int thirdTopBit = ((thirdTop & ~0xfe) + (thirdTop | 0xffffff01)) / 128;
                            int thirdTopInc = (thirdTopBit ^ 1) + ((thirdTopBit & 1) << 1);
                            // Copies from that offset to tailStart + tail, for a length derived
                            // from the third table's [3][0] entry minus tail.
                            ArrayUtils2.arrayCopy(buffer, swapEnd, buffer, tailDest,
                                                  (short) (19152 / ((-(((thirdTopInc | 1) << 1) - (thirdTopInc ^ 1))
                                                          & thirdAdjusted) * 171) - tail));
                            CipherReader reader = this.decryptCipher;
                            int secondKey = ((int[]) secondTable[3])[0];
                            int secondSquare = secondKey * secondKey;
                            int secondScaled = -(1816746717 * secondKey);
                            int secondSum = (secondSquare ^ secondScaled) + ((secondSquare & secondScaled) << 1);
                            int secondLinear = -(secondKey * -662547063);
                            int secondPoly = (secondSum & secondLinear) + (secondLinear | secondSum);
                            int secondValue = (secondPoly & 0xdad41a29) + (0xdad41a29 | secondPoly);
                            int secondHigh = secondValue >> 20;
                            int secondHighBit = ((secondHigh & ~0x1ffe) + (secondHigh | 0xffffe001)) / 4096;
                            int secondHighInc = ((secondHighBit | 1) << 1) - (secondHighBit ^ 1);
                            int secondMid = secondValue >> 21;
                            int secondMidBit = (((secondMid | 0xfffff001) << 1) - (secondMid ^ 0xfffff001)) / 2048;
                            int secondMixed = -(((secondMidBit | 1) << 1) - (secondMidBit ^ 1)
                                    ^ (secondValue & secondHighInc) + (secondHighInc | secondValue));
                            int secondAdjusted = ((secondMixed | 3) << 1) - (secondMixed ^ 3);
                            int secondTop = secondAdjusted >> 21;
                            int secondTopBit = ((secondTop ^ 0xfffff001) + ((secondTop & ~0xffe) << 1)) / 2048;
                            int secondTopInc = (secondTopBit & 1) + (secondTopBit | 1);
                            // The last doFinal decrypts from bufferOffset for alignedLength plus a
                            // quantity derived from the second table. All three tables must
                            // therefore resolve before a partial-block read can finish.
                            reader.doFinal(buffer, bufferOffset,
                                         (short) (alignedLength + 13536
                                                 / ((-((secondTopInc & 1) + (secondTopInc | 1)) & secondAdjusted) * 282)),
                                         buffer, bufferOffset);
                        }
                        else
                        {
                            // Aligned lengths, including 0, decrypt the whole copied range in
                            // place with one doFinal.
                            this.decryptCipher.doFinal(buffer, bufferOffset, length, buffer, bufferOffset);
                        }
                        // Returns arrayCopy's result from the initial copy, the same value the
                        // plain-copy path returns.
                        return copied;
                    }
                    return ArrayUtils2.arrayCopy((byte[]) blocks[blockIndex], sourceOffset, buffer, bufferOffset,
                                                 length);
                }
                // Reached only through lookupFailed. The captured lookupError is dropped, so the
                // caller sees a RuntimeException without a cause.
                throw new RuntimeException();
            }
            // Failures from reflective calls are unwrapped once: the cause goes out if there is
            // one, otherwise the failure itself.
            Throwable cause = failure.getCause();
            if (cause != null)
            {
                throw cause;
            }
            throw failure;
        }
        catch (Throwable undeclared)
        {
            // rethrow sends any throwable, checked or not, out of read unchanged even though no
            // throws clause is declared.
            throw rethrow(undeclared);
        }
    }

    static {
        // Both tables are set before any decode call can run, and opaqueIndex starts at 1, not 0.
        initDecodeA();
        initDecodeB();
        opaqueIndex = 1;
    }

    /**
     * Handler 3: hands ByteCodec.readTotalLength a two-element array of the block in slot
     * params[1] and the offset in params[2], and returns its result unchanged.
     */
    public static Object decodeShort(Object[] params) {
        BlockCipherStream self = (BlockCipherStream) params[0];
        return ByteCodec.readTotalLength(new Object[]{self.blocks[(Short) params[1]], params[2]});
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler accepts throwing any
     * Throwable without a throws clause. At run time the cast is erased and the original object is
     * thrown as is. The return type only lets callers write throw rethrow(x); the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
