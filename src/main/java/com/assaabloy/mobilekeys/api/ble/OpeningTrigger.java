package com.assaabloy.mobilekeys.api.ble;

/** Decides when a reader is opened; the scanner tells it when readers come into range and when none is left. */
public abstract class OpeningTrigger {

    protected void onReadersInRange() {
    }

    protected void onNoReadersInRange() {
    }
}
