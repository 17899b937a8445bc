/*
 * Sorts scanned peripherals strongest signal first by comparing their scan RSSI values with the
 * operands swapped.
 */
package com.assaabloy.mobilekeys.api.ble.connection2


/**
 * Orders devices by descending RSSI.
 */
class RssiComparator<T> : Comparator<T> {

    override fun compare(first: T, second: T): Int {
        return Integer.compare(
            (second as PeripheralDevice).scanRssiHolder.rssi,
            (first as PeripheralDevice).scanRssiHolder.rssi
        )
    }
}
