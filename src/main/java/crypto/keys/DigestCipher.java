/*
 * Wraps one of four Bouncy Castle digests, chosen by mode code in the constructor, behind the
 * framework's message-digest type. Unknown mode codes fail with code 3.
 */
package crypto.keys;

public final class DigestCipher extends framework.MessageDigest {

    public org.bouncycastle.crypto.Digest engine;
    public byte mode;

    public DigestCipher(byte paramByte) {
        this.mode = paramByte;
        switch (paramByte) {
            case 1: {
                this.engine = new org.bouncycastle.crypto.digests.SHA1Digest();
                break;
            }
            case 2: {
                this.engine = new org.bouncycastle.crypto.digests.MD5Digest();
                break;
            }
            case 3: {
                this.engine = new org.bouncycastle.crypto.digests.RIPEMD160Digest();
                break;
            }
            case 4: {
                this.engine = new org.bouncycastle.crypto.digests.SHA256Digest();
                break;
            }
            default:
                throw new framework.CryptoException((short) 3);
        }
    }

    @Override
    public short doFinal(byte[] inBuff, short inOffset, short inLength, byte[] sign, short sigOffset) {
        this.engine.update(inBuff, inOffset, inLength);
        // Returns the digest size: 20 bytes for SHA-1 or RIPEMD-160, 16 for MD5 and 32 for
        // SHA-256. The Bouncy Castle digest resets itself after doFinal, so the next message
        // starts fresh.
        return (short) this.engine.doFinal(sign, sigOffset);
    }

    @Override
    public void update(byte[] data, short length) {
        this.engine.update(data, (short) 28, length);
    }
}
