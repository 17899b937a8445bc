/*
 * Process-wide flag that markInitialized sets to true; nothing here clears it.
 */
package com.assaabloy.mobilekeys.api.internal.credentials;

public final class EligibilityState {
    public static boolean initialized;

    public static void markInitialized() {
        initialized = true;
    }
}
