package key

import app.ble.ByteValue
import app.ble.KeyRequest
import app.ble.Tag

/**
 * A JustIN Mobile digital key: an id, the tags the lock reads and writes, and the time it is valid until.
 */
class DigitalKey(val id: String, tags: List<Tag>, private val validUntilMillis: Long = Long.MAX_VALUE) {
    private val tags = LinkedHashMap<ByteValue, Tag>().apply { tags.forEach { put(it.id, it) } }

    fun isValid(): Boolean = tags.isNotEmpty() && System.currentTimeMillis() < validUntilMillis

    fun getTag(id: ByteValue): Tag? = tags[id]

    fun tags(): List<Tag> = tags.values.toList()

    fun addTag(tag: Tag) {
        tags[tag.id] = tag
    }

    /** The data the key sends back to the issuer after a non R/W session: the tag the request names. */
    fun txEncodedNonRWData(request: KeyRequest): Encoded =
        Encoded(getTag(ByteValue(request.params.responseTagId))?.data ?: byteArrayOf())

    class Encoded(private val data: ByteArray) {
        fun encoded(): ByteArray = data
    }
}
