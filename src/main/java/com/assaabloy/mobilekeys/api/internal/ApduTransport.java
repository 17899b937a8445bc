package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.network.NetworkReaderController;

/** The reader connection controller's way to network readers, opened through the backend. */
public interface ApduTransport {
    NetworkReaderController networkReaderController();
}
