package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;

/**
 * The SELECT of a reader as the SDK answers it: only the Seos applet AID is known; its answer is the FCI with the AID.
 */
public final class ApduCommandUtil {

    private ApduCommandUtil() {
    }

    public static boolean isKnownAid(byte[] aid) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), aid);
    }

    public static ApduResult selectResponse(byte[] aid) {
        byte[] name = new FluentOutputStream().write((byte) 0x84).writeLength(aid.length).write(aid).toByteArray();
        return new ApduResult(new FluentOutputStream().write((byte) 0x6F).writeLength(name.length).write(name)
            .write(StatusWord.NO_ERROR.toBytes()).toByteArray());
    }
}
