/*
 * Represents a symmetric block-cipher key whose role code decides two things: the mode argument
 * for its single KeyValue, and which Bouncy Castle engine createEngine builds. Key bytes arrive
 * through setKey or through importKey from a KeyParameter, and exportKey wraps the stored bytes
 * back into a KeyParameter. Callers are expected to check isInitialized first, and an unset key is
 * reported as code 2.
 */
package crypto.keys;

import java.security.SecureRandom;

public final class BlockKey extends AbstractKey implements framework.SymmetricKey {

    public KeyValue state;

    public BlockKey(byte role, short keySize) {
        this.length = keySize;
        this.type = role;
        // Roles pair up as 1/13, 2/14 and 3/15, and each pair shares a KeyValue mode argument. Any
        // other role leaves state null, so later calls that touch it throw NullPointerException.
        switch (role) {
            case 1:
            case 13: {
                this.state = new KeyValue((byte) 1);
                break;
            }
            case 3:
            case 15: {
                this.state = new KeyValue((byte) 0);
                break;
            }
            case 2:
            case 14: {
                this.state = new KeyValue((byte) 2);
                break;
            }
        }
    }

    @Override
    public final byte getKey(byte[] data, short offset) {
        return (byte) this.state.read(data, offset);
    }

    @Override
    public final void setKey(byte[] data, short offset) {
        // length is in bits, so a 128-bit key takes 16 bytes from data, starting at offset.
        this.state.write(data, offset, (short) (this.length / 8));
    }

    @Override
    public boolean isInitialized() {
        return this.state.set;
    }

    @Override
    public org.bouncycastle.crypto.CipherParameters exportKey() {
        if (!this.state.set) {
            throw new framework.CryptoException((short) 2);
        }
        return new org.bouncycastle.crypto.params.KeyParameter(this.state.bytes());
    }

    @Override
    public void importKey(org.bouncycastle.crypto.CipherParameters paramKeyData) {
        byte[] buffer = ((org.bouncycastle.crypto.params.KeyParameter) paramKeyData).getKey();
        this.state.write(buffer, (short) 0, (short) buffer.length);
    }

    @Override
    public org.bouncycastle.crypto.KeyGenerationParameters generateParams(SecureRandom random) {
        return null;
    }

    public final org.bouncycastle.crypto.BlockCipher createEngine() {
        if (!this.state.set) {
            throw new framework.CryptoException((short) 2);
        }

        org.bouncycastle.crypto.BlockCipher cipher = null;
        // Types 1 to 3 choose by bit length: 64 gives DES, 128 or 192 gives triple DES, and any
        // other length returns null. Types 13 to 15 give AES whatever the length. Any other type
        // returns null.
        switch (this.type) {
            case 1:
            case 2:
            case 3: {
                if (this.length == 64) {
                    cipher = new org.bouncycastle.crypto.engines.DESEngine();
                }
                if ((this.length == 128) || (this.length == 192)) {
                    cipher = new org.bouncycastle.crypto.engines.DESedeEngine();
                }
                break;
            }

            case 13:
            case 14:
            case 15: {
                cipher = new org.bouncycastle.crypto.engines.AESEngine();
            }
        }

        return cipher;
    }

}
