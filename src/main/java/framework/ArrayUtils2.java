package framework;

/**
 * Array copy, compare and fill on short offsets.
 */
public final class ArrayUtils2 {

    private ArrayUtils2() {
    }

    /** Returns dstOff + length. */
    public static short arrayCopy(byte[] src, short srcOff, byte[] dst, short dstOff, short length) {
        System.arraycopy(src, srcOff, dst, dstOff, length);
        return (short) (dstOff + length);
    }

    /** 0 when equal, -1 when the first differing byte of src is lower (unsigned), else 1. */
    public static byte compare(byte[] src, short srcOff, byte[] dst, short dstOff, short length) {
        for (int i = 0; i < length; i++) {
            int a = src[srcOff + i] & 0xFF;
            int b = dst[dstOff + i] & 0xFF;
            if (a != b) {
                return (byte) (a < b ? -1 : 1);
            }
        }
        return 0;
    }

    /** Returns offset + length. */
    public static short arrayFill(byte[] data, short offset, short length, byte value) {
        java.util.Arrays.fill(data, offset, offset + length, value);
        return (short) (offset + length);
    }
}
