package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether NFC card emulation can open readers: the device emulates cards and the app enabled it
 * (ReaderConnectionController.enableHce). The Bluetooth mode controller leaves the peripheral role to NFC then.
 */
public final class NfcSupportHelper {
    private static final String PREFERENCES = "mobilekeys_hce";
    private static final String HCE_ENABLED = "hce_enabled";

    private NfcSupportHelper() {
    }

    public static boolean isNfcHceEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                && context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(HCE_ENABLED, false);
    }

    public static boolean supportsNfc(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static void setNfcHceEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(HCE_ENABLED, enabled).apply();
    }
}
