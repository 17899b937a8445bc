package framework;

/**
 * A private key.
 */
public interface PrivateKey extends Channel {
}
