package com.assaabloy.mobilekeys.api;

public interface MobileKeysProgressCallback extends MobileKeysCallback {
    void handleMobileKeysTransactionProgress(ProgressEvent progressEvent);
}
