package com.assaabloy.mobilekeys.api.analytics.delay

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that suspends until [onCompletion] has run.
 */
internal class SuspendStringTask(
    private val onCompletion: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onCompletion.invoke()
    }
}
