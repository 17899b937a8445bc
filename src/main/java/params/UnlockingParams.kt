package params

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid
import com.saltosystems.justinmobile.sdk.ble.JustinBleService

class UnlockingParams private constructor(
    val operatingMode: OperatingMode,
    val protocolVersion: ProtocolVersion,
) {
    /** Scans look for locks that advertise the JustIN Mobile service. */
    val scanFilter: ScanFilter = ScanFilter.Builder().setServiceUuid(ParcelUuid(JustinBleService.SERVICE_UUID)).build()

    /** Narrows the key that is asked for; none by default. */
    val retrieveParams: DigitalKeyRetrieveParams? = null

    class Builder {
        private var operatingMode = OperatingMode.STANDARD_MODE
        private var protocolVersion = ProtocolVersion.V1

        fun operatingMode(mode: OperatingMode) = apply { operatingMode = mode }

        fun protocolVersion(version: ProtocolVersion) = apply { protocolVersion = version }

        fun build() = UnlockingParams(operatingMode, protocolVersion)
    }
}
