package com.assaabloy.mobilekeys.api.ble;

public class ReaderConnectionParams {
    private boolean negotiateMtu = true;

    public void setNegotiateMtu(boolean negotiateMtu) {
        this.negotiateMtu = negotiateMtu;
    }

    public boolean shouldNegotiateMtu() {
        return negotiateMtu;
    }
}
