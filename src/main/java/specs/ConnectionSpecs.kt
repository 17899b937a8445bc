package specs

import app.ble.Tlv

/** The TLV commands written to the lock to open a connection. */
class ConnectionSpecs private constructor(val tlvs: List<Tlv>) {
    companion object {
        fun of(vararg commands: Tlv) = ConnectionSpecs(commands.toList())
    }
}
