package crypto.keys;

public final class KdfEngine extends framework.KeyAgreement {

    public byte version = 3;
    public boolean useHash = true;

    public org.bouncycastle.crypto.BasicAgreement hash;
    public org.bouncycastle.crypto.digests.SHA1Digest mac;
    public KeyVerifier sessionKey;

    public KdfEngine() {
        this.hash = new org.bouncycastle.crypto.agreement.ECDHBasicAgreement();
        this.mac = new org.bouncycastle.crypto.digests.SHA1Digest();
    }

    @Override
    public short a(byte[] data, short offset, short length, byte[] sanctum) {
        byte[] buffy = new byte[length];
        framework.ArrayUtils2.arrayCopy(data, offset, buffy, (short) 0, length);
        org.bouncycastle.crypto.params.ECPublicKeyParameters json = new org.bouncycastle.crypto.params.ECPublicKeyParameters(((org.bouncycastle.crypto.params.ECPrivateKeyParameters) sessionKey.keyData()).getParameters().getCurve().decodePoint(buffy), ((org.bouncycastle.crypto.params.ECPrivateKeyParameters) sessionKey.keyData()).getParameters());
        byte[] bigman = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, this.hash.calculateAgreement(json));
        if (!useHash) {
            // Digest the shared secret down to a 20-byte value.
            byte[] tempy = new byte[20];
            mac.update(bigman, 0, bigman.length);
            mac.doFinal(tempy, 0);
            bigman = tempy;
        }
        framework.ArrayUtils2.arrayCopy(bigman, (short) 0, sanctum, (short) 0, (short) bigman.length);
        return (short) bigman.length;
    }

    @Override
    public void b(framework.PrivateKey paramPrivateKeyObject) {
        if (paramPrivateKeyObject == null) {
            throw new framework.CryptoException((short) 2);
        }
        if (!(paramPrivateKeyObject instanceof KeyVerifier)) {
            throw new framework.CryptoException((short) 1);
        }
        this.hash.init(((KeyVerifier) paramPrivateKeyObject).keyData());
        this.sessionKey = (KeyVerifier) paramPrivateKeyObject;
    }
}
