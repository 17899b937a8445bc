/*
 * Declares one method that supplies a non-null Log4KeysLogger for a given caller class.
 */
package com.assaabloy.mobilekeys.common.logging;

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger;

import org.jetbrains.annotations.NotNull;

public interface LoggerProvider {

    @NotNull
    <T> Log4KeysLogger getLogger(@NotNull Class<T> caller);
}
