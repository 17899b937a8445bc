package com.assaabloy.seos.access.crypto;

/**
 * The Seos hash algorithms, with their identifiers on the card.
 */
public enum HashAlgorithm {
    SHA_1((byte) 6),
    SHA_256((byte) 7);

    private final byte algorithmId;

    HashAlgorithm(byte algorithmId) {
        this.algorithmId = algorithmId;
    }

    public byte algorithmId() {
        return algorithmId;
    }
}
