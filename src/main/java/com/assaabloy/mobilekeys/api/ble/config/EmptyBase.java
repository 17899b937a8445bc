package com.assaabloy.mobilekeys.api.ble.config;

public abstract class EmptyBase {}
