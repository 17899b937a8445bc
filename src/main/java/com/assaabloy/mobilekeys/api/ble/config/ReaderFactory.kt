package com.assaabloy.mobilekeys.api.ble.config

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.advertisement.parser.AdvertisementPackage
import com.assaabloy.mobilekeys.api.ble.connection2.ScanConfig
import com.assaabloy.mobilekeys.api.ble.connection2.ScanResultCache
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.device.scan.rssi.ScanStateCallbacks
import com.assaabloy.mobilekeys.api.internal.dispatch.TaskScheduler

/** The reader list: each scanned reader is a live ReaderImpl; listeners and callers get its snapshot. */
class ReaderFactory(
    scanConfig: ScanConfig,
    scheduler: TaskScheduler,
    listener: PeripheralListener,
    callbacks: ScanStateCallbacks,
    private val filterCreator: SignalFilterCreator
) : ScanResultCache<Reader>(scanConfig, scheduler, listener, callbacks) {

    override fun createEntry(address: String, advertisementPackage: AdvertisementPackage): Reader =
        ReaderImpl(address, advertisementPackage.name, advertisementPackage, filterCreator.create())

    override fun wrapEntry(entry: Reader): Reader = (entry as ReaderImpl).snapshot()
}
