/*
 * Lazily picks one shared ReaderCallback: BleEventLogger on API 29 (Q) and above, BleEventLogger2
 * below that.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.os.Build

internal object BleHandlerHolder {

    @JvmStatic
    val handler: ReaderCallback by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BleEventLogger()
        } else {
            BleEventLogger2()
        }
    }

}
