package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementPackage;
import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Collection;

/** A reader (lock) seen while scanning. What it supports comes from its advertisement. */
public abstract class Reader extends PeripheralDevice {

    protected Reader(String address, String name, AdvertisementPackage advertisementPackage) {
        super(address, name, advertisementPackage);
    }

    protected Reader(String address, String name, AdvertisementPackage advertisementPackage, SignalFilter filter) {
        super(address, name, advertisementPackage, filter);
    }

    public abstract Movement getMovement();

    public abstract long lastScanTimeStamp();

    public abstract int rawRssi();

    public abstract int rssi();

    public abstract Collection<Long> scanHistory();

    public boolean isNetworkSupported() {
        return getAdvertisementPackage().serviceData.isNetworkSupported();
    }

    public String networkAddress() {
        return getAdvertisementPackage().serviceData.networkAddress();
    }

    public boolean isEnhancedTapSupported() {
        return getAdvertisementPackage().serviceData.isEnhancedTapSupported();
    }
}
