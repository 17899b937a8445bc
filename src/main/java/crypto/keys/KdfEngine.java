package crypto.keys;

public final class KdfEngine extends b.d_2 {

    public byte version = 3;
    public boolean useHash = true;

    public vf.d_2 hash;
    public yf.f_2 mac;
    public KeyVerifier sessionKey;

    public KdfEngine() {
        this.hash = new wf.a_2();
        this.mac = new yf.f_2();
    }

    @Override
    public short a(byte[] data, short offset, short length, byte[] sanctum) {
        byte[] buffy = new byte[length];
        c.j_2.e(data, offset, buffy, (short) 0, length);
        hg.o_2 json = new hg.o_2(((hg.n_2) sessionKey.keyData()).b().a().j(buffy), ((hg.n_2) sessionKey.keyData()).b());
        byte[] bigman = oh.b_2.a(32, this.hash.b(json));
        if (!useHash) {
            // Digest the shared secret down to a 20-byte value.
            byte[] tempy = new byte[20];
            mac.c(bigman, 0, bigman.length);
            mac.b(tempy, 0);
            bigman = tempy;
        }
        c.j_2.e(bigman, (short) 0, sanctum, (short) 0, (short) bigman.length);
        return (short) bigman.length;
    }

    @Override
    public void b(b.h_2 paramPrivateKeyObject) {
        if (paramPrivateKeyObject == null) {
            throw new b.a_2((short) 2);
        }
        if (!(paramPrivateKeyObject instanceof KeyVerifier)) {
            throw new b.a_2((short) 1);
        }
        this.hash.a(((KeyVerifier) paramPrivateKeyObject).keyData());
        this.sessionKey = (KeyVerifier) paramPrivateKeyObject;
    }
}
