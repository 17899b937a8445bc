package com.assaabloy.mobilekeys.api.internal.commands;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.assaabloy.mobilekeys.api.tsm.Environment;

// The TSM environments by code, and the one the SDK talks to: the app's manifest meta-data may name a TSM of its own.
public final class InternalEnvironment {
    public static final String TSM_URL = "com.assaabloy.mobilekeys.tsm.url";
    public static final String TSM_PIN = "com.assaabloy.mobilekeys.tsm.pin";
    public static final String CUSTOM_NAME = "Custom";

    public static volatile Environment DEFAULT = Environment.PROD;

    private InternalEnvironment() {}

    public static Environment fromCode(int code) {
        switch (code) {
            case 0:
                return Environment.PROD;
            case 5:
                return Environment.INTEGRATION;
            case Environment.CUSTOM_ENVIRONMENT_CODE:
                return DEFAULT;
            default:
                return Environment.NONE;
        }
    }

    // The environment whose TSM gave the endpoint this server URL.
    public static Environment fromServer(String server) {
        Environment configured = DEFAULT;
        return configured != Environment.PROD && configured.url().equals(server) ? configured : Environment.NONE;
    }

    // Reads the TSM setting of the app; without one the SDK talks to production.
    public static Environment configure(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String url = metaData == null ? null : metaData.getString(TSM_URL);
        DEFAULT = url == null ? Environment.PROD : new Environment(url, CUSTOM_NAME, metaData.getString(TSM_PIN));
        return DEFAULT;
    }
}
