package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * The keys a session authenticates with to the selected ADF, and their number there.
 */
public abstract class PrivacyKeyset {

    private final KeyNumber keyNumber;

    protected PrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }

    public final KeyNumber keyNumber() {
        return keyNumber;
    }

    /** The encryption and MAC keys of the mutual authentication, null when the session stays unauthenticated. */
    public abstract SymmetricKeyPair keys();
}
