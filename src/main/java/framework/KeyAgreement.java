package framework;

/**
 * A key agreement: init() takes the private key, generateSecret() computes the secret from the other side's public data.
 */
public abstract class KeyAgreement {

    public abstract short generateSecret(byte[] publicData, short offset, short length, byte[] secret);

    public abstract void init(PrivateKey privateKey);
}
