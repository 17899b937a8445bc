package crypto.keys;

import hg.v_2;

import java.math.BigInteger;

public final class CurveKey extends AsymmetricKey {

    public KeyValue coeffA;
    public KeyValue coeffB;
    public KeyValue prime;
    public KeyValue order;
    public KeyValue cofactor;

    public CurveKey(short keySize) {
        super(true, keySize);
        this.type = 6;
        this.coeffA = new KeyValue();
        this.coeffB = new KeyValue();
        this.prime = new KeyValue();
        this.order = new KeyValue();
        this.cofactor = new KeyValue();
    }

    @Override
    public boolean c() {
        return this.coeffA.set && this.coeffB.set && this.prime.set && this.order.set && this.cofactor.set;
    }

    @Override
    public vf.g_2 exportKey() {
        if (!c()) {
            throw new b.a_2((short) 2);
        }
        BigInteger bigA = toBigInteger(this.coeffA);
        BigInteger modulus = bigA.multiply(toBigInteger(this.coeffB));
        bigA = toBigInteger(this.coeffA);
        BigInteger bigB = toBigInteger(this.coeffB);
        BigInteger bigC = toBigInteger(this.prime);
        BigInteger bigD = toBigInteger(this.order);
        BigInteger bigE = toBigInteger(this.cofactor);
        return new v_2(modulus, null, null, bigA, bigB, bigC, bigD, bigE);
    }

    @Override
    public void importKey(vf.g_2 paramKeyData) {
        v_2 gson = (v_2) paramKeyData;
        byte[] buffer = oh.b_2.a(32, gson.g());
        this.coeffA.write(buffer, (short) 0, (short) buffer.length);
        buffer = oh.b_2.a(32, gson.i());
        this.coeffB.write(buffer, (short) 0, (short) buffer.length);
        buffer = oh.b_2.a(32, gson.e());
        this.prime.write(buffer, (short) 0, (short) buffer.length);
        buffer = oh.b_2.a(32, gson.f());
        this.order.write(buffer, (short) 0, (short) buffer.length);
        buffer = oh.b_2.a(32, gson.j());
        this.cofactor.write(buffer, (short) 0, (short) buffer.length);
    }
}
