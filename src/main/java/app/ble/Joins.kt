package app.ble

import key.DigitalKey
import params.DigitalKeyRetrieveParams

// Names the callers use for classes that exist under another name.
typealias BluetoothDeviceInfo = BleDeviceInfo
typealias KeyWriteResponse = OpResultReport
typealias TlvCodec = TlvCodec2
typealias BleVersion = BleParamVersion
typealias FeatureToggles = StateStore
typealias StateKey = Feature
typealias LegacyConnector = VersionHandshake
typealias BluenetConnector = VersionHandshake

enum class Feature {
    BLE
}

enum class BleParamVersion {
    VERSION_NFC_1, VERSION_BLE_1, VERSION_NFC_2, VERSION_BLE_2
}

enum class ContentType(val value: Int) {
    Primitive(0), Constructed(1)
}

enum class TlvClass(val value: Int) {
    Universal(0), Application(1), ContextSpecific(2), Private(3)
}

/** The key's tags as TLVs, tag id as TLV tag; the retrieve parameters narrow nothing in this encoding. */
@Suppress("UNUSED_PARAMETER")
fun TlvCodec2.TlvCodecCompanion.encode(key: DigitalKey, params: DigitalKeyRetrieveParams?): ByteArray =
    TlvCodec2().encodeTlvs(key.tags().map { Tlv(ByteConverter.toLong(it.id.value), it.data) })

/** Thin facade over [TlvCodec2]. */
object TlvParser {
    fun parse(data: ByteArray): List<Tlv> = TlvCodec2().decodeTlvs(data)

    fun serialize(tlvs: List<Tlv>): ByteArray = TlvCodec2().encodeTlvs(tlvs)

    fun encode(specs: specs.ConnectionSpecs): ByteArray = serialize(specs.tlvs)
}
