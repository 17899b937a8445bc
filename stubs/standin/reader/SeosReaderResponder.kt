package standin.reader

import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener
import com.assaabloy.seos.access.Select
import com.assaabloy.seos.access.SeosConnection
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset
import com.assaabloy.seos.access.auth.PrivacyKeyset
import com.assaabloy.seos.access.commands.Commands
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.util.SeosConstants
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the APDU side of an ASSA ABLOY door reader (part of [BleReaderStandIn]): it checks the phone's Seos
 * credential as a reader does, with the project's own Seos host code (SeosConnection). It selects the Seos AID,
 * selects the ADF of the key it expects ([oid]) and authenticates with [keyset], then reads the key's metadata (its
 * card number) under secure messaging. The session ends with EOT status 1 when that is the credential it expects
 * ([cardNumber]), 2 for another or none.
 *
 * The Seos host code asks and waits for each answer; the GATT side sends one command per answer of the phone, so the
 * check runs on its own thread and trades commands and answers with [next].
 */
class SeosReaderResponder(
    private val oid: Oid,
    private val cardNumber: String,
    private val keyset: PrivacyKeyset = GenesisPrivacyKeyset()
) : BleReaderStandIn.ApduResponder {
    private val commands = SynchronousQueue<ByteArray>()
    private val answers = SynchronousQueue<ByteArray>()
    @Volatile
    private var status = REJECTED

    override fun next(answer: ByteArray?): ByteArray? {
        if (answer == null) {
            status = REJECTED
            Thread(::check, "seos-reader").start()
        } else {
            answers.put(answer)
        }
        val command = commands.poll(WAIT_SECONDS, TimeUnit.SECONDS)
        return if (command == null || command.isEmpty()) null else command
    }

    override fun status(): Int = status

    private fun check() {
        val link = LinkConnection()
        status = try {
            if (link.send(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())).isValidStatus) {
                val session = SeosConnection(link).establishSession(SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(oid)).setPrivacyKeyset(keyset).build())
                val read = session.execute(Commands.getSeosObject(SeosObjects.METADATA))
                val metadata = read.responseData() as? SeosObject
                if (metadata != null && String(metadata.seosData(), Charsets.UTF_8) == cardNumber) ACCEPTED else REJECTED
            } else {
                REJECTED
            }
        } catch (e: RuntimeException) {
            REJECTED
        }
        commands.offer(ByteArray(0), WAIT_SECONDS, TimeUnit.SECONDS)
    }

    /** The phone as the Seos host code sees it: each command goes over the link, the answer comes back. */
    private inner class LinkConnection : SecureElementConnection {
        override val name: String = "ble-link"
        override val isConnectionOpen: Boolean = true

        override fun send(cmd: ApduCommand?): ApduResult {
            commands.put(cmd!!.toBytes())
            val answer = answers.poll(WAIT_SECONDS, TimeUnit.SECONDS) ?: throw IllegalStateException("no answer")
            return ApduResult(answer)
        }

        override fun select(aid: ByteArray): ApduResult = send(SeosApduFactory.selectAidCommand(aid))

        override fun select(aid: ByteArray?, openLogical: Boolean): ApduResult = select(aid!!)

        override fun open() {}

        override fun close() {}

        override fun registerListener(listener: SecureElementListener) {}

        override fun unregisterListener(listener: SecureElementListener) {}

        override fun removeVault(): Boolean = false

        override fun requiresSelectAid(): Boolean = true

        override fun uninstall(parameters: AsynchronousUninstallParameters): SecureElementConnection.UninstallResult =
            SecureElementConnection.UninstallResult.FAILED
    }

    companion object {
        const val ACCEPTED = 1
        const val REJECTED = 2
        private const val WAIT_SECONDS = 5L
    }
}
