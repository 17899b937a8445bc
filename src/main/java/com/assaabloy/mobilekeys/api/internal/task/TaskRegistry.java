/*
 * A contract for adding and removing TaskProvider instances and for reporting whether the registry
 * is active.
 */
package com.assaabloy.mobilekeys.api.internal.task;

public interface TaskRegistry {

    void register(TaskProvider taskProvider);

    void unregister(TaskProvider taskProvider);

    boolean isActive();
}
