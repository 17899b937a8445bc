package app.ble

private const val HEX = "0123456789ABCDEF"

fun toHex(bytes: ByteArray): String {
    val out = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        out.append(HEX[(b.toInt() shr 4) and 0x0F]).append(HEX[b.toInt() and 0x0F])
    }
    return out.toString()
}

object HexUtils {
    fun isHexString(s: String): Boolean = s.length % 2 == 0 && s.all { Character.digit(it, 16) >= 0 }

    fun hexToBytes(s: String): ByteArray {
        require(isHexString(s)) { "Not a hex string" }
        return ByteArray(s.length / 2) { ((Character.digit(s[2 * it], 16) shl 4) + Character.digit(s[2 * it + 1], 16)).toByte() }
    }

    fun parseByte(s: String): Byte = hexToBytes(s).single()
}

object ByteConverter {
    /** Big-endian unsigned value of up to 8 bytes. */
    fun toLong(bytes: ByteArray): Long = bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    fun toText(bytes: ByteArray): String = toHex(bytes)

    /** [first] followed by [data]. */
    fun convert(first: Byte, data: ByteArray): ByteArray = byteArrayOf(first) + data
}

object ByteUtils {
    fun encode(bytes: ByteArray): String = toHex(bytes)

    fun concatenate(a: ByteArray, b: ByteArray): ByteArray = a + b

    fun concat(a: ByteArray, b: ByteArray): ByteArray = a + b

    fun toBytes(value: Int): ByteArray = ByteArray(4) { (value shr (24 - 8 * it)).toByte() }

    fun toLong(bytes: ByteArray): Long = ByteConverter.toLong(bytes)

    fun and(a: ByteArray, b: ByteArray): ByteArray = ByteArray(a.size) { (a[it].toInt() and b.getOrElse(it) { 0 }.toInt()).toByte() }

    /** Byte-wise or of two arrays of one size; null when the sizes differ. */
    fun or(a: ByteArray, b: ByteArray): ByteArray? =
        if (a.size != b.size) null else ByteArray(a.size) { (a[it].toInt() or b[it].toInt()).toByte() }

    /** The array read as one big-endian number, shifted left by [bits], same size. */
    fun shl(bytes: ByteArray, bits: Int): ByteArray = shift(bytes, bits)

    /** The array read as one big-endian number, shifted right by [bits], same size. */
    fun shr(bytes: ByteArray, bits: Int): ByteArray = shift(bytes, -bits)

    private fun shift(bytes: ByteArray, bits: Int): ByteArray {
        val n = bytes.size * 8
        val out = ByteArray(bytes.size)
        for (i in 0 until n) {
            val from = i + bits
            if (from in 0 until n && (bytes[from / 8].toInt() shr (7 - from % 8)) and 1 == 1) {
                out[i / 8] = (out[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
            }
        }
        return out
    }
}
