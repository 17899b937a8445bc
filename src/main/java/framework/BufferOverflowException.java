package framework;

/**
 * An ISO 7816 error: the applet answers with this status word.
 */
public class BufferOverflowException extends RuntimeException {

    private final short reason;

    public BufferOverflowException(short reason) {
        super("SW " + Integer.toHexString(reason & 0xFFFF));
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}
