package callback

import key.DigitalKey
import params.DigitalKeyRetrieveParams

/** Hands the unlocking the digital key for the lock that was found. */
interface KeyCallback {
    fun retrieveDigitalKey(params: DigitalKeyRetrieveParams): DigitalKey?
}
