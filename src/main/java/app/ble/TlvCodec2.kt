/*
 * Encodes and decodes BER-style tag-length-value elements. Decoding reads the class and content
 * bits from the first byte, then the tag (the low five bits, or continuation bytes whose high bit
 * means more follow), then the length (a byte below 0x80, or a count byte followed by that many
 * length bytes), and finally the value. Each decoded Tlv comes back with the number of bytes it
 * used. Encoding mirrors this: the tag is spread over 7-bit groups, the class and content bits are
 * ORed into the first header byte, and the length uses the one-byte form whenever it fits in 7
 * bits. decodeTlvs chains single decodes by adding each consumed size to its offset.
 */
package app.ble

import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

class TlvCodec2 {

    companion object TlvCodecCompanion {
        /**
         * 31 in the low five bits of the first byte marks a multi-byte tag; 127 clears and 128
         * sets the high bit used as the continuation and long-length flag.
         */
        private const val HIGH_TAG_NUMBER = 31
        private const val LAST_BIT_OFF_BITMASK = 127
        private const val MSB_BYTE_BITMASK = 128
        /**
         * Applied in index order by encodeTagLong, which masks the tag bytes with bitMasks[i] and
         * shifts the result by i.
         */
        private val bitMasks =
            listOf(
                byteArrayOf(0x00, 0x00, 0x00, 0x7F),
                byteArrayOf(0x00, 0x00, 0x3F, 0x80.toByte()),
                byteArrayOf(0x00, 0x1F, 0xC0.toByte(), 0x00),
                byteArrayOf(0x0F, 0xE0.toByte(), 0x00, 0x00)
            )

        /**
         * The mask keeps only bit 5, so only the lowest bit of ct.value survives; parseContentType
         * reads the same bit back.
         */
        private fun contentTypeBits(ct: ContentType): Byte = ((ct.value shl 5) and 0b00100000).toByte()

        /**
         * Class value goes into the top two bits, mirroring parseTlvClass.
         */
        private fun tlvClassBits(cl: TlvClass): Byte = ((cl.value shl 6) and 0b11000000).toByte()

        private fun createZeroBytes(entries: Int): ByteArray = ByteArray(entries) { 0 }

        /**
         * Only the low 32 bits of the tag take part because it is converted with toInt; returns
         * null as soon as ByteUtils.or does.
         */
        private fun encodeTagLong(tag: Long): ByteArray? {
            val tagBytes = ByteUtils.toBytes(tag.toInt())
            var encodedTag = createZeroBytes(tagBytes.size)
            for (i in tagBytes.indices) {
                encodedTag =
                    ByteUtils.or(
                        ByteUtils.shl(
                            ByteUtils.and(
                                tagBytes,
                                bitMasks[i]
                            ),
                            i
                        ),
                        encodedTag
                    ) ?: return null
            }

            return encodedTag
        }

        /**
         * Returns an empty array when every byte is zero; encodeBerTag and encodeLength both turn
         * that into a single zero byte.
         */
        private fun ByteArray.stripLeadingZeros(): ByteArray {
            for (i in indices) {
                if (this[i].toInt() != 0) {
                    return copyOfRange(i, size)
                }
            }

            return byteArrayOf()
        }

        private fun encodeTlvHeader(tlv: Tlv): ByteArray {
            val clBits = tlvClassBits(tlv.getTlvClass())
            val ctBits = contentTypeBits(tlv.getContentType())
            val encodedTag = encodeTagLong(tlv.getTag())!!
            val encodedHeader = encodeBerTag(encodedTag)
            // In both forms the first byte is below 32 (a short tag or the 31 marker), so bits 5
            // to 7 are free for the class and content flags.
            encodedHeader[0] = (encodedHeader[0] or clBits) or ctBits
            return encodedHeader
        }

        private fun encodeBerTag(encodedTag: ByteArray): ByteArray {
            val withoutLeadingZeros = encodedTag.stripLeadingZeros()
            if (withoutLeadingZeros.isEmpty()) return byteArrayOf(0)
            // A single byte that compares below 31 is written directly. Example: tag 5 becomes
            // 0x05 before the class bits are added; 31 is reserved as the multi-byte marker.
            if (withoutLeadingZeros.size == 1 && withoutLeadingZeros[0] < HIGH_TAG_NUMBER) {
                // Least 5 significant bits to the header
                return byteArrayOf(withoutLeadingZeros[0])
            } else {
                // Every byte except the last gets the continuation bit, and the last has it
                // cleared, which is the stop condition readTag checks.
                for (i in 0 until withoutLeadingZeros.size - 1) {
                    // MSB causes the rest of the byte to be label as a encodedTag
                    // Set the bit on byte[i]
                    withoutLeadingZeros[i] = (withoutLeadingZeros[i] or MSB_BYTE_BITMASK.toByte())
                }
                // Now, take the Least significant byte
                withoutLeadingZeros[withoutLeadingZeros.size - 1] =
                    withoutLeadingZeros[withoutLeadingZeros.size - 1] and LAST_BIT_OFF_BITMASK.toByte()
                // Prepend the list header with the initializer value
                return CryptoHelper.process(HIGH_TAG_NUMBER.toByte(), withoutLeadingZeros)
            }
        }
    }

