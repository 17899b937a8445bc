/*
 * Reads the first mobile key's card number, takes the integer after its '|' as a lock service
 * code, and puts that code into the reader controller's scan configuration. finishSetup does this
 * once and reports the outcome through callbacks. unlockDoor registers a ReaderConnectionHandler,
 * then, if Bluetooth is on, calls addClosestLockTrigger to add the trigger, make sure the code is
 * configured, enable HCE and start scanning. The handler turns each closed or failed reader
 * connection into the success or error callback. Registration happens before scanning starts, so
 * the handler is in place for the first connection events.
 */
package app.doorlock

import android.bluetooth.BluetoothAdapter
import android.util.Log

import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

import app.lockstatus.StatusPayloadChecker

class KeySetupHelper {
    /**
     * Reports through one of three callbacks: missing key when no keys are listed, error when the
     * first card number is empty or has no '|', and success once the code is handed to the scan
     * configuration.
     */
    fun finishSetup(
        mobileKeys: MobileKeys?,
        controller: ReaderConnectionController?,
        callBackSuccess: () -> Unit,
        callBackError: () -> Unit,
        callbackMissingKey: () -> Unit
    ) {
        try {
            var keys: List<MobileKey>?

            try {
                // Any Exception here, including a null mobileKeys hitting the non-null assertion,
                // becomes an empty list. That case ends at callbackMissingKey rather than the
                // outer MobileKeysException handler.
                keys = mobileKeys!!.listMobileKeys()
            } catch (e: Exception) {
                Log.w(TAG, "---- FinishSetup(): List keys failed. Considering NO KEYS - $e")
                keys = emptyList()
            }


            Log.i(TAG, "---- FinishSetup(): mobile keys cardNumber: ${keys!!.map { it?.cardNumber.toString() } }")

            if (keys.isEmpty()){
                Log.i(TAG, "---- FinishSetup(): error: list.isEmpty")
                return callbackMissingKey.invoke()
            }

            Log.i(TAG, "---- ${keys[0]}")

            // Only the first listed key is used; any further keys are ignored.
            val cardNumber = keys[0].cardNumber!!

            if (cardNumber.isEmpty()) {
                Log.i(TAG, "---- FinishSetup(): error: cardNumberKey.isEmpty")
                return callBackError.invoke()
            }

            if (!cardNumber.contains("|")) {
                Log.i(TAG, "---- FinishSetup(): error: cardNumberKey does not contains | character")
                return callBackError.invoke()
            }

            // The lock service code follows the '|' in the card number
            val index = cardNumber.indexOf("|")
            // For "1234|56", indexOf gives 4 and substring(5) gives "56", so the code is 56.
            val lockServiceCode = cardNumber.substring(index + 1).toInt()

            Log.i(TAG, "---- FinishSetup(): lockServiceCodes: $lockServiceCode")

            val listOfCode = listOf(lockServiceCode)

            Log.i(TAG, "---- FinishSetup(): listOfInts: $listOfCode")

            // If the controller or its scan configuration is null, this step is skipped, yet
            // success is still reported.
            controller?.scanConfiguration?.setLockServiceCodes(*listOfCode.toIntArray())
            callBackSuccess.invoke()
        } catch (mk: MobileKeysException) {
            callBackError.invoke()
            Log.w(TAG, "checkMobileKeyStatus Error", mk)
        }
    }

    /**
     * Applies the same card-number rule as finishSetup but returns null instead of calling back.
     * That happens for a null or empty list, a null or empty card number, or a card number without
     * '|'.
     */
    fun parseLockServiceCode(mobileKeys: List<MobileKey>?): Int? {
        return mobileKeys?.firstOrNull()?.cardNumber?.let {
            if (it.isEmpty()) return null

            if (!it.contains("|")) return null

            val index = it.indexOf("|")
            val lockServiceCode = it.substring(index + 1).toInt()
            Log.i(TAG, "---- keyLockKeyCode: lockServiceCodes: $lockServiceCode")
            lockServiceCode
        }
    }

    fun unlockDoor(
        keys: MobileKeys?,
        callback: ReaderConnectionCallback?,
        controller: ReaderConnectionController?,
        closestLockTrigger: LockRangeNotifier,
        adapter: BluetoothAdapter?,
        callBackStart: () -> Unit,
        callBackSuccess: () -> Unit,
        callBackError: () -> Unit
    ) {
        // The handler is registered before the Bluetooth check, so it stays registered even when
        // the check fails and the error callback runs.
        callback?.registerReceiver(
            ReaderConnectionHandler(
                callBackSuccess,
                callBackError,
                controller
            )
        )

        // A null or disabled adapter goes straight to the error callback, without adding a trigger
        // or scanning.
        if (adapter != null && adapter.isEnabled) {
            addClosestLockTrigger(
                controller,
                closestLockTrigger,
                keys,
                this,
                callBackStart
            )
        } else {
            Log.d(TAG, "bluetoothAdapter Failed")
            callBackError.invoke()
        }
    }

