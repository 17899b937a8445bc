package app.doorlock

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.KeyIssuer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoorlockPluginTest {

    private val dart = DartSide(RuntimeEnvironment.getApplication())

    @Test
    fun startInitialisesTheSdkWithTheWrappersScanConfiguration() {
        val api = MobileKeysApi.getInstance()
        assertTrue(api.isInitialized)
        assertEquals(setOf(1), api.readerConnectionController.scanConfiguration.lockServiceCodeUuids().keys)
    }

    @Test
    fun isStartSdkAnswersWhatItIsAskedFor() {
        dart.call("is_start_sdk", mapOf("for_setup" to "true"))
        dart.call("is_start_sdk", mapOf("for_scan" to "true"))
        dart.call("is_start_sdk", emptyMap())
        assertEquals(listOf("callbackSuccess" to "CAN_SETUP", "callbackSuccess" to "CAN_SCAN"), dart.invoked)
    }

    @Test
    fun setupWithoutInvitationIdFails() {
        dart.call("setup_assaabloy", mapOf("invitation_id" to ""))
        dart.call("setup_assaabloy")
        assertEquals(listOf("callbackFaliure" to "SETUP_ERROR", "callbackFaliure" to "SETUP_ERROR"), dart.invoked)
    }

    @Test
    fun openWithoutAKeyFails() {
        KeyIssuer.removeAll()
        dart.call("open_assaabloy")
        assertEquals(listOf("callbackFaliure" to "SCAN"), dart.invoked)
    }
}