    /**
     * Merges the tag bytes from readTag into one number through ByteUtils shifts, one byte per
     * pass starting from the last. It then left-pads with zeros to a power-of-two length before
     * ByteUtils.toLong.
     */
    private fun ByteArray.reversedBytesToLong(): Long {
        var signedLittleEndian: ByteArray? = ByteArray(size)
        var bytesShifted = size - 1
        for (i in indices) {
            val signedBigEndian = ByteArray(size)
            // Put the byte in the proper endianness order
            signedBigEndian[bytesShifted] = this[bytesShifted]
            // Add it to the current int being shifted
            signedLittleEndian = signedLittleEndian?.let { ByteUtils.or(ByteUtils.shr(signedBigEndian, i), it) }
            // One byte less to take
            bytesShifted--
        }

        // Now, pad it with zeros to match power of 2 length
        val unpaddedLittleEndian = signedLittleEndian!!
        val paddedLittleEndian =
            run {
                // Example: three merged bytes get one leading zero (size 4); a single byte needs
                // no padding because the power of two for 1 is 1.
                val offset = roundUpToPowerOfTwo(unpaddedLittleEndian.size) - unpaddedLittleEndian.size
                if (offset > 0) {
                    val newPayload = ByteArray(offset + unpaddedLittleEndian.size)
                    System.arraycopy(unpaddedLittleEndian, 0, newPayload, offset, unpaddedLittleEndian.size)
                    newPayload
                } else {
                    unpaddedLittleEndian
                }
            }
        // And return the Long
        return ByteUtils.toLong(paddedLittleEndian)
    }

    /**
     * Left-pads the length bytes with zeros up to a power-of-two size before ByteUtils.toLong.
     * Example: three bytes 0x01 0x00 0x00 become 0x00 0x01 0x00 0x00, while one or two bytes are
     * left as they are.
     */
    private fun ByteArray.paddedBytesToLong(): Long {
        val paddedLengthBuf =
            run {
                val offset = roundUpToPowerOfTwo(size) - size
                if (offset > 0) {
                    val newPayload = ByteArray(offset + size)
                    System.arraycopy(this, 0, newPayload, offset, size)
                    newPayload
                } else {
                    this
                }
            }
        return ByteUtils.toLong(paddedLengthBuf)
    }

    /**
     * Computed as 2^ceil(log2(value)). Example: 3 gives 4, 5 gives 8, 1 gives 1.
     */
    private fun roundUpToPowerOfTwo(value: Int): Int = 2.0.pow(ceil(ln(value.toDouble()) / ln(2.0))).toInt()

    /**
     * The shift and mask leave only two bits, so the else branch cannot be reached.
     */
    private fun parseTlvClass(header: Byte): TlvClass =
        when ((header.toInt() shr 6) and 0b00000011) {
            0b00 -> TlvClass.Universal
            0b01 -> TlvClass.Application
            0b10 -> TlvClass.ContextSpecific
            0b11 -> TlvClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }

    private fun parseContentType(header: Byte): ContentType =
        when ((header.toInt() shr 5) and 0b00000001) {
            0b0 -> ContentType.Primitive
            else -> ContentType.Constructed
        }

