package com.assaabloy.seos.access.crypto;

public final class KeyDerivationResult {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final SymmetricKey codEncryptionKey;
    private final SymmetricKey codMacKey;

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this(encryptionKey, macKey, null, null);
    }

    public KeyDerivationResult(SymmetricKey encryptionKey, SymmetricKey macKey,
                               SymmetricKey codEncryptionKey, SymmetricKey codMacKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.codEncryptionKey = codEncryptionKey;
        this.codMacKey = codMacKey;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }
}
