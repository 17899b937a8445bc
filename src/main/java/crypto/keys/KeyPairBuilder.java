/*
 * Generates an asymmetric key pair with Bouncy Castle and stores the result in framework key
 * objects. The constructor accepts a public key, a private key or both, and requires each given
 * key to implement KeyCodec. It derives keyType from their type codes, and the private key's code
 * wins when both are given. generateKeyPair picks generation parameters and a generator for that
 * keyType. It then obtains any missing key object from framework.KeyBuilder with the matching type
 * codes and imports both generated halves.
 */
package crypto.keys;

import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class KeyPairBuilder {

    public framework.PublicKey publicKey;
    public framework.PrivateKey privateKey;

    public org.bouncycastle.crypto.KeyGenerationParameters params;
    public org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator generator;
    public SecureRandom random;
    public short keySize;
    public byte keyType;

    public KeyPairBuilder(framework.PublicKey paramPublicKey, framework.PrivateKey paramPrivateKey) {
        this.random = new SecureRandom();
        // At least one key is needed, because keyType is derived from the keys that are given.
        if (paramPublicKey == null && paramPrivateKey == null) {
            throw new framework.CryptoException((short) 1);
        }
        if ((paramPublicKey != null) && (!(paramPublicKey instanceof KeyCodec))) {
            throw new framework.CryptoException((short) 1);
        }
        this.publicKey = paramPublicKey;
        if (paramPublicKey != null) {
            setStrength(this.publicKey.getType());
        }
        if ((paramPrivateKey != null) && (!(paramPrivateKey instanceof KeyCodec))) {
            throw new framework.CryptoException((short) 1);
        }
        this.privateKey = paramPrivateKey;
        if (paramPrivateKey != null) {
            // This runs after the public key's check, so a private key's type code overrides
            // keyType. A code that setStrength does not handle leaves keyType unchanged, and the
            // default 0 is rejected by generateKeyPair with code 3.
            setStrength(this.privateKey.getType());
        }
    }

    public final void generateKeyPair() {
        if (this.publicKey != null) {
            // The public key's own generateParams is tried first, through a cast to AbstractKey,
            // so a public key of another class throws ClassCastException here. A null result lets
            // the defaults below apply.
            this.params = ((AbstractKey) this.publicKey).generateParams(this.random);
        }
        // keySize is taken from the public key only if no size has been set yet.
        if ((this.publicKey != null) && (this.keySize == 0)) {
            this.keySize = (short) this.publicKey.getSize();
        }

        byte publicType = 0;
        byte privateType = 0;

        switch (this.keyType) {
            case 1:
            case 2: {
                // The RSA defaults are exponent 0x10001 (65537) and certainty 80, at keySize bits.
                if (this.params == null) {
                    this.params = new RSAKeyGenerationParameters(new BigInteger("10001", 16), this.random, this.keySize, 80);
                }
                this.generator = new org.bouncycastle.crypto.generators.RSAKeyPairGenerator();
                break;
            }

            case 3:
                // DSA sizes must be 512 to 1024 in steps of 64. For example, 768 passes, while 700
                // fails with code 1 because 700 % 64 = 60.
                if ((this.keySize < 512) || (this.keySize > 1024) || ((this.keySize % 64 != 0))) {
                    throw new framework.CryptoException((short) 1);
                }
                if (this.params == null) {
                    this.params = BleConnection.generateParams(this.keySize, this.random);
                }
                this.generator = new org.bouncycastle.crypto.generators.DSAKeyPairGenerator();
                break;

            case 4:
            case 5: {
                if (this.params == null) {
                    // Key type 5 asks createDomain for code 11 and type 4 asks for code 9, the
                    // same codes used below for the public key types.
                    byte type = (byte) (this.keyType == 5 ? 11 : 9);
                    this.params = new org.bouncycastle.crypto.params.ECKeyGenerationParameters(ConnectionFactory.createDomain(type, this.keySize), this.random);
                }
                this.generator = new org.bouncycastle.crypto.generators.ECKeyPairGenerator();
                break;
            }
            default:
                throw new framework.CryptoException((short) 3);
        }

        this.generator.init(this.params);
        // Maps keyType to the codes for any key object that still has to be built: 1 gives 4 and
        // 5, 2 gives 4 and 6, 3 gives 7 and 8, 4 gives 9 and 10, and 5 gives 11 and 12. This
        // matches setStrength in reverse.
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
                throw new framework.CryptoException((short) 3);
        }

        if ((this.publicKey != null) && (this.keySize == 0)) {
            this.keySize = (short) this.publicKey.getSize();
        }
        if (this.publicKey == null) {
            this.publicKey = (framework.PublicKey) framework.KeyBuilder.buildKey(publicType, this.keySize);
        }
        if (this.privateKey == null) {
            this.privateKey = (framework.PrivateKey) framework.KeyBuilder.buildKey(privateType, this.keySize);
        }
        // Both target objects exist before generation runs, so a failure in buildKey happens
        // before anything is imported. Each importKey then casts its half to the parameter class
        // that the key expects.
        org.bouncycastle.crypto.AsymmetricCipherKeyPair keyPair = this.generator.generateKeyPair();
        ((KeyCodec) this.publicKey).importKey(keyPair.getPublic());
        ((KeyCodec) this.privateKey).importKey(keyPair.getPrivate());
    }

    /**
     * Codes that no case lists leave keyType as it was, so a key given earlier in the constructor
     * still decides it.
     */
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
