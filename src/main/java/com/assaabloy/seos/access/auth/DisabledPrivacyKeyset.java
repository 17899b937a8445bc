package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * No authentication: the session reads only what the ADF lets everyone read, in the clear.
 */
public final class DisabledPrivacyKeyset extends PrivacyKeyset {

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        super(keyNumber);
    }

    @Override
    public SymmetricKeyPair keys() {
        return null;
    }
}
