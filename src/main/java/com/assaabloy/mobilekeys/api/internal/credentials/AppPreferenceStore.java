package com.assaabloy.mobilekeys.api.internal.credentials;

import android.content.Context;

/**
 * The SDK's preference files: plain private SharedPreferences.
 */
public final class AppPreferenceStore {
    private AppPreferenceStore() {
    }

    /** Opens the preferences named by args[1] (args[0] the context, args[2] the key alias, unused). */
    public static Object dispatch(Object[] args, int key, int check, int seed) {
        return ((Context) args[0]).getSharedPreferences((String) args[1], Context.MODE_PRIVATE);
    }
}
