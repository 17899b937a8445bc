package com.assaabloy.mobilekeys.api.analytics.delay

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that runs [onCompletion] once, without suspending.
 */
internal class SuspendRunnerTask(
    private val onCompletion: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onCompletion.invoke()
    }
}
