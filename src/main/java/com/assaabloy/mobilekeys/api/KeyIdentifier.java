package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Oid;

/**
 * Names a mobile key on the secure element: the OID of its ADF.
 */
public final class KeyIdentifier {
    private final Oid oid;

    public KeyIdentifier(Oid oid) {
        this.oid = oid;
    }

    public Oid oid() {
        return oid;
    }
}
