/*
 * Holds an elliptic-curve public point as encoded bytes and relies on the superclass's
 * isConfigured and domainParams for the curve. importKey stores a generated point uncompressed.
 * exportKey decodes the stored bytes on that curve into Bouncy Castle public parameters, and fails
 * with code 2 until both the curve and the point are set.
 */
package crypto.keys;

public final class SymmetricKey2 extends ConnectionFactory implements framework.ECPublicKey {

    public KeyValue keyData;

    public SymmetricKey2(byte paramByte, short paramShort) {
        super(paramByte, paramShort);
        this.keyData = new KeyValue();
    }

    @Override
    public short getW(byte[] data, short offset) {
        return this.keyData.read(data, offset);
    }

    @Override
    public void setW(byte[] data, short length) {
        // Always reads from index 0 of data, taking length bytes.
        this.keyData.write(data, (short) 0, length);
    }

    @Override
    public boolean isInitialized() {
        // True only when the superclass reports a configured domain and a point has been stored.
        return !(!isConfigured() || !this.keyData.set);
    }

    @Override
    public org.bouncycastle.crypto.CipherParameters exportKey() {
        if (!isInitialized()) {
            throw new framework.CryptoException((short) 2);
        }
        org.bouncycastle.crypto.params.ECDomainParameters params = domainParams();
        return new org.bouncycastle.crypto.params.ECPublicKeyParameters(params.getCurve().decodePoint(this.keyData.bytes()), params);
    }

    @Override
    public void importKey(org.bouncycastle.crypto.CipherParameters paramKeyData) {
        // getEncoded(false) gives the uncompressed form, which on a 256-bit curve is 65 bytes:
        // 0x04, then x, then y.
        byte[] tryPoint = ((org.bouncycastle.crypto.params.ECPublicKeyParameters) paramKeyData).getQ().getEncoded(false);
        this.keyData.write(tryPoint, (short) 0, (short) tryPoint.length);
    }
}
