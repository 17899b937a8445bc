package com.assaabloy.mobilekeys.api.internal.storage

import app.crypto.BlockCipherStream
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants
import framework.BaseApplet
import framework.BufferOverflowException
import framework.Packet
import java.io.IOException

/**
 * The software secure element: a card host that installs the vault applet ([SecureSessionWriter], loaded with the
 * stored blocks and encrypting its ranges with the storage key) and the Seos credential applet, selects the
 * credential applet and hands it the command APDUs.
 */
internal class SeosSession(private val keyStorage: SecretKeyStorage) {

    private var vault: SecureSessionWriter? = null
    private var selected: BaseApplet? = null

    /** The answer to the last select. */
    var appletResult: ApduResult = ApduResult(StatusWord.FILE_NOT_FOUND.toBytes())
        private set

    /** True while the applets are installed. */
    val isReady: Boolean
        get() = vault != null

    /** Installs the vault applet with the stored blocks (null: an empty vault), then the credential applet. */
    fun connect(config: StorageConfig, blocks: Array<ByteArray>?) {
        BaseApplet.uninstallAll()
        val params = config.installParameters()
        SecureSessionWriter.install(params, 0)
        val writer = BaseApplet.lookup(config.aid) as SecureSessionWriter
        writer.attach(SessionData(blocks, null), keyStorage)
        vault = writer
        installCredentialApplet(config)
    }

    private fun installCredentialApplet(config: StorageConfig) {
        val appletClass = try {
            Class.forName(CREDENTIAL_APPLET)
        } catch (e: ClassNotFoundException) {
            return
        }
        val aid = SeosConstants.getSeosAppletAid()
        val params = StorageConfig(aid, config.blockCount).installParameters()
        appletClass.getMethod("install", ByteArray::class.java, Short::class.javaPrimitiveType, Byte::class.javaPrimitiveType)
            .invoke(null, params, 0.toShort(), params.size.toByte())
    }

    /** The vault applet, whose blocks are the file system of the credential applet. */
    fun selectFileSystem(): BlockCipherStream = vault!!

    /** Selects the credential applet on the basic channel (0x00) or a new logical channel (0x81). */
    fun selectCredentialApplet(mode: Byte) {
        selected = BaseApplet.lookup(SeosConstants.getSeosAppletAid())
        appletResult = ApduResult(if (selected == null) StatusWord.FILE_NOT_FOUND.toBytes() else StatusWord.NO_ERROR.toBytes())
    }

    fun transmit(command: ApduCommand): ApduResult {
        val applet = selected ?: return ApduResult(StatusWord.FILE_NOT_FOUND.toBytes())
        val packet = Packet(command.toBytes().copyOf(APDU_BUFFER_SIZE))
        return try {
            applet.onEvent(packet)
            ApduResult(packet.outgoing + StatusWord.NO_ERROR.toBytes())
        } catch (e: BufferOverflowException) {
            ApduResult(packet.outgoing + byteArrayOf((e.reason.toInt() shr 8).toByte(), e.reason.toByte()))
        }
    }

    /** Uninstalls the applets; the vault applet keeps its blocks for the caller to store. */
    fun close() {
        selected = null
        vault = null
        BaseApplet.uninstallAll()
    }

    /** The card reset of an uninstall: every applet and its data is gone. */
    @Throws(IOException::class)
    fun reset() {
        close()
    }

    companion object {
        /** The Seos credential applet stand-in, installed by class name as a card loads an applet package. */
        const val CREDENTIAL_APPLET = "com.assaabloy.mobilekeys.api.internal.storage.SeosApplet"
        private const val APDU_BUFFER_SIZE = 261
    }
}
