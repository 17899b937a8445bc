package ph;

// A block cipher step failed.
public class BlockCipherException extends RuntimeException {
    public BlockCipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
