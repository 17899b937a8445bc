package com.assaabloy.mobilekeys.api.analytics.transport

/** Sends one analytics request and answers the server's status code and body. */
interface AnalyticsTransport {

    fun send(urlString: String, body: String?, method: HttpMethod, headers: Map<String, String>): ApiResult

    enum class HttpMethod {
        GET,
        POST
    }
}
