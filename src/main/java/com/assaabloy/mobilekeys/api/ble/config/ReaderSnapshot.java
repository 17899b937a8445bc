package com.assaabloy.mobilekeys.api.ble.config;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

final class ReaderSnapshot extends Reader {
    private final int rssi;
    private final int rawRssi;
    private final long lastScanTimeStamp;
    private final Movement movement;
    private final Collection<Long> scanHistory;

    public ReaderSnapshot(int rssi, int rawRssi, long lastScanTimeStamp, String address, String name,
            AdvertisementPackage advertisementPackage, Movement movement, Collection<Long> scanHistory) {
        super(address, name, advertisementPackage);
        this.rssi = rssi;
        this.rawRssi = rawRssi;
        this.lastScanTimeStamp = lastScanTimeStamp;
        this.movement = movement;
        this.scanHistory = Collections.unmodifiableCollection(new ArrayList<>(scanHistory));
    }

    @Override
    public final Movement getMovement() {
        return this.movement;
    }

    @Override
    public final long lastScanTimeStamp() {
        return this.lastScanTimeStamp;
    }

    @Override
    public final int rawRssi() {
        return this.rawRssi;
    }

    @Override
    public final int rssi() {
        return this.rssi;
    }

    @Override
    public final Collection<Long> scanHistory() {
        return this.scanHistory;
    }
}
