package com.assaabloy.seos.access

import com.assaabloy.mobilekeys.api.internal.storage.SeosApplet
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset
import com.assaabloy.seos.access.commands.Commands
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm
import com.assaabloy.seos.access.crypto.SymmetricKeyBc
import com.assaabloy.seos.access.crypto.SymmetricKeyPair
import com.assaabloy.seos.access.domain.OtpCounter
import com.assaabloy.seos.access.domain.OtpValue
import com.assaabloy.seos.access.domain.SeosHotp
import com.assaabloy.seos.access.util.SeosException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class SeosConnectionTest {

    private val genesis = SessionParameters.Builder()
        .setSelection(Select.selectEmptySeos())
        .setPrivacyKeyset(GenesisPrivacyKeyset())
        .build()

    /** A connection whose send() goes to the applet through [wire]. */
    private fun connect(applet: SeosApplet, wire: (ApduResult) -> ApduResult = { it }) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SecureElementConnection::class.java)) { _, _, args ->
            wire(applet.process(args[0] as ApduCommand))
        } as SecureElementConnection

    @Test
    fun wrappedCommandsAreAnsweredByTheAppletAndVerified() {
        val session = SeosConnection(connect(SeosApplet(GenesisPrivacyKeyset().keys()))).establishSession(genesis)

        assertEquals(StatusWord.NO_ERROR, session.execute(Commands.putSeosObject(SeosHotp(0, "12345678901234567890".toByteArray()))).statusWord())
        val otp = { (session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)).responseData() as OtpValue).formatted() }
        assertEquals(listOf("755224", "287082"), listOf(otp(), otp()))
        assertEquals(2L, (session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE)).responseData() as OtpCounter).counter())
    }

    @Test
    fun otherKeysOrAnAlteredAnswerAreRefused() {
        val otherKeys = SymmetricKeyPair(SymmetricKeyBc(EncryptionAlgorithm.AES, ByteArray(16)),
            SymmetricKeyBc(EncryptionAlgorithm.AES, ByteArray(16)), EncryptionAlgorithm.AES)
        assertThrows(SessionException::class.java) { SeosConnection(connect(SeosApplet(otherKeys))).establishSession(genesis) }

        var alter = false
        val session = SeosConnection(connect(SeosApplet(GenesisPrivacyKeyset().keys())) { answer ->
            val bytes = answer.toBytes()
            if (alter) bytes[bytes.size - 3] = (bytes[bytes.size - 3].toInt() xor 1).toByte()
            ApduResult(bytes)
        }).establishSession(genesis)
        alter = true
        assertThrows(SeosException::class.java) { session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE)) }
    }
}
