/*
 * Computes and checks a CBC-MAC over a BlockKey with Bouncy Castle's CBCBlockCipherMac. The mode
 * code chosen in the constructor fixes the MAC length in bits and the padding for the last block.
 * init then builds the MAC around the key's block cipher and loads the key. update feeds data, and
 * sign and verify finish the MAC. All three refuse with code 4 until init has run.
 */
package crypto.keys;

public final class MacEngine extends framework.Signature {

    public org.bouncycastle.crypto.Mac engine;

    public boolean initialized;
    /**
     * The padding for the last block; it is null for modes 1, 2 and 18.
     */
    public org.bouncycastle.crypto.paddings.BlockCipherPadding digest;
    public byte mode;
    /**
     * The MAC output length in bits, passed to CBCBlockCipherMac; 32 bits gives a 4-byte tag.
     */
    public short keyBits;

    public MacEngine(byte Mode){
        this.mode = Mode;

        // Codes 1 to 8 pair up: the odd code of each pair gives a 32-bit MAC and the even code a
        // 64-bit one. 1/2 use no padding, 3/4 zero bytes, 5/6 ISO 7816-4 and 7/8 PKCS#7. Code 18
        // gives 128 bits unpadded, and any other code fails with code 3.
        switch(Mode) {
            case 3: {
                this.keyBits = 32;
                this.digest = new org.bouncycastle.crypto.paddings.ZeroBytePadding();
                break;
            }
            case 4: {
                this.keyBits = 64;
                this.digest = new org.bouncycastle.crypto.paddings.ZeroBytePadding();
                break;
            }
            case 1: {
                this.keyBits = 32;
                this.digest = null;
                break;
            }
            case 2: {
                this.keyBits = 64;
                this.digest = null;
                break;
            }
            case 5: {
                this.keyBits = 32;
                this.digest = new org.bouncycastle.crypto.paddings.ISO7816d4Padding();
                break;
            }
            case 6: {
                this.keyBits = 64;
                this.digest = new org.bouncycastle.crypto.paddings.ISO7816d4Padding();
                break;
            }
            case 7: {
                this.keyBits = 32;
                this.digest = new org.bouncycastle.crypto.paddings.PKCS7Padding();
                break;
            }
            case 8: {
                this.keyBits = 64;
                this.digest = new org.bouncycastle.crypto.paddings.PKCS7Padding();
                break;
            }
            case 18: {
                this.keyBits = 128;
                this.digest = null;
                break;
            }
            default: {
                throw new framework.CryptoException((short) 3);
            }
        }
    }

    @Override
    public short sign(byte[] inBuff, short inOffset, byte[] sign, short sigOffset) {
        if (!this.initialized) {
            throw new framework.CryptoException((short) 4);
        }
        if (this.mode != 2) {}
        this.engine.update(inBuff,inOffset, 16);
        // Returns the number of tag bytes written into sign, which is keyBits/8.
        short result = (short)this.engine.doFinal(sign,sigOffset);
        this.engine.reset();
        return result;
    }

    @Override
    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sign, short sigOffset, short sigLength) {
        if (!this.initialized) {
            throw new framework.CryptoException((short) 4);
        }
        // Unpadded modes 1 and 2 need input in whole 8-byte units. For example, 24 bytes pass,
        // while 20 fail with code 5 because 20 % 8 = 4.
        if (((this.mode == 2) || (this.mode == 1))
                && (inLength % 8 != 0)) {
            throw new framework.CryptoException((short) 5);
        }
        this.engine.update(inBuff, inOffset, inLength);
        // The expected tag has keyBits/8 bytes, so 64 bits gives 8 bytes, and that many bytes of
        // sign are compared.
        byte[] buffer = framework.ByteUtils2.makeTransientByteArray((short) (this.keyBits/8),(byte) 1);
        this.engine.doFinal(buffer, 0);
        // Resetting clears the chaining state, so the next update starts a new MAC under the same
        // key.
        this.engine.reset();

        // A compare result of 0 is taken as a match.
        return 0 == framework.ArrayUtils2.compare(buffer, (short) 0,
                sign, sigOffset, (short) buffer.length);

    }

    @Override
    public void init(framework.Channel paramChannel, byte paramByte) {
        // Null and unset keys report code 2 before a non-BlockKey can report code 1.
        if (paramChannel == null) {
            throw new framework.CryptoException((short) 2);
        }
        if (!paramChannel.isInitialized()) {
            throw new framework.CryptoException((short) 2);
        }
        if (!(paramChannel instanceof BlockKey)) {
            throw new framework.CryptoException((short) 1);
        }
        BlockKey  klock = (BlockKey)paramChannel;
        // Each init builds a new MAC around the key's block cipher, so its type and size decide
        // the cipher; for example, a 128-bit key of type 1 gives a triple-DES MAC.
        this.engine = new org.bouncycastle.crypto.macs.CBCBlockCipherMac(klock.createEngine(),this.keyBits, this.digest);
        this.engine.init(klock.exportKey());
        this.initialized = true;
    }

    @Override
    public void update(byte[] inBuff, short inOffset, short inLength) {
        if (!this.initialized) {
            throw new framework.CryptoException((short) 4);
        }
        this.engine.update(inBuff, inOffset, inLength);
    }
}
