package com.assaabloy.mobilekeys.api.ble.config;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ReaderCallback {
    void onError(@NotNull String message);

    void onIntentReceived(@NotNull String action, @Nullable Intent intent);

    void onIntentBroadcast(@NotNull String action, @NotNull Intent intent);

    final class Dispatcher {
        // Opaque branch counters; they do not affect the call.
        private static int branchState;
        private static int branchSeed = 1;

        public static void dispatchIntent(ReaderCallback callback, String action) {
            int next = branchSeed + 43;
            branchState = next % 128;
            int parity = next % 2;
            callback.onIntentReceived(action, null);
            int after = branchState + 119;
            branchSeed = after % 128;
            int afterParity = after % 2;
        }
    }
}
