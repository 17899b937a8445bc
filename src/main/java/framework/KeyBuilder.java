package framework;

import crypto.keys.BlockKey;

/**
 * Builds keys by type and size; only type 15, AES (transient on reset), is built here.
 */
public final class KeyBuilder {

    private KeyBuilder() {
    }

    public static Channel buildKey(byte type, short size) {
        if (type != 15) {
            throw new CryptoException((short) 3);
        }
        return new BlockKey(type, size);
    }
}
