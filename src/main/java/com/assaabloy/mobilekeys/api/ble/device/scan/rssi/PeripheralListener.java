/*
 * Notified as tracked peripherals are added, updated or removed.
 */
package com.assaabloy.mobilekeys.api.ble.device.scan.rssi;

import com.assaabloy.mobilekeys.api.ble.connection2.PeripheralDevice;

public interface PeripheralListener {
    public void onAdded(PeripheralDevice peripheralDevice);
    public void onUpdated(PeripheralDevice peripheralDevice);
    public void onRemoved(PeripheralDevice peripheralDevice);
}
