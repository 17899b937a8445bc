/*
 * Answers Checker.isConnected by asking DeviceUtils.isNetworkConnected, using the Context supplied
 * at construction.
 */
package com.assaabloy.mobilekeys.api.analytics.transport

import android.content.Context
import com.assaabloy.mobilekeys.api.analytics.device2.DeviceUtils

class ConnectivityChecker(private val context: Context) : Checker {

    override fun isConnected(): Boolean {
        return DeviceUtils.isNetworkConnected(context)
    }
}
