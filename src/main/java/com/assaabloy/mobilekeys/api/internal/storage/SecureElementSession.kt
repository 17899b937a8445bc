/*
 * Bridges secure element calls onto a local transport whose file system is rebuilt from blocks
 * held in a key cache. open connects the transport with the cached blocks and gets a block stream
 * over its file system. While the session is open, select and send go through the transport. close
 * reads every block back through that stream and hands the blocks to the cache. Listeners hear of
 * changes after close stores the blocks and whenever the vault is erased; open and close hold the
 * instance monitor, and each command needs an open session.
 */
package com.assaabloy.mobilekeys.api.internal.storage

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApduFormatter
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.internal.util.ByteBlocks
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants
import app.crypto.BlockCipherStream
import java.io.IOException
import java.util.Arrays

/**
 * This class represents a connection between the seos api and the Secure Element.
 */
internal class SecureElementSession(private val transport: SeosSession, private val keyStore: KeyCache) : SecureElementConnection {

    companion object {
        private val logger = Log4KeysLogger.getLogger(SecureElementSession::class.java)
    }

    /**
     * Kept in a set, so registering the same listener twice still gives one callback per change;
     * the set is not guarded by the monitor that open and close use.
     */
    private val listeners = HashSet<SecureElementListener>()

    /**
     * Set only by loadFileReader, when the transport was not ready; readFileTable reads the blocks
     * through it during close.
     */
    private var vault: BlockCipherStream? = null

    /**
     * Answer of the most recent select, replayed by send when a select-AID command names the
     * expected applet.
     */
    private var lastResult: ApduResult? = null

    /**
     * Changed only inside the synchronized open and close; touch checks it before each command.
     */
    private var open = false

    @Throws(ApiException::class)
    override fun select(aid: ByteArray): ApduResult {
        touch()
        // Delegates with openLogical false, so the plain mode byte is used; touch runs again
        // inside the overload.
        return select(aid, false)
    }

    override fun select(aid: ByteArray?, openLogical: Boolean): ApduResult {
        touch()
        logger.debug(LongMessages.SELECTING_APPLET, openLogical)

        val mode: Int = if (openLogical) {
            0x81
        } else {
            0x00
        }
        transport.selectCredentialApplet(mode.toByte())
        lastResult = transport.appletResult

        return lastResult!!
    }

    override fun registerListener(listener: SecureElementListener) {
        listeners.add(listener)
    }

    override fun unregisterListener(listener: SecureElementListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() {
        for (listener in listeners)
            listener.onSecureElementChange()
    }

    private fun notifyIfChanged(changed: Boolean) {
        if (changed) {
            notifyListeners()
        }
    }

    /**
     * Reads every file from the file reader: the first into a 512 byte buffer, the rest into 32767 byte buffers.
     */
    private fun readFileTable(): Array<ByteArray>? {
        val fileIn = vault!!
        // The leading short is the block count: index 0 is the header and the rest are regular
        // blocks, so a count of 3 gives one header buffer and two block buffers.
        val maxFileIndex = fileIn.readShort().toInt()
        val fileBuffers = Array(maxFileIndex) {
            ByteArray(0)
        }

        fileBuffers[0] = ByteArray(ByteBlocks.HEAD_SIZE)
        fileIn.process(0, fileBuffers[0])
        for (index in 1 until fileBuffers.size) {
            fileBuffers[index] = ByteArray(ByteBlocks.BLOCK_SIZE)
            fileIn.process(index.toShort(), fileBuffers[index])
        }

        return fileBuffers
    }

    /**
     * Called by public functions to ensure the session is in good shape.
     */
    @Throws(ApiException::class)
    private fun touch() {
        if (!isConnectionOpen) {
            logger.warn(LongMessages.SESSION_NOT_OPEN)
            throw ApiException(InternalErrorCode.API_SESSION_CLOSED)
        }
    }

    /**
     * Deletes all data from the secure element vault.
     */
    private fun eraseVault() {
        keyStore.eraseVault()
        notifyListeners()
    }

    private fun loadFileReader() {
        if (!transport.isReady) {
            // The transport is connected before selectFileSystem, so the stream it returns covers
            // the blocks stored at the last close.
            transport.connect(StorageConfig.getDefault(), keyStore.loadBlocks())
            vault = transport.selectFileSystem()
        }
    }

    override fun close() {
        // The value of the synchronized block is what storeBlocks returns, used as the changed
        // flag; listeners are called only after the lock is released.
        val changed = synchronized(this) {
            if (!isConnectionOpen) {
                throw IllegalStateException(LongMessages.SESSION_ALREADY_CLOSED)
            }
            logger.debug(LongMessages.CLOSING_SESSION)
            transport.close()
            open = false
            // Every block is read back through the vault stream and stored, so the next open can
            // reconnect from them.
            val fileTable = readFileTable()
            keyStore.storeBlocks(fileTable)
        }
        notifyIfChanged(changed)
    }

    override val name: String
        get() = LongMessages.SESSION_NAME

    override val isConnectionOpen: Boolean
        get() = open

    override fun open() {
        synchronized(this) {
            if (isConnectionOpen) {
                throw IllegalStateException(LongMessages.SESSION_ALREADY_OPEN)
            }
            logger.debug(LongMessages.OPENING_SESSION)
            loadFileReader()
            // Set last, so if loading throws, the session stays closed and open can be tried
            // again.
            open = true
        }
    }

    override fun removeVault(): Boolean {
        eraseVault()
        // Always reports success; any exception from the cache propagates instead.
        return true
    }

    override fun requiresSelectAid(): Boolean {
        // Callers need not select an AID first, because send answers select-AID commands itself.
        return false
    }

    override fun send(cmd: ApduCommand?): ApduResult {
        touch()

        if (cmd!!.isSelectAid) {
            // Select-AID commands never reach the transport: the expected applet gets the cached
            // answer of the last select, and any other AID gets FILE_NOT_FOUND.
            return if (Arrays.equals(SeosConstants.getSeosAppletAid(), cmd.data)) {
                logger.debug(LongMessages.APPLET_ALREADY_SELECTED)
                lastResult!!
            } else {
                logger.debug(LongMessages.UNKNOWN_APPLET)
                ApduResult(StatusWord.FILE_NOT_FOUND.toBytes())
            }
        } else {
            val res = transport.transmit(cmd)
            logger.trace(LongMessages.COMMAND, cmd)
            logger.debug(LongMessages.COMMAND_APDU, ApduFormatter.toHex(cmd))
            logger.trace(LongMessages.RESULT, res)
            logger.debug(LongMessages.RESULT_APDU, ApduFormatter.toHex(res))
            return res
        }
    }

    override fun uninstall(parameters: AsynchronousUninstallParameters): SecureElementConnection.UninstallResult {
        return try {
            // Reset comes first, so if it throws IOException the vault is left intact and FAILED
            // is returned; other exceptions propagate.
            transport.reset()
            eraseVault()
            SecureElementConnection.UninstallResult.OK
        } catch (e: IOException) {
            SecureElementConnection.UninstallResult.FAILED
        }
    }
}
