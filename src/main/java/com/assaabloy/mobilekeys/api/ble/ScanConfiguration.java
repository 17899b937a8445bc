package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.config.ScanConfigurationImpl;
import com.assaabloy.mobilekeys.api.ble.connection2.ScanConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface ScanConfiguration extends ScanConfig {

    boolean allowBackgroundScanning();

    AttemptBlePredicate attemptBlePredicate();

    boolean connectingToReaderStopsScanning();

    ReaderConnectionParams getReaderConnectionParams();

    ReaderScanningParams getReaderScanningParams();

    OpeningTriggerMediator getRootOpeningTrigger();

    void setBluetoothModeIfSupported(BluetoothMode mode);

    void setLockServiceCodes(int... serviceCodes);

    void setRssiSensitivity(RssiSensitivity level);

    void setScanMode(ScanMode mode);

    final class Builder {
        private final List<OpeningTrigger> openingTriggers;
        private final List<Integer> lockServiceCodes = new ArrayList<>();
        private ReaderConnectionParams readerConnectionParams = new ReaderConnectionParams();
        private boolean allowBackgroundScanning;
        private BluetoothMode bluetoothMode = BluetoothMode.CENTRAL;

        public Builder(OpeningTrigger[] openingTriggers, int... lockServiceCodes) {
            this.openingTriggers = Arrays.asList(openingTriggers);
            for (int code : lockServiceCodes) {
                this.lockServiceCodes.add(code);
            }
        }

        public Builder setReaderConnectionParams(ReaderConnectionParams readerConnectionParams) {
            this.readerConnectionParams = readerConnectionParams;
            return this;
        }

        public Builder setAllowBackgroundScanning(boolean allowBackgroundScanning) {
            this.allowBackgroundScanning = allowBackgroundScanning;
            return this;
        }

        /** The peripheral role needs BLE advertising: without it the mode falls back to CENTRAL. */
        public Builder setBluetoothModeIfSupported(BluetoothMode mode) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean canAdvertise = adapter != null && adapter.isMultipleAdvertisementSupported();
            this.bluetoothMode = mode.peripheral && !canAdvertise ? BluetoothMode.CENTRAL : mode;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfigurationImpl(lockServiceCodes, RssiSensitivity.NORMAL, ScanMode.OPTIMIZE_PERFORMANCE,
                    openingTriggers, readerConnectionParams, new ReaderScanningParams(), bluetoothMode,
                    allowBackgroundScanning, false, (reader, openingType) -> true, new SparseArray<>());
        }
    }
}
