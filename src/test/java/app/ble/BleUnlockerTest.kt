package app.ble

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import params.OperatingMode
import params.ProtocolVersion
import params.UnlockingParams
import status.ResultCode

@RunWith(RobolectricTestRunner::class)
class BleUnlockerTest {
    private val app = SaltoHost.start()
    private val params = UnlockingParams.Builder().operatingMode(OperatingMode.STANDARD_MODE)
        .protocolVersion(ProtocolVersion.V1).build()

    private fun unlock(recorder: SaltoHost.Recorder, poweredLock: Boolean = true): app.ble.lock.SaltoLock {
        val lock = SaltoHost.lock(app)
        if (poweredLock) lock.powerOn()
        SaltoHost.unlocker(app).startUnlocking(recorder, recorder, params)
        SaltoHost.runUntil(12_000) { recorder.done }
        return lock
    }

    @Test
    fun unlocksAndReportsTheAuditTheLockComputedFromTheKey() {
        val recorder = SaltoHost.Recorder(SaltoHost.key())
        val lock = unlock(recorder)

        assertEquals(emptyList<Int>(), recorder.errors)
        assertTrue(recorder.found)
        assertEquals(toHex(SaltoHost.UNIT), recorder.asked.single().unitId)
        val audit = recorder.audit!!
        assertEquals(ResultCode.Result.ACCEPTED.code, audit.resultCode)
        val json = JSONObject(String(Base64.decode(audit.encoded, Base64.DEFAULT)))
        assertArrayEquals(
            lock.nonces.last().copyOf(13) + lock.audits.last(),
            Base64.decode(json.getString("data"), Base64.DEFAULT),
        )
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
