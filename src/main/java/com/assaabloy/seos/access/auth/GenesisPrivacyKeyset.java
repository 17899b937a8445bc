package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The keys that an empty Seos is issued with, before the TSM personalises it.
 */
public final class GenesisPrivacyKeyset extends PrivacyKeyset {

    private static final byte[] ENCRYPTION_KEY = HexUtils.toBytes("5365 6F73 4765 6E65 7369 7345 6E63 4B31");
    private static final byte[] MAC_KEY = HexUtils.toBytes("5365 6F73 4765 6E65 7369 734D 6163 4B31");

    public GenesisPrivacyKeyset() {
        super(KeyNumber.KEY_0);
    }

    @Override
    public SymmetricKeyPair keys() {
        return new SymmetricKeyPair(new SymmetricKeyBc(EncryptionAlgorithm.AES, ENCRYPTION_KEY),
            new SymmetricKeyBc(EncryptionAlgorithm.AES, MAC_KEY), EncryptionAlgorithm.AES);
    }
}
