package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

public final class SessionEstablishmentResult {

    private final EncryptionAlgorithm algorithm;
    private final KeyDerivationResult keys;
    private final byte[] initialCounter;

    public SessionEstablishmentResult(EncryptionAlgorithm algorithm, KeyDerivationResult keys, byte[] initialCounter) {
        this.algorithm = algorithm;
        this.keys = keys;
        this.initialCounter = ArrayUtils.copy(initialCounter);
    }
}
