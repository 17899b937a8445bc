/*
 * Immutable holder whose four values are set once in the constructor. PeripheralDevice reads its
 * public name on every scan update to rename the device.
 */
package com.assaabloy.mobilekeys.api.ble.advertisement.parser;

import com.assaabloy.mobilekeys.api.ble.core.transport.session.params.BleConnectionParams;

import java.util.UUID;

public class AdvertisementPackage {
    private final UUID uuid;

    public final BleConnectionParams serviceData;
    public final String name;
    /**
     * Boxed, so it may be null when no code was given.
     */
    private final Integer code;

    public AdvertisementPackage(UUID uuid, BleConnectionParams serviceData, String name, Integer code) {
        this.uuid = uuid;
        this.serviceData = serviceData;
        this.name = name;
        this.code = code;
    }
}
