package framework;

/**
 * A cipher: mode 1 decrypts, mode 2 encrypts.
 */
public abstract class CipherReader {

    public abstract void init(Channel key, byte mode);

    public abstract void init(Channel key, byte mode, byte[] iv, short ivOffset);

    public abstract short update(byte[] in, short inOffset, short length, byte[] out, short outOffset);

    public abstract short doFinal(byte[] in, short inOffset, short length, byte[] out, short outOffset);
}
