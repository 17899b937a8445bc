/*
 * Keeps an RSA-style key as two byte components and converts it to and from Bouncy Castle
 * RSAKeyParameters. importKey writes the modulus into xValue and the exponent into yValue as
 * unsigned bytes. exportKey reads both back and fails with code 2 unless both are set.
 * generateParams supplies RSA generation settings, which KeyPairBuilder asks of a public key
 * before it falls back to its own defaults.
 */
package crypto.keys;

import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;
import java.security.SecureRandom;

public class AsymmetricKey extends AbstractKey implements framework.PublicKey, framework.PrivateKey {

    public KeyValue yValue;
    public KeyValue xValue;
    public boolean isCompressed;

    public AsymmetricKey(boolean compresse, short keySize) {
        this.yValue = new KeyValue();
        this.xValue = new KeyValue();
        this.isCompressed = compresse;
        this.length = keySize;
        // The type code is 5 when compressed and 4 otherwise; KeyPairBuilder.setStrength maps both
        // codes to its key type 1.
        this.type = (byte) (compresse ? 5 : 4);
    }

    @Override
    public boolean isInitialized() {
        return this.yValue.set && this.xValue.set;
    }

    @Override
    public org.bouncycastle.crypto.CipherParameters exportKey() {
        if (!isInitialized()) {
            throw new framework.CryptoException((short) 2);
        }
        BigInteger bigX = toBigInteger(this.xValue);
        BigInteger bigY = toBigInteger(this.yValue);
        // isCompressed is passed as the private-key flag of the exported parameters.
        return new RSAKeyParameters(this.isCompressed, bigX, bigY);
    }

    @Override
    public void importKey(org.bouncycastle.crypto.CipherParameters paramKeyData) {
        RSAKeyParameters parameters = (RSAKeyParameters) paramKeyData;
        byte[] buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getModulus());
        this.xValue.write(buffer, (short) 0, (short) buffer.length);
        buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getExponent());
        this.yValue.write(buffer, (short) 0, (short) buffer.length);
    }

    @Override
    public final org.bouncycastle.crypto.KeyGenerationParameters generateParams(SecureRandom random) {
        // The fixed exponent 0x10001 (65537) with certainty 80 applies when the key is compressed
        // or holds no exponent. Otherwise the stored yValue bytes become the exponent, so a key
        // that already holds one keeps it in the new pair.
        if ((this.isCompressed) || (!this.yValue.set)) {
            return new RSAKeyGenerationParameters(new BigInteger("10001", 16), random, this.length, 80);
        }
        if (!this.yValue.set) {
            throw new framework.CryptoException((short) 2);
        }
        return new RSAKeyGenerationParameters(org.bouncycastle.util.BigIntegers.fromUnsignedByteArray(this.yValue.value), random, this.length, 80);
    }

    /** Reads a key component as an unsigned integer, failing if it has not been set. */
    protected static BigInteger toBigInteger(KeyValue component) {
        if (!component.set) {
            throw new framework.CryptoException((short) 2);
        }
        return org.bouncycastle.util.BigIntegers.fromUnsignedByteArray(component.value);
    }
}
