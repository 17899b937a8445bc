package framework;

/**
 * An AES key.
 */
public interface SymmetricKey extends Channel {

    void setKey(byte[] keyData, short offset);

    byte getKey(byte[] keyData, short offset);
}
