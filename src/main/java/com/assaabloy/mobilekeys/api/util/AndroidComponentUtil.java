package com.assaabloy.mobilekeys.api.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AndroidComponentUtil {

    private AndroidComponentUtil() {
    }

    /** Enables or disables one of the app's own components (the scan service is disabled while scanning is stopped). */
    public static void toggleComponent(Context context, Class<?> component, boolean enable) {
        int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component), state,
                PackageManager.DONT_KILL_APP);
    }
}
