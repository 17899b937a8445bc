package framework;

/**
 * An elliptic-curve public key: d() reads the point W, a() sets it.
 */
public interface ECPublicKey extends PublicKey {

    short d(byte[] buffer, short offset);

    void a(byte[] buffer, short length);
}
