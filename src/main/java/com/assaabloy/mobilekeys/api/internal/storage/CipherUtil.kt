package com.assaabloy.mobilekeys.api.internal.storage

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC with PKCS#5 padding under a software key.
 */
internal object CipherUtil {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private val random = SecureRandom()

    /** A fresh random IV. */
    @JvmStatic
    fun generateIv(args: Array<Any?>, key: Int, check: Int, seed: Int): Any {
        val iv = ByteArray(16)
        random.nextBytes(iv)
        return iv
    }

    @JvmStatic
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray = crypt(Cipher.ENCRYPT_MODE, data, key, iv)

    @JvmStatic
    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray = crypt(Cipher.DECRYPT_MODE, data, key, iv)

    private fun crypt(mode: Int, data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
