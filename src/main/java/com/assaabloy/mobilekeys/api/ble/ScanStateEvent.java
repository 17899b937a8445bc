package com.assaabloy.mobilekeys.api.ble;

/** Posted on the event bus when scanning for readers starts or stops. */
public final class ScanStateEvent {
    private final boolean scanning;

    private ScanStateEvent(boolean scanning) {
        this.scanning = scanning;
    }

    public static ScanStateEvent scanningStarted() {
        return new ScanStateEvent(true);
    }

    public static ScanStateEvent scanningStopped() {
        return new ScanStateEvent(false);
    }

    public boolean isScanning() {
        return scanning;
    }
}
