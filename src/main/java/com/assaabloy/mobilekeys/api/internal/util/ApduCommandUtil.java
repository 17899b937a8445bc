package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;

/** The application ids a reader may select on the phone, and the answer to such a select. */
public final class ApduCommandUtil {

    private ApduCommandUtil() {
    }

    public static boolean isKnownAid(byte[] aid) {
        return aid != null && Arrays.equals(aid, SeosConstants.getSeosAppletAid());
    }

    public static ApduResult selectResponse(byte[] aid) {
        return new ApduResult(StatusWord.NO_ERROR.toBytes());
    }
}
