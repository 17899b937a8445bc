package app.ble


class BleParameters(
    /**
     * Raw data received from ble.
     */
    private val rawData: String,
    bleVersion: BleVersion
) {
    /**
     * The header of the service.
     */
    private val header: String

    /**
     * The value encoded from the raw data.
     */
    var encodedValue = ""
        private set
    /**
     * Stays null when nothing follows the first six characters.
     */
    private var payload: DeviceIdentity? = null

    /**
     * Get the header of the bluetooth service.
     *
     * @return
     */
    fun getRawData(): String = header

    /**
     * @return the payload [DeviceIdentity] object, or null if none was sent.
     */
    fun getPayload(): DeviceIdentity? = payload

    /**
     * Instantiates a new `BleParameters` object using the specified String as the raw data
     * and the given [BleVersion]. The input data must have a valid size.
     *
     * @param data the String
     * @throws IllegalArgumentException is input is of an invalid size.
     */
    init {
        // Lengths count hex characters: BLE 1 needs exactly six, BLE 2 at least six, and other
        // versions are not size-checked.
        if (bleVersion == BleVersion.VERSION_BLE_1 && rawData.length != 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 bytes and got " + rawData.length)
        } else if (bleVersion == BleVersion.VERSION_BLE_2 && rawData.length < 6) {
            throw IllegalArgumentException(
                "Invalid BLE parameters size, expected 6 or more bytes and got " + rawData.length
            )
        }
        // Characters 0-1 are the header, 2-5 the value, and the rest, possibly empty, the payload.
        header = rawData.substring(0, 2)
        val bleString = rawData.substring(2, 6)
        val payloadString = rawData.substring(6)
        try {
            val bleHex = HexUtils.hexToBytes(bleString)
            // The two value bytes are swapped before re-encoding, e.g. "1234" becomes "3412".
            bleHex.reverse()
            encodedValue = toHex(bleHex)
            // BLE 1 input is exactly six characters long, so it never reaches this branch.
            if (payloadString.isNotEmpty()) {
                // This is only for BLE 2.0 since should have a payload sent.
                payload =
                    DeviceIdentity(
                        // Check if value is provided by BLE
                        if (payloadString.isNotEmpty()) {
                            HexUtils.hexToBytes(payloadString)
                        } else {
                            byteArrayOf(0)
                        },
                        if (bleVersion === BleVersion.VERSION_BLE_1) {
                            BleParamVersion.VERSION_BLE_1
                        } else {
                            BleParamVersion.VERSION_BLE_2
                        }
                    )
            }
        } catch (th: Throwable) {
            // Any failure, such as non-hex input, reaches the caller as IllegalArgumentException,
            // like the size checks.
            when (th) {
                is IllegalArgumentException -> throw th
                else -> throw IllegalArgumentException(th)
            }
        }
    }
}
