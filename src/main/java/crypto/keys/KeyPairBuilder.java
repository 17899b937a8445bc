package crypto.keys;

import hg.t_2;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class KeyPairBuilder {

    public b.k_2 publicKey;
    public b.h_2 privateKey;

    public vf.r_2 params;
    public vf.c_2 generator;
    public SecureRandom random;
    public short keySize;
    public byte keyType;

    public KeyPairBuilder(b.k_2 paramPublicKey, b.h_2 paramPrivateKey) {
        this.random = new SecureRandom();
        if (paramPublicKey == null && paramPrivateKey == null) {
            throw new b.a_2((short) 1);
        }
        if ((paramPublicKey != null) && (!(paramPublicKey instanceof KeyCodec))) {
            throw new b.a_2((short) 1);
        }
        this.publicKey = paramPublicKey;
        if (paramPublicKey != null) {
            setStrength(this.publicKey.h());
        }
        if ((paramPrivateKey != null) && (!(paramPrivateKey instanceof KeyCodec))) {
            throw new b.a_2((short) 1);
        }
        this.privateKey = paramPrivateKey;
        if (paramPrivateKey != null) {
            setStrength(this.privateKey.h());
        }
    }

    public final void generateKeyPair() {
        if (this.publicKey != null) {
            this.params = ((AbstractKey) this.publicKey).generateParams(this.random);
        }

        byte publicType = 0;
        byte privateType = 0;

        switch (this.keyType) {
            case 1:
            case 2: {
                if (this.params == null) {
                    this.params = new t_2(new BigInteger("10001", 16), this.random, this.keySize, 80);
                }
                this.generator = new bg.d_2();
                break;
            }

            case 3:
                if ((this.keySize < 512) || (this.keySize > 1024) || ((this.keySize % 64 != 0))) {
                    throw new b.a_2((short) 1);
                }
                if (this.params == null) {
                    this.params = BleConnection.generateParams(this.keySize, this.random);
                }
                this.generator = new bg.a_2();
                break;

            case 4:
            case 5: {
                if (this.params == null) {
                    byte type = (byte) (this.keyType == 5 ? 11 : 9);
                    this.params = new hg.l_2(ConnectionFactory.createDomain(type, this.keySize), this.random);
                }
                this.generator = new bg.b_2();
                break;
            }
            default:
                throw new b.a_2((short) 3);
        }

        this.generator.b(this.params);
        switch (this.keyType) {
            case 1:
                publicType = 4;
                privateType = 5;
                break;
            case 2:
                publicType = 4;
                privateType = 6;
                break;
            case 3:
                publicType = 7;
                privateType = 8;
                break;
            case 4:
                publicType = 9;
                privateType = 10;
                break;
            case 5:
                publicType = 11;
                privateType = 12;
                break;
            default:
                throw new b.a_2((short) 3);
        }

        if ((this.publicKey != null) && (this.keySize == 0)) {
            this.keySize = (short) this.publicKey.g();
        }
        if (this.publicKey == null) {
            this.publicKey = (b.k_2) b.j_2.a(publicType, this.keySize);
        }
        if (this.privateKey == null) {
            this.privateKey = (b.h_2) b.j_2.a(privateType, this.keySize);
        }
        vf.b_2 json = this.generator.a();
        ((KeyCodec) this.publicKey).importKey(json.b());
        ((KeyCodec) this.privateKey).importKey(json.a());
    }

    public final void setStrength(byte paramByte) {
        switch (paramByte) {
            case 4:
            case 5:
                this.keyType = 1;
                break;
            case 6:
                this.keyType = 2;
                break;
            case 9:
            case 10:
                this.keyType = 4;
                break;
            case 7:
            case 8:
                this.keyType = 3;
                break;
            case 11:
            case 12:
                this.keyType = 5;
        }
    }

}
