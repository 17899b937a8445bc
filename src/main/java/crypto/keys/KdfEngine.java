/*
 * Computes an ECDH shared secret between the private key passed to init and a peer public point
 * passed as encoded bytes. init must run first. It checks the key's class and gives the key to
 * Bouncy Castle's basic ECDH agreement. generateSecret then reuses that key's domain parameters to
 * decode the peer point. The raw secret is padded to 32 bytes and is replaced by its SHA-1 hash
 * when plain is false.
 */
package crypto.keys;

public final class KdfEngine extends framework.KeyAgreement {

    public byte version = 3;
    public boolean plain = true;

    public org.bouncycastle.crypto.BasicAgreement agreement;
    public org.bouncycastle.crypto.digests.SHA1Digest sha1;
    public KeyVerifier privateKey;

    public KdfEngine() {
        this.agreement = new org.bouncycastle.crypto.agreement.ECDHBasicAgreement();
        this.sha1 = new org.bouncycastle.crypto.digests.SHA1Digest();
    }

    @Override
    public short generateSecret(byte[] data, short offset, short length, byte[] secret) {
        // Copies only the peer point's bytes so the curve can decode them; an uncompressed point
        // on a 256-bit curve is 65 bytes.
        byte[] publicPoint = new byte[length];
        framework.ArrayUtils2.arrayCopy(data, offset, publicPoint, (short) 0, length);
        org.bouncycastle.crypto.params.ECPublicKeyParameters publicKey = new org.bouncycastle.crypto.params.ECPublicKeyParameters(((org.bouncycastle.crypto.params.ECPrivateKeyParameters) privateKey.keyData()).getParameters().getCurve().decodePoint(publicPoint), ((org.bouncycastle.crypto.params.ECPrivateKeyParameters) privateKey.keyData()).getParameters());
        // The agreed value is left-padded to 32 bytes; a value that needs more bytes makes
        // asUnsignedByteArray throw IllegalArgumentException.
        byte[] sharedSecret = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, this.agreement.calculateAgreement(publicKey));
        if (!plain) {
            // Digest the shared secret down to a 20-byte value.
            byte[] digest = new byte[20];
            sha1.update(sharedSecret, 0, sharedSecret.length);
            sha1.doFinal(digest, 0);
            sharedSecret = digest;
        }
        // secret needs room for 32 bytes, or 20 when hashed; the return value tells the caller
        // which length was written.
        framework.ArrayUtils2.arrayCopy(sharedSecret, (short) 0, secret, (short) 0, (short) sharedSecret.length);
        return (short) sharedSecret.length;
    }

    @Override
    public void init(framework.PrivateKey paramPrivateKeyObject) {
        // A null key gives code 2 and a key of another class gives code 1. privateKey is replaced
        // only after the agreement has accepted the key.
        if (paramPrivateKeyObject == null) {
            throw new framework.CryptoException((short) 2);
        }
        if (!(paramPrivateKeyObject instanceof KeyVerifier)) {
            throw new framework.CryptoException((short) 1);
        }
        this.agreement.init(((KeyVerifier) paramPrivateKeyObject).keyData());
        this.privateKey = (KeyVerifier) paramPrivateKeyObject;
    }
}
