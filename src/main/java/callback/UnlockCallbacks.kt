package callback

import errors.ErrorCodeException

interface UnlockCallbacks {
    fun onError(e: ErrorCodeException)
}
