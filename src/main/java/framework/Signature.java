package framework;

/**
 * A signature or MAC.
 */
public abstract class Signature {

    public abstract short sign(byte[] inBuff, short inOffset, byte[] sigBuff, short sigOffset);

    public abstract boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset,
                              short sigLength);

    public abstract void init(Channel key, byte mode);

    public abstract void update(byte[] inBuff, short inOffset, short inLength);
}
