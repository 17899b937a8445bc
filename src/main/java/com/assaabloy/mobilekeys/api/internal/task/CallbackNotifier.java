/*
 * Wraps a MobileKeysCallback as a Task that reports one outcome when performed. With no
 * ApiException it signals completion; with one, it turns the stored ApiException into a
 * MobileKeysException and signals failure. The task counts as ready only when no error was
 * supplied.
 */
package com.assaabloy.mobilekeys.api.internal.task;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

public final class CallbackNotifier implements Task {

    private final MobileKeysCallback callback;
    private final ApiException error;

    public CallbackNotifier(final MobileKeysCallback callback) {
        this(callback, null);
    }

    public CallbackNotifier(final MobileKeysCallback callback, final ApiException error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final boolean isReady() {
        // A task built with an error reports not ready, so ConnectionFactory.getTask stops its
        // walk at this task.
        return this.error == null;
    }

    @Override
    public final void perform() {
        if (this.error != null) {
            // The public exception is rebuilt from the ApiException's error code, cause and
            // status, so the callback sees those three values and not the internal type.
            this.callback.handleMobileKeysTransactionFailed(new MobileKeysException(this.error.getErrorCode(), this.error.getCause(), this.error.getErrorStatus()));
            return;
        }
        this.callback.handleMobileKeysTransactionCompleted();
    }
}
