package com.assaabloy.seos.access.crypto;

/**
 * The Seos encryption algorithms, with their identifiers on the card.
 */
public enum EncryptionAlgorithm {
    TWO_KEY_3DES((byte) 2, 8, 16),
    THREE_KEY_3DES((byte) 4, 8, 24),
    AES((byte) 9, 16, 16);

    private final byte algorithmId;
    private final int blockSize;
    private final int keySize;

    EncryptionAlgorithm(byte algorithmId, int blockSize, int keySize) {
        this.algorithmId = algorithmId;
        this.blockSize = blockSize;
        this.keySize = keySize;
    }

    public byte algorithmId() {
        return algorithmId;
    }

    /** In bytes. */
    public int blockSize() {
        return blockSize;
    }

    /** In bytes. */
    public int keySize() {
        return keySize;
    }
}
