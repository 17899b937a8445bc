// Part of the TSM stand-in (ASSA ABLOY's backend can't be had): the CREATE ADF command that only the TSM sends to
// the Seos applet (INS E0: the OID object, then the new ADF's objects), built like the library's own commands.
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.WritableSeosObjectBase;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

public final class AdfCreation {
    public static final int INS_CREATE_ADF = 0xE0;

    private AdfCreation() {
    }

    public static Command createAdf(Oid oid, WritableSeosObjectBase... objects) {
        FluentOutputStream data = new FluentOutputStream().write(Oid.OID_TAG.toBytes())
            .writeLength(oid.toBytes().length).write(oid.toBytes());
        for (WritableSeosObjectBase object : objects) {
            data.write(object.tlvEncode());
        }
        return new Command(new ApduCommand(0x80, INS_CREATE_ADF, 0x00, 0x00, data.toByteArray(), null), response -> null);
    }
}
