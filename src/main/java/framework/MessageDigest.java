package framework;

/**
 * A message digest: a() is doFinal, b() is update.
 */
public abstract class MessageDigest {

    public abstract short a(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset);

    public abstract void b(byte[] inBuff, short inLength);
}
