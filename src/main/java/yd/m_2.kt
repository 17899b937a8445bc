package yd

@Suppress("ClassName")
object m_2 {
    /** Reverses the bytes in place (little-endian to big-endian). */
    fun L(bytes: ByteArray) {
        bytes.reverse()
    }
}
