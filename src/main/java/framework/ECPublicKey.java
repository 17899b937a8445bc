package framework;

/**
 * An elliptic-curve public key: its point W.
 */
public interface ECPublicKey extends PublicKey {

    short getW(byte[] buffer, short offset);

    void setW(byte[] buffer, short length);
}
