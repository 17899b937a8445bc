package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.function.Function

@RunWith(RobolectricTestRunner::class)
class ListMobileKeysTest {

    private fun hub() = MobileKeysImpl(RuntimeEnvironment.getApplication(), ApiConfiguration.Builder().build())

    /** The applet's CREATE ADF (INS E0, as the TSM sends it): the OID object, then the metadata object. */
    private fun createAdf(oid: ByteArray, cardNumber: String): Command {
        val metadata = cardNumber.toByteArray()
        val data = FluentOutputStream().write(Oid.OID_TAG.toBytes()).writeLength(oid.size).write(oid)
            .write(SeosObjects.METADATA.tag().toBytes()).writeLength(metadata.size).write(metadata).toByteArray()
        val create = Command::class.java.getDeclaredConstructor(ApduCommand::class.java, Function::class.java)
        create.isAccessible = true
        return create.newInstance(ApduCommand(0x80, 0xE0, 0, 0, data, null), Function<ByteArray, Any?> { null })
    }

    @Test
    fun aKeyCreatedInTheAppletIsListedFromTheStoredVaultUntilTheVaultIsRemoved() {
        assertEquals(0, hub().listMobileKeys().size)

        val session = hub().secureElement().establishSession(MobileKeys.ADMIN_SESSION_PARAMS)
        assertEquals(StatusWord.NO_ERROR, session.execute(createAdf(byteArrayOf(1, 2, 3), "12345|7")).statusWord())
        session.close()

        // a new hub connects anew: the applet comes back from the vault in SharedPreferences
        val hub = hub()
        assertEquals(listOf("12345|7"), hub.listMobileKeys().map { it.cardNumber })
        assertTrue(hub.secureElement().removeVault())
        assertEquals(0, hub.listMobileKeys().size)
    }
}
