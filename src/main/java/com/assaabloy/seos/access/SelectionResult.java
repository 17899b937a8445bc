package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;

import java.io.IOException;

/**
 * What the Seos applet answers to the selection of an ADF: the ADF's OID and its diversifier.
 */
public final class SelectionResult {

    private final Oid oid;
    private final Diversifier diversifier;

    private SelectionResult(Oid oid, Diversifier diversifier) {
        this.oid = oid;
        this.diversifier = diversifier;
    }

    static SelectionResult parse(byte[] data) {
        Oid oid = null;
        Diversifier diversifier = null;
        SeosInputStream in = new SeosInputStream(data);
        try {
            for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
                if (Oid.OID_TAG.equals(object.seosTag())) {
                    oid = new Oid(object.seosData());
                } else if (Diversifier.DIVERSIFIER_TAG.equals(object.seosTag())) {
                    diversifier = new Diversifier(object.seosData());
                }
            }
        } catch (IOException e) {
            throw new SessionException("Malformed selection response", e);
        }
        return new SelectionResult(oid, diversifier);
    }

    public Oid oid() {
        return oid;
    }

    public Diversifier diversifier() {
        return diversifier;
    }
}
