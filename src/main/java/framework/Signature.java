package framework;

/**
 * A signature or MAC: a() signs, b() verifies, c() initializes with a key, e() is update.
 */
public abstract class Signature {

    public abstract short a(byte[] inBuff, short inOffset, byte[] sigBuff, short sigOffset);

    public abstract boolean b(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset,
                              short sigLength);

    public abstract void c(Channel key, byte mode);

    public abstract void e(byte[] inBuff, short inOffset, short inLength);
}
