/*
 * Implements ServiceConnector by passing each request to one HttpAnalyticsClient as a POST,
 * carrying the caller's endpoint, body and headers unchanged.
 */
package com.assaabloy.mobilekeys.api.analytics.tracker

import com.assaabloy.mobilekeys.api.analytics.impl.error.ProcessingException
import com.assaabloy.mobilekeys.api.analytics.transport.ApiResult
import com.assaabloy.mobilekeys.api.analytics.transport.AnalyticsTransport
import com.assaabloy.mobilekeys.api.analytics.transport.HttpAnalyticsClient

class TrackerImpl : ServiceConnector {

    /**
     * Created with the TrackerImpl and reused for every request it makes.
     */
    private var sender: HttpAnalyticsClient = HttpAnalyticsClient()

    /**
     * Declared so Java callers must handle ProcessingException.
     */
    @Throws(ProcessingException::class)
    override fun request(endpoint: String, data: String, headers: Map<String, String>): ApiResult {
        return sender.send(endpoint, data, AnalyticsTransport.HttpMethod.POST, headers)
    }
}
