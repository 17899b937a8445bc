package app.ble

/** Converts the given data with [ByteConverter] using the given key index. */
internal object CryptoHelper {
    /**
     * Adds nothing to ByteConverter, and any index is passed through unchecked.
     */
    fun process(indexKey: Byte, data: ByteArray): ByteArray {
        return ByteConverter.convert(indexKey, data)
    }
}
