package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.internal.util.HexUtils;

// APDUs as hex for the logs.
public final class ApduFormatter {
    private ApduFormatter() {
    }

    public static String toHex(ApduCommand command) {
        return HexUtils.toHex(command.toBytes());
    }

    public static String toHex(ApduResult result) {
        return HexUtils.toHex(result.toBytes());
    }
}
