package com.assaabloy.mobilekeys.api.internal.storage

/**
 * How the vault applet is installed: its AID and the number of blocks it may hold.
 */
class StorageConfig(val aid: ByteArray, val blockCount: Short) {

    /** The install parameters of a Java Card applet: AID length and AID, no control data, the block count. */
    fun installParameters(): ByteArray {
        val params = ByteArray(aid.size + 6)
        params[0] = aid.size.toByte()
        System.arraycopy(aid, 0, params, 1, aid.size)
        params[aid.size + 2] = 2
        params[aid.size + 4] = (blockCount.toInt() shr 8).toByte()
        params[aid.size + 5] = blockCount.toByte()
        return params
    }

    companion object {
        private val VAULT_AID = byteArrayOf(0xA0.toByte(), 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x7F)

        @JvmStatic
        fun getDefault(): StorageConfig = StorageConfig(VAULT_AID, 16)
    }
}
