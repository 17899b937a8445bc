/*
 * Holds a session's encryption and MAC keys and a fixed IV copied at construction. encrypt and
 * decrypt always use that same IV with padding on, and cmac delegates to the MAC key.
 */
package com.assaabloy.seos.access.internal.securechannel;

import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

abstract class SecureSessionBase implements SecureSessionWriter {

    private final SymmetricKey encKey;
    private final SymmetricKey macKey;
    private final boolean paddingEnabled = true;
    private final byte[] iv;

    public final SymmetricKey getEncryptionKey() {
        return this.encKey;
    }

    public final byte[] encrypt(byte[] cryptogram) {
        return this.encKey.encrypt(cryptogram, this.iv, this.paddingEnabled);
    }

    public SecureSessionBase(SymmetricKey encryptionKey, SymmetricKey macKey, byte[] initialCounter) {
        this.encKey = encryptionKey;
        this.macKey = macKey;
        // Copied so later changes to the caller's array do not alter the IV.
        this.iv = ArrayUtils.copy(initialCounter);
    }

    public final byte[] cmac(byte[] bytes) {
        return this.macKey.cmac(bytes);
    }

    @Override
    public final byte[] decrypt(byte[] cryptogram) {
        return this.encKey.decrypt(cryptogram, this.iv, this.paddingEnabled);
    }

    public final SymmetricKey getMacKey() {
        return this.macKey;
    }
}
