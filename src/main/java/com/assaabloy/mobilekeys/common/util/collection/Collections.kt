package com.assaabloy.mobilekeys.common.util.collection

fun <T> isOneOf(value: T, vararg values: T): Boolean = values.contains(value)