    class ReaderConnectionHandler(
        private val callBackSuccess: () -> Unit,
        private val callBackError: () -> Unit,
        private val controller: ReaderConnectionController?
    ) : ReaderConnectionListener{


        override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {
            Log.d(TAG, "onReaderConnectionOpened $reader")
        }

        /**
         * An absent or empty status payload counts as success. Otherwise StatusPayloadChecker
         * decides between success and error. The chosen callback runs before scanning is stopped.
         */
        override fun onReaderConnectionClosed(reader: Reader, openingResult: OpeningResult) {
            Log.d(TAG, "onReaderConnectionClosed: $reader ${openingResult.openingStatus}")

            val callback: () -> Any?
            val statusPayload = openingResult.statusPayload
            Log.d(TAG, "onReaderConnectionClosed: openingResult: $openingResult")
            Log.d(TAG, "onReaderConnectionClosed: statusPayload: ${openingResult.statusPayload}")
            if (statusPayload == null || statusPayload?.isEmpty() == true) {
                Log.d(TAG, "onReaderConnectionClosed: Status: ${openingResult.openingStatus} Type: ${openingResult.openingType}")
                Log.d(TAG, "onReaderConnectionLockInRangeOnClosed: DOOR_OPENED")
                callback = callBackSuccess
            } else {
                if (!StatusPayloadChecker.isUnlocked(statusPayload)) {
                    callback = callBackError
                    Log.d(TAG, "onReaderConnectionClosed: DOOR_OPENED_FAILED")
                } else {
                    callback = callBackSuccess
                    Log.d(TAG, "onReaderConnectionClosed: DOOR_UNLOCKED_SUCCESS")
                }
            }

            callback.invoke()
            controller?.stopScanning()
        }

        /**
         * A failed connection always reports an error, and unlike a closed connection it leaves
         * scanning running.
         */
        override fun onReaderConnectionFailed(
            reader: Reader,
            openingType: OpeningType,
            openingStatus: OpeningStatus
        ) {
            callBackError.invoke()
            Log.d(TAG, "onReaderConnectionFailed: DOOR_OPENED_FAILED")
            Log.d(TAG, "onReaderConnectionFailed $reader $openingType; $openingStatus")
        }

    }

    companion object {
        private val TAG = KeySetupHelper::class.java.simpleName

        /**
         * Called by unlockDoor only after the Bluetooth adapter is known to be enabled.
         */
        fun addClosestLockTrigger(
            controller: ReaderConnectionController?,
            closestLockTrigger: LockRangeNotifier,
            keys: MobileKeys?,
            helper: KeySetupHelper,
            callback: () -> Unit
        ) {
            // The trigger is added before the key is parsed, so it is added even when no lock
            // service code is found.
            controller?.scanConfiguration?.rootOpeningTrigger?.add(closestLockTrigger)

            Log.d(TAG, "START add(closestLockTrigger)")

            val list = keys!!.listMobileKeys()
            val lockServiceCodeFromKey = helper.parseLockServiceCode(list)

            Log.d(TAG, "START localKey: $list")
            Log.d(TAG, "START lockServiceCodeFromKey: $lockServiceCodeFromKey")

            // When no code can be parsed, HCE is not enabled, scanning is not started and the
            // start callback never runs.
            lockServiceCodeFromKey?.let { key ->
                val containsInRange = controller?.scanConfiguration?.lockServiceCodeUuids()?.containsKey(key)
                Log.d(TAG, "START containsInRange: $containsInRange")

                // Only an explicit false adds the code. A null result from a missing controller or
                // configuration skips the call, and a code already present is left as it is.
                if (containsInRange == false) {
                    controller?.scanConfiguration?.setLockServiceCodes(key)
                }

                Log.d(TAG, "START lockServiceCodeUuids:  ${controller?.scanConfiguration?.lockServiceCodeUuids()}")

                controller?.enableHce()

                Log.d(TAG, "START enableHce")

                controller?.startScanning()

                Log.d(TAG, "START startScanning")

                callback.invoke()
            }
        }
    }
}
