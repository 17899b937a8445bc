/*
 * A unit of work with a readiness query and an action, of which TaskRunner calls only perform.
 */
package com.assaabloy.mobilekeys.api.internal.task;

public interface Task {

    boolean isReady();

    void perform();

}
