// Stand-in: Salto's secure session protocol (SSP) layer of the JustIN Mobile 0200 stack. Its wire format and
// cryptography are Salto's and can't be recovered here, so this layer passes the protocol commands through in
// the clear. It counts a session as open after an OPEN that succeeded for a key that has a session key (kN),
// and as closed after CLOSE.
package app.ble

class SspLayer(private val manager: ProtocolManager) {
    private var inSession = false

    fun processPacket(packet: ByteArray): ByteArray {
        if (packet.isEmpty()) throw SspException("Empty SSP packet")
        val response = manager.processCommand(packet, inSession)
        when (packet[0].toInt()) {
            0 -> inSession = response.firstOrNull() == 0.toByte() && runCatching { manager.getKn() }.isSuccess
            1 -> inSession = false
        }
        return response
    }
}
