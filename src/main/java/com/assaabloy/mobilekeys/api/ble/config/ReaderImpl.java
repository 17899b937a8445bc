package com.assaabloy.mobilekeys.api.ble.config;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementPackage;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Collection;

public final class ReaderImpl extends Reader {
    public ReaderImpl(String address, String name, AdvertisementPackage advertisementPackage) {
        super(address, name, advertisementPackage);
    }

    public ReaderSnapshot snapshot() {
        return new ReaderSnapshot(getScanRssiHolder().rssi, getScanRssiHolder().rawRssi,
                getScanRssiHolder().timestamp, address(), getName(), getAdvertisementPackage(),
                getPeripheralMovement(), getScanRssiHolder().timestamps);
    }

    public ReaderImpl(String address, String name, AdvertisementPackage advertisementPackage, SignalFilter filter) {
        super(address, name, advertisementPackage, filter);
    }

    @Override
    public final Movement getMovement() {
        return getPeripheralMovement();
    }

    @Override
    public final long lastScanTimeStamp() {
        return getScanRssiHolder().timestamp;
    }

    @Override
    public final int rawRssi() {
        return getScanRssiHolder().rawRssi;
    }

    @Override
    public final int rssi() {
        return getScanRssiHolder().rssi;
    }

    @Override
    public final Collection<Long> scanHistory() {
        return getScanRssiHolder().timestamps;
    }
}
