/*
 * Registers a broadcast receiver as not exported on Android 13 (TIRAMISU) and newer, and falls
 * back to the two-argument call on older versions.
 */
package app.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver?,
    filter: IntentFilter?
): Intent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        registerReceiver(receiver, filter)
    }
}
