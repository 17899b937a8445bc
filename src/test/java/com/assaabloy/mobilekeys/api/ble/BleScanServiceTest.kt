package com.assaabloy.mobilekeys.api.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.events.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.reader.BleReaderStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleScanServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val watcher = object : OpeningTrigger() {}
    private val config = ScanConfiguration.Builder(arrayOf(watcher), 7)
        .setBluetoothModeIfSupported(BluetoothMode.DUAL).build()
    private val door = BleReaderStandIn("00:11:22:33:44:55", "Door", 7)
    private val services = mutableListOf<ServiceController<BleScanService>>()
    private val visibility = mutableListOf<String>()
    private val receiver = EventReceiver { event ->
        val change = event as ReaderVisibilityEvent
        visibility += "${change.visibility} ${change.reader.name}"
    }

    init {
        MobileKeysApi.getInstance().initialize(app, ApiConfiguration.Builder().setApplicationId("test").build(), config)
        adapter.enable()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        EventBus.getInstance(app)
        EventBus.register(receiver, ReaderVisibilityEvent::class.java)
    }

    @After
    fun stop() {
        EventBus.unregister(receiver, ReaderVisibilityEvent::class.java)
        controller().stopScanning()
        services.forEach { it.destroy() }
        waitFor("scan stopped") { callbacks().isEmpty() }
    }

    private fun controller() = MobileKeysApi.getInstance().readerConnectionController

    private fun callbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)

    /** startScanning, then Android's part: the service it asked for is created and started. */
    private fun startScanning(): Intent {
        controller().startScanning()
        val intent = shadowOf(app).nextStartedService
        services += Robolectric.buildService(BleScanService::class.java, intent).create().startCommand(0, services.size + 1)
        return intent
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startScanningStartsTheServiceWhichListsAdvertisingReadersUntilStopScanning() {
        grant()
        val intent = startScanning()
        assertEquals(BleScanService::class.java.name, intent.component!!.className)
        waitFor("scan started") { callbacks().size == 1 }

        door.advertise(config, callbacks(), -70)
        waitFor("reader listed") { visibility.isNotEmpty() }
        assertEquals(listOf("APPEARED Door"), visibility)
        assertEquals(listOf("Door"), watcher.bleScanner.listReaders().map { it.name })

        // it falls silent: the reader list drops it after the scan timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000))
        waitFor("reader gone") { visibility.last() == "DISAPPEARED Door" }

        controller().stopScanning()
        assertEquals(BleScanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager
            .getComponentEnabledSetting(ComponentName(app, BleScanService::class.java)))
        services.last().destroy()
        waitFor("scan stopped") { callbacks().isEmpty() }
    }

    @Test
    fun aStartRefusedForMissingPermissionIsFollowedByAWorkingStart() {
        startScanning()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(services.last().get()).isStoppedBySelf)
        assertTrue(callbacks().isEmpty())

        grant()
        startScanning()
        waitFor("scan started") { callbacks().size == 1 }
    }

    @Test
    fun settingLockServiceCodesWhileScanningKeepsScanning() {
        grant()
        startScanning()
        waitFor("scan started") { callbacks().size == 1 }
        val first = callbacks().single()

        config.setLockServiceCodes(7, 8)
        waitFor("scan restarted") { callbacks().size == 1 && callbacks().single() !== first }
        door.advertise(config, callbacks(), -70)
        waitFor("reader listed") { visibility.isNotEmpty() }
        assertFalse(controller().scanConfiguration.lockServiceCodeUuids().isEmpty())
    }
}
