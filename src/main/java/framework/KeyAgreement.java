package framework;

/**
 * A key agreement: b() takes the private key, a() computes the secret from the other side's public data.
 */
public abstract class KeyAgreement {

    public abstract short a(byte[] publicData, short offset, short length, byte[] secret);

    public abstract void b(PrivateKey privateKey);
}
