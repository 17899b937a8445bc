package com.assaabloy.mobilekeys.api.ble.config;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BluetoothModeNotifier {
    @Nullable
    ModeListener listener;

    public interface ModeListener {
        void onModeChanged(@NotNull BluetoothMode previousMode, @NotNull BluetoothMode currentMode);

        void onStopped();
    }
}
