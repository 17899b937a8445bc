package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;

import com.assaabloy.mobilekeys.api.ble.transport.BleDeviceContext;

public class ReaderConnectionParams implements BleDeviceContext {
    private boolean negotiateMtu = true;

    public void setNegotiateMtu(boolean negotiateMtu) {
        this.negotiateMtu = negotiateMtu;
    }

    @Override
    public boolean shouldNegotiateMtu() {
        return negotiateMtu;
    }

    @Override
    public boolean autoConnect() {
        return false;
    }

    @Override
    public int transportFlags() {
        return BluetoothDevice.TRANSPORT_LE;
    }

    @Override
    public int physicalFlags() {
        return BluetoothDevice.PHY_LE_1M_MASK;
    }
}
