/*
 * Starts a logging session and returns its collected report when stopped.
 */
package com.assaabloy.mobilekeys.api.filelogger;

public interface MobileKeysLogging {
    void startLogging();

    Log4keysReport stopLogging();
}
