package com.assaabloy.mobilekeys.api.internal.storage

/**
 * The vault cipher: stored form (data, iv, key alias) to and from the vault's blocks.
 */
interface CipherStorage {
    /** Decrypts the stored vault into its blocks. */
    fun decryptBlocks(input: CipherInput): Array<ByteArray>

    /** Encrypts the vault's blocks into their stored form. */
    fun encryptBlocks(blocks: Array<ByteArray>, alias: String?): CipherInput

    fun decryptToBytes(input: CipherInput): ByteArray

    fun encrypt(data: ByteArray, alias: String?): CipherInput

    fun decrypt(input: CipherInput): ByteArray

    /** The key alias to use next, or null when the cipher keeps no alias. */
    fun rotateKey(alias: String?): String?

    fun clear()
}
