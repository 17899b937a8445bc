package framework;

/**
 * A message digest.
 */
public abstract class MessageDigest {

    public abstract short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset);

    public abstract void update(byte[] inBuff, short inLength);
}
