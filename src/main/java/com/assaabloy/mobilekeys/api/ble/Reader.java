package com.assaabloy.mobilekeys.api.ble;

/** A reader (lock) seen while scanning. */
public abstract class Reader {
}
