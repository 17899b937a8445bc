/*
 * A Task that always reports itself ready and does nothing when performed.
 */
package com.assaabloy.mobilekeys.api.internal.task;

public final class NoOpTask implements Task {

    private final boolean ready;

    public NoOpTask() {
        ready = true;
    }

    @Override
    public final boolean isReady() {
        return ready;
    }

    @Override
    public final void perform() {
    }
}
