/*
 * Tracks one scanned peripheral across scan results. Each update() stores the newest
 * advertisement, renames the device from it and passes the RSSI through a signal filter into a
 * ScanRssiHolder. The filtered value is then compared with a baseline to classify movement as
 * TOWARDS, AWAY or STATIC. Equality and hashing use only the address, so the same peripheral seen
 * again maps to one instance in hash-based collections.
 */
package com.assaabloy.mobilekeys.api.ble.connection2;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementPackage;
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanRssiHolder;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Queue;

public class PeripheralDevice extends Device {
    /** RSSI values over this threshold indicates movement towards or away from the peripheral */
    private static final int MOVEMENT_THRESHOLD = 15;

    private boolean servicesDiscovered = false;

    private Movement movement = Movement.STATIC;
    /**
     * Starts far below any real reading, so the first negative reading crosses the threshold,
     * reports TOWARDS and sets the baseline.
     */
    private int lastMovementRssi = Integer.MIN_VALUE;

    private AdvertisementPackage mAdvertisementPackage;
    private final ScanRssiHolder scanRssiHolder;

    public PeripheralDevice(String address, String name, AdvertisementPackage advertisementPackage) {
        this(address, name, advertisementPackage, new AmnesiacArmaSignalFilter(0.6, 2000));
    }

    public PeripheralDevice(String address,
                            String name,
                            AdvertisementPackage advertisementPackage,
                            SignalFilter filter) {

        super(address, name);

        mAdvertisementPackage = advertisementPackage;
        scanRssiHolder = new ScanRssiHolder(filter);
    }

    /**
     * The baseline moves only when the threshold is crossed, so slow drift accumulates. With
     * baseline -80, a reading of -70 (diff 10) is STATIC and keeps the baseline; a later -64 (diff
     * 16) is TOWARDS and moves the baseline to -64.
     */
    private void updateDirection(int rssi) {
        int rssiDiff = rssi - lastMovementRssi;
        if (rssiDiff > MOVEMENT_THRESHOLD) {
            movement = Movement.TOWARDS;
            lastMovementRssi = rssi;
        } else if (rssiDiff < -MOVEMENT_THRESHOLD) {
            movement = Movement.AWAY;
            lastMovementRssi = rssi;
        } else {
            movement = Movement.STATIC;
        }
    }

    private void updateRssi(int rssi, long timestamp, RssiSensitivity rssiSensitivity) {
        // Readings of zero or above are ignored entirely: timestamp, filter state and movement all
        // stay unchanged.
        if (rssi < 0) {
            scanRssiHolder.timestamp = timestamp;
            // The filtered value plus the sensitivity offset is what updateDirection compares;
            // rawRssi keeps the unfiltered reading.
            scanRssiHolder.rssi = (int) scanRssiHolder.filter.filter(rssi) + rssiSensitivity.value();
            scanRssiHolder.rawRssi = rssi;

            Queue<Long> timestamps = scanRssiHolder.timestamps;
            timestamps.add(timestamp);

            // Removes the oldest entry after adding, which caps the history at 50 timestamps.
            if (timestamps.size() > 50) {
                timestamps.remove();
            }

            updateDirection(scanRssiHolder.rssi);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeripheralDevice)) return false;

        Device that = (PeripheralDevice) o;

        // Compares addresses only, consistent with hashCode below.
        return super.address().equals(that.address());
    }

    public AdvertisementPackage getAdvertisementPackage() {
        return mAdvertisementPackage;
    }

    public Movement getPeripheralMovement() {
        return movement;
    }

    public ScanRssiHolder getScanRssiHolder() {
        return scanRssiHolder;
    }

    @Override
    public int hashCode() {
        return address().hashCode();
    }

    public boolean isServicesDiscovered() {
        return servicesDiscovered;
    }

    public void servicesDiscovered() {
        servicesDiscovered = true;
    }

    /**
     * Copies rssi and timestamp out of scanResult and keeps no reference to it, so the caller may
     * recycle it afterwards. adv must be non-null because its name is read immediately.
     */
    public void update(PooledScanResult scanResult, AdvertisementPackage adv, RssiSensitivity rssiSensitivity) {
        int rssi = scanResult.rssi;
        long timestamp = scanResult.timestamp;

        this.mAdvertisementPackage = adv;

        setName(mAdvertisementPackage.name);
        updateRssi(rssi, timestamp, rssiSensitivity);
    }
}
