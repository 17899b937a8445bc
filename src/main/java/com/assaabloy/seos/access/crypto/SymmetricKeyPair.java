package com.assaabloy.seos.access.crypto;

public final class SymmetricKeyPair {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final EncryptionAlgorithm encryptionAlgorithm;

    public SymmetricKeyPair(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this(encryptionKey, macKey, EncryptionAlgorithm.AES);
    }

    public SymmetricKeyPair(SymmetricKey encryptionKey, SymmetricKey macKey, EncryptionAlgorithm encryptionAlgorithm) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }
}
