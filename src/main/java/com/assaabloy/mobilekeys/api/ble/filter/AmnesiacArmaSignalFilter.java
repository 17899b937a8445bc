package com.assaabloy.mobilekeys.api.ble.filter;

import android.os.SystemClock;

/**
 * Moving average {@code f += a * (x - f)} that forgets its history: after {@code memoryMs} without a reading it
 * starts again from the raw value.
 */
public final class AmnesiacArmaSignalFilter implements SignalFilter {
    private final double coefficient;
    private final long memoryMs;
    private double value;
    private long lastReadingMs = -1;

    public AmnesiacArmaSignalFilter(double coefficient, long memoryMs) {
        this.coefficient = coefficient;
        this.memoryMs = memoryMs;
    }

    @Override
    public synchronized double filter(int reading) {
        long now = SystemClock.elapsedRealtime();
        if (lastReadingMs < 0 || now - lastReadingMs > memoryMs) {
            value = reading;
        } else {
            value += coefficient * (reading - value);
        }
        lastReadingMs = now;
        return value;
    }
}
