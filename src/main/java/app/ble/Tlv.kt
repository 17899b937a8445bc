/*
 * Holds one TLV element's class, content type, tag and raw value; the two-argument constructor
 * defaults to Private class and Primitive content.
 */
package app.ble

class Tlv(
    private val tlvClass: TlvClass,
    private val contentType: ContentType,
    private val tag: Long,
    private val value: ByteArray
) {
    fun getValueLength() = value.size

    fun getTag() = tag

    fun getContentType() = contentType

    fun getTlvClass() = tlvClass

    fun getValue() = value

    constructor(tag: Long, value: ByteArray) : this(TlvClass.Private, ContentType.Primitive, tag, value)
}
