package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * A command whose data must be protected with a key-encryption key pair before it is sent.
 */
public interface KekProtected {

    void protect(SymmetricKeyPair keyPair);
}
