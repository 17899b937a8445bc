/*
 * Supplies a Task when asked, and Bootstrapper calls getTask once, on its first run.
 */
package com.assaabloy.mobilekeys.api.internal.task;

public interface TaskProvider {

    Task getTask();
}
