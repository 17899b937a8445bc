/*
 * A Runnable adapter that calls perform on its Task when run, without checking isReady.
 * Bootstrapper gives it to an Executor, so perform runs on that executor's thread.
 */
package com.assaabloy.mobilekeys.api.internal.task;

final class TaskRunner implements Runnable {

    private final Task task;

    public TaskRunner(Task task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.perform();
    }
}