    /**
     * Returns the tag bytes with their continuation flags removed, and the offset just past the
     * tag. Example: 0x1F 0x81 0x05 yields [0x01, 0x05] and offset+3; a first byte 0xC2 yields
     * [0x02] and offset+1, because the class bits are masked away.
     */
    private fun readTag(
        buffer: ByteArray,
        offset: Int
    ): Pair<ByteArray, Int> {
        if (offset < 0 || offset >= buffer.size) {
            throw IllegalArgumentException("TLV tag offset $offset out of range")
        }
        var index = offset + 1
        val firstByte = buffer[offset]

        if ((firstByte and HIGH_TAG_NUMBER.toByte()) != HIGH_TAG_NUMBER.toByte()) {
            return Pair(byteArrayOf(firstByte and HIGH_TAG_NUMBER.toByte()), index)
        }

        val tag = mutableListOf<Byte>()
        do {
            // Stops a continuation flag on the last byte of the buffer from reading past its end.
            if (index >= buffer.size) {
                throw IllegalArgumentException("Truncated TLV tag")
            }
            tag.add(buffer[index] and LAST_BIT_OFF_BITMASK.toByte())
        } while (((buffer[index++].toInt() shr 7) and 0b00000001) == 1)

        return Pair(tag.toByteArray(), index)
    }

    /**
     * A first byte without the high bit is the length itself; with it, the low seven bits count
     * the length bytes that follow. Example: 0x82 0x01 0x00 returns [0x01, 0x00] and offset+3.
     */
    private fun readLength(
        buffer: ByteArray,
        offset: Int
    ): Pair<ByteArray, Int> {
        if (offset < 0 || offset >= buffer.size) {
            throw IllegalArgumentException("Truncated TLV length")
        }
        var index = offset + 1
        val length = buffer[offset] and (MSB_BYTE_BITMASK.inv().toByte())
        val lengthMSB = (LAST_BIT_OFF_BITMASK.inv().toByte()) and buffer[offset]
        if ((lengthMSB.toInt() shr 7) == 0) {
            // This is a short length
            return Pair(byteArrayOf(length), index)
        }

        // Rejects a length count larger than the bytes left, before any of them are copied.
        if (length.toInt() > buffer.size - index) {
            throw IllegalArgumentException("Truncated TLV length")
        }
        val calculatedLength = ByteArray(length.toInt())
        for (i in 0 until length) {
            calculatedLength[i] = buffer[index++]
        }
        return Pair(calculatedLength, index)
    }

    private fun readValue(
        buffer: ByteArray,
        tagLength: Long,
        offset: Int
    ): Pair<ByteArray, Int> {
        // Rejects negative lengths and lengths beyond the remaining data with
        // IllegalArgumentException; an offset equal to the size is allowed, so a zero-length value
        // at the very end still decodes.
        if (offset < 0 || offset > buffer.size || tagLength < 0 || tagLength > (buffer.size - offset).toLong()) {
            throw IllegalArgumentException("TLV value length $tagLength exceeds available data")
        }
        val returningOffset = offset + tagLength.toInt()
        val value = buffer.copyOfRange(offset, returningOffset)

        return Pair(value, returningOffset)
    }

    /**
     * Returns false with (null, 0) once the offset reaches the end of the data; exceptions from
     * decodeTlv are passed on.
     */
    fun tryDecodeTlv(
        data: ByteArray,
        offset: Int
    ): Pair<Boolean, Pair<Tlv?, Int>> =
        when (offset < data.size) {
            true -> Pair(true, decodeTlv(data, offset))
            else -> Pair(false, Pair(null, 0))
        }

