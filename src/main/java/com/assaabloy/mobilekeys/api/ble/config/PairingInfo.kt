package com.assaabloy.mobilekeys.api.ble.config

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticEvent

// How long an intent of the scan service took from being sent to being received
data class PairingInfo(val action: String, val keyId: String, val durationMs: Long) : StatisticEvent
