package app.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.os.Looper
import app.ble.lock.SaltoLock
import callback.KeyCallback
import callback.ProgressCallbacks
import callback.ResultCallbacks
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import errors.ErrorCodeException
import java.time.Duration
import key.DigitalKey
import model.AuditInfo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import params.DigitalKeyRetrieveParams

/** Android's part for the Salto runs: Bluetooth on, permissions granted, the BLE service bound, a lock and its keys. */
object SaltoHost {
    val INSTALLATION = byteArrayOf(0x53, 0x41, 0x4C, 0x54, 0x4F, 0x00, 0x00, 0x07)
    val UNIT = byteArrayOf(0x00, 0x00, 0x01, 0x2A)
    val SECRET = ByteArray(16) { (it * 7 + 3).toByte() }

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val service = Robolectric.setupService(JustinBleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, JustinBleService::class.java),
            service.onBind(null),
        )
        // ConnectorFactory keeps its connectors for good, with the service of the run that made them
        ConnectorFactory.connectorCache.clear()
        return app
    }

    /** An unlocker whose service connection has come in. */
    fun unlocker(app: Application): BleUnlocker = object : BleUnlocker(app) {}.also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun lock(app: Application, version: Int = 0x0100, extraCommand: ByteArray? = null) = SaltoLock(
        app.getSystemService(BluetoothManager::class.java)!!.adapter, "D0:5A:17:00:01:2A", INSTALLATION, UNIT, SECRET,
        version, extraCommand = extraCommand,
    )

    /**
     * A key issued for the lock: identity data (installation, unit, token), the AES key (0100), the session key and
     * an empty audit tag (0200); [lacking] leaves one tag out.
     */
    fun key(validUntil: Long = Long.MAX_VALUE, lacking: ByteArray? = null) = DigitalKey(
        "key-1",
        listOf(
            Tag(ByteValue(StackVersion.latest()), INSTALLATION + UNIT + byteArrayOf(0x11, 0x22), "IDD and AT", attributes = setOf(Tag.Attribute.READABLE)),
            Tag(ByteValue(StackVersion.previous()), SECRET.copyOf(), "AES key", attributes = emptySet()),
            Tag(ByteValue(StackVersion.knTagId), ByteArray(16) { 0x4B }, "kN", attributes = emptySet()),
            Tag(ByteValue(StackVersion.auditTagId), byteArrayOf(), "audit", attributes = setOf(Tag.Attribute.WRITABLE)),
        ).filter { lacking == null || !it.id.value.contentEquals(lacking) },
        validUntil,
    )

    fun runUntil(millis: Long, done: () -> Boolean) {
        var elapsed = 0L
        while (!done() && elapsed < millis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            elapsed += 50
        }
    }

    /** What an unlocking reports. */
    class Recorder(private val key: DigitalKey?) : KeyCallback, ResultCallbacks, ProgressCallbacks {
        val errors = mutableListOf<Int>()
        val asked = mutableListOf<DigitalKeyRetrieveParams>()
        var audit: AuditInfo? = null
        var found = false
        val done get() = audit != null || errors.any { it != 401 }

        override fun retrieveDigitalKey(params: DigitalKeyRetrieveParams): DigitalKey? = key.also { asked += params }

        override fun onError(e: ErrorCodeException) {
            errors += e.code
        }

        override fun onSuccess(auditInfo: AuditInfo) {
            audit = auditInfo
        }

        override fun onDeviceFound() {
            found = true
        }
    }
}
