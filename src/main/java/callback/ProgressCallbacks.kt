package callback

interface ProgressCallbacks : UnlockCallbacks {
    fun onDeviceFound()
}
