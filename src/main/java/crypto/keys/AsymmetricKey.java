package crypto.keys;

import hg.t_2;
import hg.u_2;

import java.math.BigInteger;
import java.security.SecureRandom;

public class AsymmetricKey extends AbstractKey implements b.k_2, b.h_2 {

    public KeyValue yValue;
    public KeyValue xValue;
    public boolean isCompressed;

    public AsymmetricKey(boolean compresse, short keySize) {
        this.yValue = new KeyValue();
        this.xValue = new KeyValue();
        this.isCompressed = compresse;
        this.length = keySize;
        this.type = (byte) (compresse ? 5 : 4);
    }

    @Override
    public boolean c() {
        return this.yValue.set && this.xValue.set;
    }

    @Override
    public vf.g_2 exportKey() {
        if (!c()) {
            throw new b.a_2((short) 2);
        }
        BigInteger bigX = toBigInteger(this.xValue);
        BigInteger bigY = toBigInteger(this.yValue);
        return new u_2(this.isCompressed, bigX, bigY);
    }

    @Override
    public void importKey(vf.g_2 paramKeyData) {
        u_2 gson = (u_2) paramKeyData;
        byte[] buffer = oh.b_2.a(32, gson.c());
        this.xValue.write(buffer, (short) 0, (short) buffer.length);
        buffer = oh.b_2.a(32, gson.b());
        this.yValue.write(buffer, (short) 0, (short) buffer.length);
    }

    @Override
    public final vf.r_2 generateParams(SecureRandom random) {
        if ((this.isCompressed) || (!this.yValue.set)) {
            return new t_2(new BigInteger("10001", 16), random, this.length, 80);
        }
        if (!this.yValue.set) {
            throw new b.a_2((short) 2);
        }
        return new t_2(oh.b_2.f(this.yValue.value), random, this.length, 80);
    }

    /** Reads a key component as an unsigned integer, failing if it has not been set. */
    protected static BigInteger toBigInteger(KeyValue component) {
        if (!component.set) {
            throw new b.a_2((short) 2);
        }
        return oh.b_2.f(component.value);
    }
}
