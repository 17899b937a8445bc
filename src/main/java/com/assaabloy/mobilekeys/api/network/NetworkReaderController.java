package com.assaabloy.mobilekeys.api.network;

import android.net.Uri;

/** Opens a network reader through the backend; answers whether it was opened. */
public interface NetworkReaderController {
    boolean openNetworkReaderSynchronous(Uri readerUri);
}
