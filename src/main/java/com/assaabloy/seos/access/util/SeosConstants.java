package com.assaabloy.seos.access.util;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

public final class SeosConstants {

    private static final byte[] SEOS_APPLET_AID = {
        (byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x01
    };

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return ArrayUtils.copy(SEOS_APPLET_AID);
    }
}
