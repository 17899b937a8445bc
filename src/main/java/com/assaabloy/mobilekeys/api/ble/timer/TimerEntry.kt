package com.assaabloy.mobilekeys.api.ble.timer

/** A running timer: which one and after how long it expires. */
class TimerEntry<T>(val value: T, val timeoutMillis: Long)
