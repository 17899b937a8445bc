package app.ble

import errors.ErrorCodeException
import key.DigitalKey
import params.DigitalKeyRetrieveParams

/** How a connection asks for the key and reports its end; the second names are the ones the protocols use. */
interface ProcessCallback {
    fun retrieveDigitalKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?

    fun onUnlockSuccess(opResultReportData: KeyWriteResponse)

    fun onUnlockFailure(error: ErrorCodeException, key: DigitalKey?)

    fun requestKey(request: DigitalKeyRetrieveParams): DigitalKey? = retrieveDigitalKey(request)

    fun onSuccess(response: KeyWriteResponse) = onUnlockSuccess(response)

    fun onResponse(response: KeyWriteResponse) = onUnlockSuccess(response)

    fun onFailure(error: ErrorCodeException, key: DigitalKey?) = onUnlockFailure(error, key)

    fun fail(error: ErrorCodeException) = onUnlockFailure(error, null)

    companion object {
        fun notifyError(callback: ProcessCallback, error: ErrorCodeException) = callback.onUnlockFailure(error, null)
    }
}

/** A lock's result code that is neither accepted nor rejected, as an error. */
object ErrorMapper {
    fun map(resultCode: Byte?): ErrorCodeException = ErrorCodeException(if (resultCode == null) 400 else 413)
}

/** A connection to one lock. */
interface BleConnection {
    fun connect(device: BluetoothDeviceInfo)

    fun connect(digitalKey: DigitalKey?, attempts: Int, callback: ProcessCallback)

    fun close()
}

/** What the protocol 0200 stack tells its coordinator. */
interface CoordinatorCallbacks {
    fun onReady()
}

/** A coordinator on the device itself, with no key store behind it. */
interface LocalCoordinator : CoordinatorCallbacks

/** Where the protocol 0200 stack gets the digital key from. */
interface StackOutput {
    fun getDigitalKey(): DigitalKey?

    fun rejectRwData(data: ByteArray): Pair<ByteArray, Int>

    fun readKey(): DigitalKey = getDigitalKey() ?: throw ProtocolLayerException("No digital key")

    /** The key for an OPEN command; this version opens non R/W sessions only. */
    fun openSession(input: ByteArray): Pair<DigitalKey?, Boolean> = Pair(readKey(), false)
}
