package com.assaabloy.mobilekeys.api.ble.gatt

/** Handed to the scan controller, which keeps it without using it. */
class ConnectionFactory
