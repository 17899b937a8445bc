/*
 * Reads an installation id and a unit id from raw bytes, using the layout that the BleParamVersion
 * selects. NFC_1 takes the whole array as the installation id and BLE_1 reads nothing. NFC_2 and
 * BLE_2 parse TLV entries and look the ids up by tag. Ids are stored as ByteUtils.encode text and
 * stay null when absent, and every failure reaches the caller as IllegalArgumentException.
 */
package app.ble

class DeviceIdentity(bytes: ByteArray?, version: BleParamVersion) {
    var installationId: String? = null
        private set
    var unitId: String? = null
        private set

    init {
        try {
            when (version) {
                BleParamVersion.VERSION_NFC_1 -> {
                    // NFC_1 needs exactly 8 bytes, and a null array also fails here, with its size
                    // reported as null.
                    if (bytes == null || bytes.size != 8) {
                        throw IllegalArgumentException("Invalid installationId size, got ${bytes?.size} bytes")
                    }
                    installationId = ByteUtils.encode(bytes)
                }
                BleParamVersion.VERSION_BLE_1 -> {}
                BleParamVersion.VERSION_NFC_2 -> {
                    if (bytes != null) {
                        val tlvList = TlvParser.parse(bytes)
                        // Tags differ by version: NFC_2 uses 1 for the installation id and 2 for
                        // the unit id, while BLE_2 uses 0 and 1.
                        readTlvs(tlvList, 1L, 2L)
                    }
                }
                BleParamVersion.VERSION_BLE_2 -> {
                    if (bytes != null) {
                        val tlvList = TlvParser.parse(bytes)
                        readTlvs(tlvList, 0L, 1L)
                    }
                }
            }
        } catch (th: Throwable) {
            // An IllegalArgumentException is rethrown unchanged, and any other throwable is
            // wrapped in one, so callers only need to catch that single type.
            if (th is IllegalArgumentException) {
                throw th
            }
            throw IllegalArgumentException(th)
        }
    }

    // Both entries are optional; a present entry must have the expected size.
    private fun readTlvs(tlvs: List<Tlv>, installationIdId: Long, unitIdId: Long) {
        // Only the first entry with a matching tag is read, and later entries with the same tag
        // are ignored.
        val installationIdBytes = tlvs.firstOrNull { it.getTag() == installationIdId }?.getValue()
        if (installationIdBytes != null && installationIdBytes.size != 8) {
            throw IllegalArgumentException("Invalid installationId size, got ${installationIdBytes.size} bytes")
        }
        installationId = installationIdBytes?.let(ByteUtils::encode)

        val unitIdBytes = tlvs.firstOrNull { it.getTag() == unitIdId }?.getValue()
        if (unitIdBytes != null && unitIdBytes.size != 4) {
            throw IllegalArgumentException("Invalid unitId size, got ${unitIdBytes.size} bytes")
        }
        unitId = unitIdBytes?.let(ByteUtils::encode)
    }
}
