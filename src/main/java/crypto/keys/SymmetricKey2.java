package crypto.keys;

public final class SymmetricKey2 extends ConnectionFactory implements b.e_2 {

    public KeyValue keyData;

    public SymmetricKey2(byte paramByte, short paramShort) {
        super(paramByte, paramShort);
        this.keyData = new KeyValue();
    }

    @Override
    public short d(byte[] data, short offset) {
        return this.keyData.read(data, offset);
    }

    @Override
    public void a(byte[] data, short length) {
        this.keyData.write(data, (short) 0, length);
    }

    @Override
    public boolean c() {
        return !(!isConfigured() || !this.keyData.set);
    }

    @Override
    public vf.g_2 exportKey() {
        if (!c()) {
            throw new b.a_2((short) 2);
        }
        hg.k_2 params = domainParams();
        return new hg.o_2(params.a().j(this.keyData.bytes()), params);
    }

    @Override
    public void importKey(vf.g_2 paramKeyData) {
        byte[] tryPoint = ((hg.o_2) paramKeyData).c().j(false);
        this.keyData.write(tryPoint, (short) 0, (short) tryPoint.length);
    }
}
