package com.assaabloy.mobilekeys.api.internal.storage

/**
 * What the vault applet is loaded with: the stored blocks, and optionally a raw AES key for its own cipher.
 */
class SessionData(private val chunks: Array<ByteArray>?, private val payload: ByteArray?) {

    fun chunks(): Array<ByteArray> = chunks!!

    fun payload(): ByteArray = payload!!

    companion object {
        private const val HAS_CHUNKS = 1306393338
        private const val HAS_PAYLOAD = -2074757485

        @JvmStatic
        fun query(args: Array<Any?>, key: Int, check: Int, identity: Int): Any {
            val data = args[0] as SessionData?
            return when (key) {
                HAS_CHUNKS -> data?.chunks != null && data.chunks.isNotEmpty()
                HAS_PAYLOAD -> data?.payload != null
                else -> throw IllegalArgumentException("query $key")
            }
        }
    }
}
