package app.lockstatus

/**
 * Reads the status payload that a reader sends after the EOT status byte. Its first byte is the lock state;
 * the format is not known, so the value for "unlocked" is chosen here, once, and the reader stand-in uses it.
 */
object StatusPayloadChecker {
    const val LOCK_STATE_UNLOCKED: Byte = 0x01

    fun isUnlocked(payload: ByteArray): Boolean = payload.isNotEmpty() && payload[0] == LOCK_STATE_UNLOCKED
}
