package com.assaabloy.mobilekeys.api.ble.config

// Supplies the handler chosen by BleHandlerHolder
internal object BleHandlerProvider : () -> ReaderCallback {
    override fun invoke(): ReaderCallback = BleHandlerHolder.handler
}
