package framework;

/**
 * A failed crypto call; the reason is 1 illegal value, 2 uninitialized key, 3 no such algorithm,
 * 4 invalid init, 5 illegal use.
 */
public class CryptoException extends RuntimeException {

    private final short reason;

    public CryptoException(short reason) {
        super("Crypto reason " + reason);
        this.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}
