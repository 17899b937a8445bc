package app.ble

/** Tag ids of the digital key as each protocol version reads them; the values are this project's. */
class StackVersion private constructor() {
    companion object {
        /** Identity data and access token, sent first (protocol 0100). */
        fun latest(): ByteArray = byteArrayOf(0x01)

        /** The AES key that signs the lock's nonce (protocol 0100). */
        fun previous(): ByteArray = byteArrayOf(0x02)

        /** The session key kN (protocol 0200). */
        val knTagId: ByteArray = byteArrayOf(0x03)

        /** The operation result and audit trail written by the lock (protocol 0200). */
        val auditTagId: ByteArray = byteArrayOf(0x04)

        /** The 29-byte audit of older locks (protocol 0200). */
        val legacyAuditTagId: ByteArray = byteArrayOf(0x05)
    }
}
