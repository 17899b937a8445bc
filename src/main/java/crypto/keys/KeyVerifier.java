package crypto.keys;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * An elliptic-curve private key.
 */
public final class KeyVerifier extends ConnectionFactory implements framework.PrivateKey {

    public KeyValue secret = new KeyValue();

    public KeyVerifier(byte type, short size) {
        super(type, size);
    }

    @Override
    public boolean isInitialized() {
        return isConfigured() && this.secret.set;
    }

    public CipherParameters keyData() {
        return exportKey();
    }

    @Override
    public CipherParameters exportKey() {
        if (!isInitialized()) {
            throw new framework.CryptoException((short) 2);
        }
        return new ECPrivateKeyParameters(BigIntegers.fromUnsignedByteArray(this.secret.bytes()), domainParams());
    }

    @Override
    public void importKey(CipherParameters keyData) {
        byte[] d = BigIntegers.asUnsignedByteArray(((ECPrivateKeyParameters) keyData).getD());
        this.secret.write(d, (short) 0, (short) d.length);
    }
}
