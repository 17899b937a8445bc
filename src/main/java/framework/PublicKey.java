package framework;

/**
 * A public key.
 */
public interface PublicKey extends Channel {
}
