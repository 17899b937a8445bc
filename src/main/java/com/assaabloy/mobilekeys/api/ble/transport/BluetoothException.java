/*
 * Unchecked Bluetooth error that records whether a retry is allowed.
 */
package com.assaabloy.mobilekeys.api.ble.transport;

public final class BluetoothException extends RuntimeException {
    private final boolean retryable;

    public BluetoothException(String message) {
        // Retryable unless the caller says otherwise.
        this(message, true);
    }

    public BluetoothException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
