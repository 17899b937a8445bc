package app.doorlock

import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.tsm.TsmStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.reader.BleReaderStandIn
import standin.reader.SeosReaderResponder

/**
 * Endpoint setup, update (also the readback after a reader session) and unregister through the channel, against the
 * TSM stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EndpointJobsTest {

    private val tsm = TsmStandIn().apply { addInvitation(CODE, 7, 1) }
    private val app = RuntimeEnvironment.getApplication()
    private val dart: DartSide

    init {
        DartSide.useTsm(app, tsm.url())
        dart = DartSide(app)
    }

    @After
    fun stop() = tsm.close()

    private val keys get() = MobileKeysApi.getInstance().mobileKeys.listMobileKeys().map { it.cardNumber }

    @Test
    fun setupProvisionsTheKeyThatFinishingListsAnOpeningReadsBackAndUnregisterRemoves() {
        callAndAwait("setup_assaabloy", mapOf("invitation_id" to CODE)) { "callbackSuccess" to "SETUP" in it }
        assertEquals(listOf("7|1"), keys)
        assertTrue(MobileKeysApi.getInstance().mobileKeys.isEndpointSetupComplete)

        callAndAwait("setup_assaabloy_finish") { "callbackSuccess" to "SETUP_FINISH" in it }
        val updates = { tsm.requests().count { it.startsWith("POST /tsm/v2/update/") } }
        assertEquals(1, updates())

        val android = ReaderSide(app)
        dart.call("open_assaabloy")
        android.runServices()
        android.holdAt(BleReaderStandIn("00:11:22:33:44:55", "Door", 1).apply {
            responder = SeosReaderResponder(Oid(byteArrayOf(0x2B, 0x06, 0, 0, 0, 7)), "7|1")
        }, dart)
        android.runServices()
        await { updates() == 2 }

        dart.call("unregister_assaabloy")
        await { !tsm.isRegistered("seos-$CODE") }
        assertEquals(emptyList<String>(), keys)
    }

    @Test
    fun anUnknownInvitationCodeFailsTheSetup() {
        callAndAwait("setup_assaabloy", mapOf("invitation_id" to "UNKNOWN")) { "callbackFaliure" to "SETUP_ERROR" in it }
        assertEquals("LOG_KEY_SETUP" to "handleOnError handleMobileKeysTransactionFailed: UNKNOWN_INVITATION_CODE", dart.invoked[0])
        assertEquals(listOf("POST /tsm/v2/invitations -> 404"), tsm.requests())
    }

    private fun callAndAwait(method: String, arguments: Map<String, String>? = null, answered: (List<Pair<String, Any?>>) -> Boolean) {
        dart.call(method, arguments)
        await { answered(dart.invoked) }
    }

    /** Lets the main thread run the callbacks that the worker thread posts until [done]. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; invoked: ${dart.invoked}, TSM: ${tsm.requests()}" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private companion object {
        const val CODE = "AAAA-BBBB-CCCC-DDDD"
    }
}
