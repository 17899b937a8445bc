/*
 * Encrypts and decrypts byte arrays with AES through the standard javax.crypto Cipher. The
 * transformation string is built from three enums with one value each, so the only combination is
 * AES/CBC/NoPadding. Each call builds its own key spec and a fresh Cipher, initialises it with the
 * caller's IV and runs doFinal once, so no cipher state is kept between calls. Any
 * GeneralSecurityException is logged and rethrown as an unchecked IllegalStateException.
 */
package app.ble

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.slf4j.LoggerFactory as LoggerFactory2

abstract class AesCipher {
    enum class Algorithm {
        AES
    }

    enum class CipherMode {
        CBC
    }

    enum class Padding {
        NoPadding
    }

    companion object {
        private val log = LoggerFactory2.getLogger(AesCipher::class.java)

        /**
         * Returns the shared array itself, not a copy, so a caller that writes into it changes the
         * IV that every later caller gets.
         */
        fun getZeroIv(): ByteArray {
            return zeroIv
        }

        fun decrypt(
            input: ByteArray,
            key: ByteArray?,
            iv: ByteArray,
            cipherMode: CipherMode,
            padding: Padding
        ): ByteArray {
            return try {
                // A null key makes the SecretKeySpec constructor throw IllegalArgumentException,
                // which is not caught here; a key of a length AES rejects fails later in init and
                // is wrapped below.
                val secretKeySpec: SecretKeySpec = SecretKeySpec(key, Algorithm.AES.toString())
                // This yields "AES/CBC/NoPadding"; with no padding, an input whose length is not a
                // multiple of 16 bytes makes doFinal throw.
                val cipher =
                    Cipher.getInstance(String.format("%1\$s/%2\$s/%3\$s", Algorithm.AES, cipherMode.toString(), padding))
                cipher.run {
                    init(
                        Cipher.DECRYPT_MODE,
                        secretKeySpec,
                        IvParameterSpec(iv)
                    )
                }
                cipher.doFinal(input)
            } catch (e: GeneralSecurityException) {
                log.error("Error decrypting AES 128", e)
                throw IllegalStateException(e)
            }
        }

        /**
         * Mirrors decrypt in ENCRYPT_MODE, with padding defaulting to NoPadding, so the output is
         * the same length as the input.
         */
        fun encrypt(
            input: ByteArray,
            key: ByteArray?,
            iv: ByteArray,
            cipherMode: CipherMode,
            padding: Padding = Padding.NoPadding
        ): ByteArray {
            return try {
                val secretKeySpec = SecretKeySpec(key, Algorithm.AES.toString())
                val cipher =
                    Cipher.getInstance(String.format("%1\$s/%2\$s/%3\$s", Algorithm.AES, cipherMode.toString(), padding))
                cipher.run {
                    init(
                        Cipher.ENCRYPT_MODE,
                        secretKeySpec,
                        IvParameterSpec(iv)
                    )
                }
                cipher.doFinal(input)
            } catch (e: GeneralSecurityException) {
                log.error("Error encrypting AES 128", e)
                throw IllegalStateException(e)
            }
        }

        private val zeroIv: ByteArray = byteArrayOf(
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00
        )
    }
}
