package com.assaabloy.mobilekeys.api.analytics.transport

/** Tells whether the device has a network connection. */
interface Checker {
    fun isConnected(): Boolean
}
