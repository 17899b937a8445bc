/*
 * Device subtype that adds only a mutable paired flag.
 */
package com.assaabloy.mobilekeys.api.ble.connection;

import com.assaabloy.mobilekeys.api.ble.Device;

public final class PairedDevice extends Device {

    public boolean paired;

    public PairedDevice(String address, String name) {
        super(address, name);
    }
}
