package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.commands.Command
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import java.util.function.Function

/** Puts a key on the initialised SDK's secure element as the TSM does at setup: CREATE ADF with its card number. */
object KeyIssuer {
    /** Takes every key off the initialised SDK's secure element, which earlier test classes may have left there. */
    fun removeAll() {
        (MobileKeysApi.getInstance().mobileKeys as MobileKeysImpl).secureElement().removeVault()
    }

    fun issue(oid: ByteArray, cardNumber: String) {
        val hub = MobileKeysApi.getInstance().mobileKeys as MobileKeysImpl
        val metadata = cardNumber.toByteArray()
        val data = FluentOutputStream().write(Oid.OID_TAG.toBytes()).writeLength(oid.size).write(oid)
            .write(SeosObjects.METADATA.tag().toBytes()).writeLength(metadata.size).write(metadata).toByteArray()
        val create = Command::class.java.getDeclaredConstructor(ApduCommand::class.java, Function::class.java)
        create.isAccessible = true
        val session = hub.secureElement().establishSession(MobileKeys.ADMIN_SESSION_PARAMS)
        try {
            session.execute(create.newInstance(ApduCommand(0x80, 0xE0, 0, 0, data, null), Function<ByteArray, Any?> { null }))
        } finally {
            session.close()
        }
    }
}
