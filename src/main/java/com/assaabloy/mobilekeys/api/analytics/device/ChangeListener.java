package com.assaabloy.mobilekeys.api.analytics.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

public interface ChangeListener {
    void onChange(@Nullable Function0<Unit> event);

    final class Notifier {
        // Opaque branch counters; they do not affect the call.
        private static int branchState;
        private static int branchSeed = 1;

        public static void notifyWithNull(ChangeListener listener) {
            int next = branchSeed + 95;
            branchState = next % 128;
            int parity = next % 2;
            listener.onChange(null);
            int after = branchState + 43;
            branchSeed = after % 128;
            int afterParity = after % 2;
        }
    }
}
