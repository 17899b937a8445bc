package com.assaabloy.mobilekeys.api.ble.config

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

object OpeningPolicy {
    /**
     * Decides if BLE scanning should be performed or not. This is based on network support
     * of the selected [Reader], current [NetworkCondition], and [OpeningTrigger]'s
     * [ConnectionMode]. If the reader should be used for online opening, [callback] will be
     * called with that instance of [Reader].
     *
     * @param context Current [Context]. If specified, it will be tested if network is available
     * @param trigger Current [OpeningTrigger]
     * @param type [OpeningType] passed on to [callback]
     * @param reader Current [Reader] that may support network access
     * @param callback Function that will be called in case reader instance can be used for
     *                 online opening
     * @param fallback Function that will be called in case you should not scan and reader instance
     *                 can't be used for online opening (e.g. network is not available)
     *
     * @return Flag indicating if scanning should be performed or not
     */
    @JvmStatic
    fun shouldUseBle(
        context: Context?,
        trigger: OpeningTrigger,
        type: OpeningType,
        reader: Reader,
        callback: OpeningCallback,
        fallback: FallbackAction?
    ): Boolean =
        if (trigger.connectionMode == OpeningTrigger.ConnectionMode.BLE_ONLY) {
            true
        } else {
            val hasNetwork = context?.let { NetworkTriggerHelper.isNetworkAvailable(it) } ?: true
            if (reader.isNetworkSupported() && hasNetwork) {
                if (trigger.networkCondition == null || trigger.networkCondition.shoudlUseNetwork(reader)) {
                    callback.run(reader, type, trigger.failedNetworkShouldFallbackToBle() && trigger.connectionMode != OpeningTrigger.ConnectionMode.NETWORK_ONLY)
                    false
                } else if (trigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                    fallback?.run()
                    false
                } else {
                    true
                }
            } else if (trigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                fallback?.run()
                false
            } else {
                true
            }
        }
}
