package crypto.keys;

import java.util.Arrays;

/**
 * The bytes of a key component, and whether they were set.
 */
public final class KeyValue {

    public boolean set;
    public byte[] value;
    public final byte memoryType;

    public KeyValue() {
        this((byte) 0);
    }

    public KeyValue(byte memoryType) {
        this.memoryType = memoryType;
    }

    /** Copies the value to dst at off and returns its length. */
    public short read(byte[] dst, short off) {
        if (!set) {
            throw new framework.CryptoException((short) 2);
        }
        System.arraycopy(value, 0, dst, off, value.length);
        return (short) value.length;
    }

    public void write(byte[] src, short off, short len) {
        value = Arrays.copyOfRange(src, off, off + len);
        set = true;
    }

    public byte[] bytes() {
        if (!set) {
            throw new framework.CryptoException((short) 2);
        }
        return Arrays.copyOf(value, value.length);
    }
}
