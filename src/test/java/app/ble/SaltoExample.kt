package app.ble

import callback.KeyCallback
import callback.ProgressCallbacks
import callback.ResultCallbacks
import errors.ErrorCodeException
import key.DigitalKey
import model.AuditInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import params.DigitalKeyRetrieveParams
import params.OperatingMode
import params.ProtocolVersion
import params.UnlockingParams

/**
 * Example, not a test: under Robolectric as the Android host, creates a BleUnlocker and unlocks the Salto lock
 * stand-in, once answering protocol 0100 and once 0200, printing what the unlocking reports. README "Start"
 * gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class SaltoExample {
    @Test
    fun unlockTheSaltoLocks() {
        val app = SaltoHost.start()
        unlock(app, 0x0100)
        unlock(app, 0x0200)
    }

    private fun unlock(app: android.app.Application, version: Int) {
        val lock = SaltoHost.lock(app, version)
        lock.powerOn()
        var finished = false
        val callbacks = object : KeyCallback, ResultCallbacks, ProgressCallbacks {
            override fun retrieveDigitalKey(params: DigitalKeyRetrieveParams): DigitalKey {
                println("retrieveDigitalKey: installation ${params.installationId}, unit ${params.unitId}")
                return SaltoHost.key()
            }

            override fun onDeviceFound() = println("onDeviceFound")

            override fun onSuccess(auditInfo: AuditInfo) {
                println("onSuccess: result ${auditInfo.resultCode}, audit ${auditInfo.encoded}")
                finished = true
            }

            override fun onError(e: ErrorCodeException) {
                println("onError: ${e.code}")
                finished = true
            }
        }
        val params = UnlockingParams.Builder().operatingMode(OperatingMode.STANDARD_MODE)
            .protocolVersion(ProtocolVersion.V1).build()
        println("startUnlocking, lock ${lock.address} (protocol %04x)".format(version))
        SaltoHost.unlocker(app).startUnlocking(callbacks, callbacks, params)
        SaltoHost.runUntil(12_000) { finished }
        lock.powerOff()
    }
}
