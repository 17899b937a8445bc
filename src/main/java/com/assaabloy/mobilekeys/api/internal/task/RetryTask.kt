package com.assaabloy.mobilekeys.api.internal.task

// The executor's side of a step: what a run of a TaskProvider gave back.
internal class RetryTask {
    class RetryResult(val success: Boolean, val task: Task)
}
