/*
 * Basic operations for connecting, exchanging raw values and checking readiness.
 */
package com.assaabloy.mobilekeys.api.ble.transport;

import com.assaabloy.mobilekeys.api.ble.Device;

public interface BleConnection {

    void connect();

    boolean isPairedWith(Device device);

    void disconnect();

    void setMtu(int mtu);

    byte[] readValue();

    boolean isReady();

    void writeValue(byte[] data);
}
