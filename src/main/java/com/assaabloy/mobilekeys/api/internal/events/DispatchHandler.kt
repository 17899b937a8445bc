/*
 * Runs on the looper it is given and passes each message's Envelope to EventBus.deliver, falling
 * back to the default Handler handling when deliver returns false.
 */
package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.os.Looper
import android.os.Message

internal class DispatchHandler(private val owner: EventBus, looper: Looper) : Handler(looper) {
    override fun handleMessage(message: Message) {
        if (!EventBus.deliver(message.obj as EventBus.Envelope)) {
            super.handleMessage(message)
        }
    }
}
