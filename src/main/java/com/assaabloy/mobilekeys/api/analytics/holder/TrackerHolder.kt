/*
 * Creates one TrackerImpl on the first getTracker call, under lazy's default synchronized mode,
 * and returns that instance thereafter.
 */
package com.assaabloy.mobilekeys.api.analytics.holder

import com.assaabloy.mobilekeys.api.analytics.tracker.ServiceConnector
import com.assaabloy.mobilekeys.api.analytics.tracker.TrackerImpl

object TrackerHolder {

    private val trackerLazy = lazy<ServiceConnector> { TrackerImpl() }

    @JvmStatic
    fun getTracker(): ServiceConnector = trackerLazy.value
}
