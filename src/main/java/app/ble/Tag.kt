package app.ble

/** One entry of a [key.DigitalKey]: its id, its data and what the lock may do with it. */
class Tag(
    val id: ByteValue,
    var data: ByteArray,
    val name: String,
    val isPublic: Boolean = false,
    val attributes: Set<Attribute>? = null,
) {
    val bytes: ByteArray get() = data

    enum class Attribute {
        READABLE, WRITABLE, READ_WITHOUT_SECURITY, WRITE_WITHOUT_SECURITY
    }
}
