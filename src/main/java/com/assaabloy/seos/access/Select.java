package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * Which ADF of the Seos applet a session selects.
 */
public final class Select {

    /** SELECT ADF: CLA 80, INS A5, P1 04; data: the OID object, none for the empty Seos (its root ADF). */
    public static final int INS_SELECT_ADF = 0xA5;

    private final Oid oid;

    private Select(Oid oid) {
        this.oid = oid;
    }

    public static Select extendedSelectAdf(Oid oid) {
        return new Select(oid);
    }

    public static Select selectEmptySeos() {
        return new Select(null);
    }

    ApduCommand toApdu() {
        byte[] data = oid == null ? null : new FluentOutputStream().write(Oid.OID_TAG.toBytes())
            .writeLength(oid.toBytes().length).write(oid.toBytes()).toByteArray();
        return new ApduCommand(0x80, INS_SELECT_ADF, 0x04, 0x00, data, 0);
    }
}
