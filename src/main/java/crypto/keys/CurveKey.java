/*
 * Extends AsymmetricKey with five more components and maps them to and from Bouncy Castle RSA CRT
 * private-key parameters. P, Q, DP, DQ and QInv are stored in coeffA, coeffB, prime, order and
 * cofactor, in that order. isInitialized checks only these five and not the inherited pair.
 * exportKey rebuilds the parameter object from them and derives the modulus as P times Q.
 */
package crypto.keys;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

public final class CurveKey extends AsymmetricKey {

    public KeyValue coeffA;
    public KeyValue coeffB;
    public KeyValue prime;
    public KeyValue order;
    public KeyValue cofactor;

    public CurveKey(short keySize) {
        super(true, keySize);
        // Replaces the code 5 that the compressed superclass constructor set. KeyPairBuilder maps
        // 6 to its key type 2, whose private half it builds with type 6.
        this.type = 6;
        this.coeffA = new KeyValue();
        this.coeffB = new KeyValue();
        this.prime = new KeyValue();
        this.order = new KeyValue();
        this.cofactor = new KeyValue();
    }

    @Override
    public boolean isInitialized() {
        return this.coeffA.set && this.coeffB.set && this.prime.set && this.order.set && this.cofactor.set;
    }

    @Override
    public org.bouncycastle.crypto.CipherParameters exportKey() {
        if (!isInitialized()) {
            throw new framework.CryptoException((short) 2);
        }
        BigInteger bigA = toBigInteger(this.coeffA);
        // The modulus is p times q; for example, p = 61 and q = 53 give 3233.
        BigInteger modulus = bigA.multiply(toBigInteger(this.coeffB));
        bigA = toBigInteger(this.coeffA);
        BigInteger bigB = toBigInteger(this.coeffB);
        BigInteger bigC = toBigInteger(this.prime);
        BigInteger bigD = toBigInteger(this.order);
        BigInteger bigE = toBigInteger(this.cofactor);
        // Both exponent slots are null, so the result carries only the modulus and the five CRT
        // values.
        return new RSAPrivateCrtKeyParameters(modulus, null, null, bigA, bigB, bigC, bigD, bigE);
    }

    @Override
    public void importKey(org.bouncycastle.crypto.CipherParameters paramKeyData) {
        // Any other parameter class throws ClassCastException here; each value is stored as
        // big-endian unsigned bytes with no sign byte.
        RSAPrivateCrtKeyParameters parameters = (RSAPrivateCrtKeyParameters) paramKeyData;
        byte[] buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getP());
        this.coeffA.write(buffer, (short) 0, (short) buffer.length);
        buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getQ());
        this.coeffB.write(buffer, (short) 0, (short) buffer.length);
        buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getDP());
        this.prime.write(buffer, (short) 0, (short) buffer.length);
        buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getDQ());
        this.order.write(buffer, (short) 0, (short) buffer.length);
        buffer = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(parameters.getQInv());
        this.cofactor.write(buffer, (short) 0, (short) buffer.length);
    }
}