    /**
     * The second element of the result is the number of bytes consumed, not an absolute offset.
     * Example: 0x02 0x01 0xAA at offset 0 gives value [0xAA] and size 3. The class and content
     * bits are read from data[offset] before readTag checks the range.
     */
    fun decodeTlv(
        data: ByteArray,
        offset: Int
    ): Pair<Tlv, Int> {
        // 1. Start creating the Tlv with the ContentType and TlvClass
        val tlvClass = parseTlvClass(data[offset])
        val contentType = parseContentType(data[offset])

        // 2. Generate and add the tag
        val (encodedTag, tagOffset) = readTag(data, offset)
        val tag = encodedTag.reversedBytesToLong()

        // 4. Calculate where the value is
        val (encodedLength, lengthOffset) = readLength(data, tagOffset)
        val lengthBuffer = encodedLength.paddedBytesToLong()

        // 5. Retrieve the value from the data
        val (value, valueOffset) = readValue(data, lengthBuffer, lengthOffset)

        return Pair(Tlv(tlvClass, contentType, tag, value), valueOffset - offset)
    }

    /**
     * Stops when the data runs out or after howMany elements. A malformed element throws rather
     * than returning the partial list. Each decode consumes at least one tag byte and one length
     * byte, so the offset always advances.
     */
    fun decodeTlvs(
        data: ByteArray,
        startOffset: Int = 0,
        howMany: Int = -1
    ): List<Tlv> {
        var offset = startOffset
        val result = mutableListOf<Tlv>()

        // A non-positive howMany decodes until the data runs out
        while (howMany <= 0 || howMany != result.size) {
            val (success, decoded) = tryDecodeTlv(data, offset)

            if (!success) {
                return result
            }

            val (tlv, nextOffset) = decoded
            offset += nextOffset

            if (tlv != null) {
                result += tlv
            }
        }

        return result
    }

    /**
     * The output is the header, then the length, then the value, each copied right after the
     * previous part. The length is taken from the value's actual size.
     */
    fun encodeTlv(value: Tlv): ByteArray {
        // Header
        val encodedHeader = encodeTlvHeader(value)

        // Length
        val encodedLength = getLengthBytes(value)

        // Value
        val encodedValue = getValueBytes(value)

        // Encoding object
        val encodedTlv =
            createZeroBytes(
                encodedHeader.size +
                    encodedLength.size +
                    encodedValue.size
            )

        System.arraycopy(encodedHeader, 0, encodedTlv, 0, encodedHeader.size)

        System.arraycopy(encodedLength, 0, encodedTlv, 0 + encodedHeader.size, encodedLength.size)

        System.arraycopy(
            encodedValue,
            0,
            encodedTlv,
            0 +
                encodedHeader.size +
                encodedLength.size,
            encodedValue.size
        )
        return encodedTlv
    }

    /**
     * concatBytes uses reduce, which throws on an empty list, so encodeTlvs needs at least one
     * Tlv.
     */
    fun encodeTlvs(tlvs: List<Tlv>): ByteArray {
        val tlvData = mutableListOf<ByteArray>()
        for (value in tlvs) {
            tlvData.add(encodeTlv(value))
        }
        return concatBytes(tlvData)
    }

    private fun intToBytes(int: Int): ByteArray = ByteUtils.toBytes(int)

    private fun concatBytes(bytesList: List<ByteArray>): ByteArray = bytesList.reduce { acc, bytes -> acc + bytes }

    private fun getLengthBytes(tlv: Tlv): ByteArray = encodeLength(intToBytes(tlv.getValue().size))

    private fun getValueBytes(tlv: Tlv): ByteArray = tlv.getValue()

    private fun encodeLength(length: ByteArray): ByteArray {
        // Ensure we don't have any leading zeros
        val payloadLength = length.stripLeadingZeros()

        // A zero-length value is written as the single byte 0x00, which readLength reads back as a
        // short length of 0.
        if (payloadLength.isEmpty()) {
            // Whoops, there's absolutely nothing there
            return byteArrayOf(0)
        }

        // Check if short or long length
        return if (payloadLength.size == 1 && payloadLength[0].toUByte() < MSB_BYTE_BITMASK.toUByte()) {
            // Short length
            byteArrayOf(payloadLength[0])
        } else {
            // Long length

            // Header for the long length
            val lengthHeader = byteArrayOf((MSB_BYTE_BITMASK or payloadLength.size).toByte())

            // The header's high bit marks the long form and its low bits hold the byte count.
            // Example: the stripped payload [0xC8] becomes 0x81 0xC8, and [0x01, 0x2C] becomes
            // 0x82 0x01 0x2C.
            ByteUtils.concat(lengthHeader, payloadLength)
        }
    }
}
