package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.internal.apdu.SessionApduProcessor
import com.assaabloy.mobilekeys.api.internal.apdu.StatusWordException
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager
import com.assaabloy.mobilekeys.api.internal.storage.SecureElementConnectionFactory
import com.assaabloy.seos.access.Select
import com.assaabloy.seos.access.SessionException
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderSessionTest {

    private val hub = MobileKeysImpl(RuntimeEnvironment.getApplication(), ApiConfiguration.Builder().build())

    @Test
    fun aReaderSelectsTheSeosAppletAndItsCommandsReachTheApplet() {
        val processor = SessionApduProcessor(hub, StatisticsReporter.INSTANCE)
        processor.getKeyData()
        assertTrue(processor.isAuthenticated())
        assertTrue(processor.isReady())

        val select = processor.transmit(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes())
        assertEquals(StatusWord.NO_ERROR, select.status)
        assertEquals(0x6F, select.bytes[0].toInt())
        // GET DATA of a private object outside a secure session: the applet itself refuses it
        val getData = processor.transmit(ApduCommand(0x00, 0xCB, 0x3F, 0xFF, byteArrayOf(0x5C, 0x01, 0x7F), 0).toBytes())
        assertEquals(StatusWord.SECURITY_STATUS_NOT_SATISFIED, getData.status)

        processor.close()
        assertFalse(processor.isAuthenticated())
    }

    @Test
    fun anUnknownAidIsNotFoundAndNothingIsSentBeforeTheSessionOpens() {
        val processor = SessionApduProcessor(hub, StatisticsReporter.INSTANCE)
        val select = ApduCommand(0x00, 0xA4, 0x04, 0x00, byteArrayOf(1, 2, 3, 4, 5), 0).toBytes()
        val failure = assertThrows(StatusWordException::class.java) { processor.transmit(select) }
        assertEquals(StatusWord.FILE_NOT_FOUND, failure.statusWord)

        processor.getKeyData()
        assertEquals(StatusWord.FILE_NOT_FOUND, processor.transmit(select).status)
        processor.close()
    }

    @Test
    fun aSessionThatCannotBeEstablishedLeavesTheSecureElementToTheNext() {
        val app = RuntimeEnvironment.getApplication()
        val manager = SeosSessionManager(SecureElementConnectionFactory(app).createConnection(null)) { }
        val unknownKey = SessionParameters.Builder()
            .setSelection(Select.extendedSelectAdf(Oid(byteArrayOf(0x2B, 0x06, 0, 0, 0x7F, 0x7F))))
            .setPrivacyKeyset(GenesisPrivacyKeyset()).build()
        assertThrows(SessionException::class.java) { manager.establishSession(unknownKey) }

        manager.establishSession(MobileKeys.ADMIN_SESSION_PARAMS).close()
    }
}
