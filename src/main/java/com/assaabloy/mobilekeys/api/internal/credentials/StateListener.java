package com.assaabloy.mobilekeys.api.internal.credentials;

// Told when a preference store change has been handled.
public interface StateListener {
    void onResult(boolean result);
}
