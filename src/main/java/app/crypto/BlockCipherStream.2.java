package app.crypto;

import card.AppletAid;
import card.ArrayUtils2;
import card.BaseApplet;
import card.Response;

import app.codec.ByteCodec;

import cipher.CipherReader;

public abstract class BlockCipherStream extends BaseApplet implements BleConnection {
    private static int counter;
    private static int index;
    private short allocatedCount;
    private short fileSize;
    private boolean initialized;
    private byte[] buffer = new byte[17];
    private final CipherReader cache;
    private Object[] blocks;

    // Stores the identifier length-prefixed on first use; afterwards only the same identifier is accepted.
    @Override
    public final Response process(AppletAid aid) {
        int next = index + 37;
        counter = next % 128;
        int branch = next % 2 != 0 ? 7 : 48;
        int matched = 1;
        if (branch != 48 ? (this.buffer[0] != 0 ? 0 : 1) != 1 : this.buffer[0] != 0) {
            byte[] buffer = this.buffer;
            byte storedLength = buffer[0];
            byte[] requested = aid.bytes;
            if (((storedLength == requested.length ? 1 : 0) != 1
                    || ArrayUtils2.compare(buffer, (short) 1, requested, (short) 0, (short) storedLength) != 0 ? 0 : matched) == 0) {
                int after = counter + 9;
                index = after % 128;
                int parity = after % 2;
                return null;
            }
        } else {
            byte[] buffer = this.buffer;
            byte[] requested = aid.bytes;
            if (requested.length > buffer.length - 1) {
                return null;
            }
            ArrayUtils2.copy(requested, (short) 0, buffer, (short) 1, (short) requested.length);
            buffer[0] = (byte) aid.bytes.length;
        }
        return this;
    }

    @Override
    public final short getRecordCount() {
        int next = counter + 57;
        int following = next % 128;
        index = following;
        if (next % 2 == 0) {
            throw null;
        }
        short fileSize = this.fileSize;
        following += 39;
        counter = following % 128;
        if (following % 2 == 0) {
            return fileSize;
        }
        int unused = 90 / 0;
        return fileSize;
    }

    @Override
    public final short copyBlock(short src, short srcOff, short dst, short dstOff, short len) {
        int next = counter + 25;
        index = next % 128;
        int parity = next % 2;
        Object[] blocks = this.blocks;
        short result = ArrayUtils2.copy((byte[]) blocks[src], srcOff, (byte[]) blocks[dst], dstOff, len);
        int after = counter + 55;
        index = after % 128;
        if (after % 2 == 0) {
            throw null;
        }
        return result;
    }

    @Override
    public final short getBlockCount() {
        int next = counter + 35;
        int following = index = next % 128;
        int parity = next % 2;
        short count = (short) blocks.length;
        int after = following + 49;
        counter = after % 128;
        if (after % 2 != 0) {
            throw null;
        }
        return count;
    }

    @Override
    public final short identityCode() {
        return (Short) dispatch(new Object[]{this}, -481944258, 481944259, System.identityHashCode(this));
    }

    public final short readBlock(short blockIndex, byte[] out) {
        int next = counter + 7;
        index = next % 128;
        short result;
        if (next % 2 != 0) {
            Object block = blocks[blockIndex];
            result = ArrayUtils2.copy((byte[]) block, (short) 0, out, (short) 0, (short) ((byte[]) block).length);
        } else {
            Object block = blocks[blockIndex];
            result = ArrayUtils2.copy((byte[]) block, (short) 1, out, (short) 1, (short) ((byte[]) block).length);
        }
        return result;
    }

    @Override
    public final short checksumBlock(short blockIndex, short offset) {
        int next = counter + 123;
        index = next % 128;
        int parity = next % 2;
        short value = ByteCodec.readByte((byte[]) blocks[blockIndex], offset);
        int after = index + 9;
        counter = after % 128;
        int afterParity = after % 2;
        return value;
    }
}
