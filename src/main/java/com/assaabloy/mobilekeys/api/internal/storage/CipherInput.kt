package com.assaabloy.mobilekeys.api.internal.storage

import android.util.Base64
import com.assaabloy.seos.access.internal.util.HexUtils

/**
 * Encrypted data with its IV and the alias of the key that encrypted it, and their string forms in preferences.
 */
class CipherInput(private val data: ByteArray, private val iv: ByteArray, private val alias: String?) {

    constructor(data: ByteArray, iv: ByteArray) : this(data, iv, null)

    constructor(encData: String?, dataMode: CipherMode, encIv: String?, ivMode: CipherMode, alias: String?) :
            this(dataMode.decode(encData), ivMode.decode(encIv), alias)

    /** How bytes are written as strings: the vault in Base64, a client blob in hex. */
    enum class CipherMode {
        PRIMARY,
        CLIENT;

        fun encode(bytes: ByteArray): String =
            if (this == PRIMARY) Base64.encodeToString(bytes, Base64.NO_WRAP) else HexUtils.toHex(bytes)

        fun decode(text: String?): ByteArray {
            if (text == null) {
                return ByteArray(0)
            }
            return if (this == PRIMARY) Base64.decode(text, Base64.NO_WRAP) else HexUtils.toBytes(text)
        }
    }

    fun data(): ByteArray = data

    fun iv(): ByteArray = iv

    fun alias(): String? = alias

    fun encodedData(mode: CipherMode): String = mode.encode(data)

    fun encodedIv(mode: CipherMode): String = mode.encode(iv)

    fun serialize(): String = CipherMode.PRIMARY.encode(data)

    companion object {
        /** The IV in the default string form. */
        @JvmStatic
        fun dispatch(args: Array<Any?>, key: Int, check: Int, identity: Int): Any? =
            CipherMode.PRIMARY.encode((args[0] as CipherInput).iv)
    }
}
