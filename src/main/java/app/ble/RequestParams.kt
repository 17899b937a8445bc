package app.ble

/** What a key request asks the digital key for. */
class RequestParams(val responseTagId: ByteArray) {
    companion object {
        fun defaults() = RequestParams(StackVersion.auditTagId)
    }
}

class KeyRequest(val params: RequestParams)
