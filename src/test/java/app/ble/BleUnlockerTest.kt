package app.ble

import android.Manifest
import android.location.LocationManager
import android.util.Base64
import app.ble.lock.SaltoLock
import model.AuditInfo
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import params.OperatingMode
import params.ProtocolVersion
import params.UnlockingParams
import status.ResultCode

@RunWith(RobolectricTestRunner::class)
class BleUnlockerTest {
    private val app = SaltoHost.start()
    private val params = UnlockingParams.Builder().operatingMode(OperatingMode.STANDARD_MODE)
        .protocolVersion(ProtocolVersion.V1).build()

    private fun unlock(
        recorder: SaltoHost.Recorder,
        poweredLock: Boolean = true,
        lock: SaltoLock = SaltoHost.lock(app),
    ): SaltoLock {
        if (poweredLock) lock.powerOn()
        SaltoHost.unlocker(app).startUnlocking(recorder, recorder, params)
        SaltoHost.runUntil(12_000) { recorder.done }
        return lock
    }

    /** The audit is the lock's entry after the first 13 bytes of its nonce. */
    private fun assertAccepted(lock: SaltoLock, audit: AuditInfo) {
        assertEquals(ResultCode.Result.ACCEPTED.code, audit.resultCode)
        val json = JSONObject(String(Base64.decode(audit.encoded, Base64.DEFAULT)))
        assertArrayEquals(
            lock.nonces.last().copyOf(13) + lock.audits.last(),
            Base64.decode(json.getString("data"), Base64.DEFAULT),
        )
    }

    @Test
    fun unlocksAndReportsTheAuditTheLockComputedFromTheKey() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        val lock = unlock(recorder)

        assertEquals(emptyList<Int>(), recorder.errors)
        assertTrue(recorder.found)
        assertEquals(toHex(SaltoHost.UNIT), recorder.asked.single().unitId)
        assertAccepted(lock, recorder.audit!!)
    }

    @Test
    fun unlocksA0200LockThroughTheStackWithTheAuditItWroteInTheKey() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        val lock = unlock(recorder, lock = SaltoHost.lock(app, 0x0200))

        assertEquals(emptyList<Int>(), recorder.errors)
        assertAccepted(lock, recorder.audit!!)
    }

    @Test
    fun a0200KeyWithoutTheAuditTagEndsInTheMappedError() {
        val recorder = SaltoHost.Recorder(SaltoHost.key(lacking = StackVersion.auditTagId))
        unlock(recorder, lock = SaltoHost.lock(app, 0x0200))

        assertEquals(listOf(413), recorder.errors)
        assertNull(recorder.audit)
    }

    @Test
    fun a0200StackErrorIsReportedEvenAfterTheAuditWasWritten() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        unlock(recorder, lock = SaltoHost.lock(app, 0x0200, extraCommand = byteArrayOf(0x09)))

        assertEquals(listOf(413), recorder.errors)
        assertNull(recorder.audit)
    }

    @Test
    fun withLocationOffTheMissingBluetoothPermissionsStillEndIn506() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        SaltoHost.lock(app).powerOn()
        val unlocker = SaltoHost.unlocker(app)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        unlocker.startUnlocking(recorder, recorder, params)
        SaltoHost.runUntil(12_000) { recorder.done }

        assertEquals(listOf(506), recorder.errors)
        assertNull(recorder.audit)
    }

    @Test
    fun anExpiredKeyEndsIn402BeforeTheLockIsAsked() {
        val recorder = SaltoHost.Recorder(SaltoHost.key(validUntil = 1))
        val lock = unlock(recorder)

        assertEquals(listOf(402), recorder.errors)
        assertNull(recorder.audit)
        assertTrue(lock.nonces.isEmpty())
    }

    @Test
    fun noLockFoundBeforeTheTimeoutEndsIn410() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        unlock(recorder, poweredLock = false)

        assertEquals(410, recorder.errors.first())
        assertNull(recorder.audit)
    }

    @Test
    fun aSecondUnlockWhileOneRunsIsRefusedWith401AndTheFirstGoesThrough() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        SaltoHost.lock(app).powerOn()
        val unlocker = SaltoHost.unlocker(app)
        unlocker.startUnlocking(recorder, recorder, params)
        unlocker.startUnlocking(recorder, recorder, params)
        SaltoHost.runUntil(12_000) { recorder.done }

        assertEquals(listOf(401), recorder.errors)
        assertEquals(ResultCode.Result.ACCEPTED.code, recorder.audit!!.resultCode)
    }
}
