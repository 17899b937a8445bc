/*
 * Runs symmetric encryption or decryption through a Bouncy Castle buffered block cipher built from
 * a BlockKey. Each init validates the key, builds a new engine for the current algorithm code, and
 * sets it to encrypt when the mode byte is 2 and to decrypt otherwise; the IV overload also loads
 * a 16-byte IV. update streams data through that engine and doFinal flushes what remains. Both
 * refuse with code 4 until an init has succeeded. The engine and the initialized flag are shared
 * by all calls, so a later init replaces the earlier engine.
 */
package crypto.keys;

public final class HybridCipher extends framework.CipherReader {

    /**
     * Defaults to 13, the unpadded CBC branch of initEngine; nothing in this class assigns it
     * again.
     */
    public byte algorithm = 13;

    public boolean initialized;

    public org.bouncycastle.crypto.BufferedBlockCipher engine;

    public HybridCipher() {
    }

    @Override
    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        if (!this.initialized) {
            throw new framework.CryptoException((short) 4);
        }
        // processBytes reports only the output written so far. Any buffered tail is written by
        // doFinal just after it, at outOffset plus that count.
        int decrypted = (short) this.engine.processBytes(inBuff, inOffset, inLength, outBuff, outOffset);
        try {
            decrypted += this.engine.doFinal(outBuff, outOffset + decrypted);
        } catch (Exception exception) {
            throw new framework.CryptoException((short) 5);
        }
        return (short) decrypted;
    }

    @Override
    public void init(framework.Channel paramChannel, byte paramByte) {
        initEngine(paramChannel);
        // Mode byte 2 selects encryption and any other value decrypts; the key is exported afresh
        // on every init.
        this.engine.init(paramByte == 2, ((BlockKey) paramChannel).exportKey());
        this.initialized = true;
    }

    @Override
    public void init(framework.Channel paramChannel, byte paramByte, byte[] paramArrayOfByte, short paramShort) {
        // Codes 5 to 8 have no chaining mode and so take no IV; they are refused with code 1
        // before any engine is built.
        switch (this.algorithm) {
            case 5:
            case 6:
            case 7:
            case 8: {
                throw new framework.CryptoException((short) 1);
            }
        }
        initEngine(paramChannel);
        // Exactly 16 bytes are copied from paramArrayOfByte starting at paramShort, so that many
        // must be available there.
        byte[] iv = framework.ByteUtils2.makeTransientByteArray((short) 16, (byte) 1);
        framework.ArrayUtils2.arrayCopy(paramArrayOfByte, paramShort, iv, (short) 0, (short) 16);
        this.engine.init(paramByte == 2, new org.bouncycastle.crypto.params.ParametersWithIV(((BlockKey) paramChannel).exportKey(), iv));
        this.initialized = true;
    }

    @Override
    public short update(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        if (!this.initialized) {
            throw new framework.CryptoException((short) 4);
        }
        // A partial block stays buffered inside the engine and is returned only by a later update
        // or by doFinal.
        return (short) this.engine.processBytes(inBuff, inOffset, inLength, outBuff, outOffset);
    }

    public final void initEngine(framework.Channel paramChannel) {
        // The checks run in order: null, then unset, then wrong class. An unset key of any class
        // therefore reports code 2 before a non-BlockKey can report code 1.
        if (paramChannel == null) {
            throw new framework.CryptoException((short) 2);
        }
        if (!paramChannel.isInitialized()) {
            throw new framework.CryptoException((short) 2);
        }
        if (!(paramChannel instanceof BlockKey)) {
            throw new framework.CryptoException((short) 1);
        }
        BlockKey key = (BlockKey) paramChannel;
        // Codes 5 and 13 give no padding, 5 in ECB and 13 in CBC; 1 is CBC without padding. Codes
        // 6, 7 and 8 use ECB with zero-byte, ISO 7816-4 and PKCS#7 padding, and 2, 3 and 4 use CBC
        // with the same three paddings. Unknown codes fail with code 3.
        switch (this.algorithm) {
            case 5:
                this.engine = new org.bouncycastle.crypto.BufferedBlockCipher(key.createEngine());
                break;
            case 1:
                this.engine = new org.bouncycastle.crypto.BufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(key.createEngine()));
                break;
            case 6:
                this.engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(key.createEngine(), new org.bouncycastle.crypto.paddings.ZeroBytePadding());
                break;
            case 7:
                this.engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(key.createEngine(), new org.bouncycastle.crypto.paddings.ISO7816d4Padding());
                break;
            case 8:
                this.engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(key.createEngine(), new org.bouncycastle.crypto.paddings.PKCS7Padding());
                break;
            case 2:
                this.engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(key.createEngine()), new org.bouncycastle.crypto.paddings.ZeroBytePadding());
                break;
            case 3:
                this.engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(key.createEngine()), new org.bouncycastle.crypto.paddings.ISO7816d4Padding());
                break;
            case 4:
                this.engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(key.createEngine()), new org.bouncycastle.crypto.paddings.PKCS7Padding());
                break;
            case 13:
                this.engine = new org.bouncycastle.crypto.BufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(key.createEngine()));
                break;
            case 14:
                // The engine is built, but this mode is still rejected.
                this.engine = new org.bouncycastle.crypto.BufferedBlockCipher(key.createEngine());
                throw new framework.CryptoException((short) 3);
            default:
                throw new framework.CryptoException((short) 3);
        }
    }
}
