package com.assaabloy.mobilekeys.api.secureelement

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult

/**
 * A connection to the secure element that holds the Seos credential applet.
 */
interface SecureElementConnection {

    /** How an uninstall request ended. */
    enum class UninstallResult {
        OK,
        FAILED,
        ASYNCHRONOUS
    }

    val name: String

    val isConnectionOpen: Boolean

    fun open()

    fun close()

    /** Selects the applet with this AID on the basic channel. */
    fun select(aid: ByteArray): ApduResult

    /** Selects the applet with this AID, on a new logical channel when [openLogical] is set. */
    fun select(aid: ByteArray?, openLogical: Boolean): ApduResult

    fun send(cmd: ApduCommand?): ApduResult

    fun registerListener(listener: SecureElementListener)

    fun unregisterListener(listener: SecureElementListener)

    fun removeVault(): Boolean

    fun requiresSelectAid(): Boolean

    fun uninstall(parameters: AsynchronousUninstallParameters): UninstallResult
}
