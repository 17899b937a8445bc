package app.crypto

import framework.BufferOverflowException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlockCipherStreamTest {

    private class Vault : BlockCipherStream(3)

    private val key = ByteArray(16) { (it * 7).toByte() }

    private fun stored(vault: Vault, length: Int): ByteArray =
        ByteArray(length).also { vault.readRaw(1, 0, it, 0, length.toShort()) }

    @Test
    fun bytesWrittenAndSealedReadBackTheSame() {
        val vault = Vault()
        vault.load(key, 0)
        for (length in listOf(32, 17, 45, 100)) {
            val data = ByteArray(length) { (it * 31 + length).toByte() }
            vault.writeChunk(data, 1, 0, length.toShort())
            vault.commit(1, 0, length.toShort(), ByteArray(48), 0)
            // an unaligned read turns its last block around in the 16 bytes after the data
            val out = ByteArray(length + 16)
            vault.read(1, 0, out, 0, length.toShort())
            assertArrayEquals("length $length", data, out.copyOf(length))
        }
    }

    @Test
    fun alignedBlocksAreAesCbcWithZeroIv() {
        val vault = Vault()
        vault.load(key, 0)
        val data = ByteArray(32) { it.toByte() }
        vault.writeChunk(data, 1, 0, 32)
        vault.seal(1, 0, 32)
        val aes = Cipher.getInstance("AES/CBC/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
        assertArrayEquals(aes.doFinal(data), stored(vault, 32))
    }

    @Test
    fun markAllocatesTheNextBlockUntilTheTableIsFull() {
        val vault = Vault()
        assertEquals(1, vault.readShort().toInt())
        vault.mark(0, vault.readShort())
        assertEquals(2, vault.readShort().toInt())
        vault.mark(0, vault.readShort())
        val failure = assertThrows(BufferOverflowException::class.java) { vault.mark(0, vault.readShort()) }
        assertEquals(0x6A84.toShort(), failure.reason)
    }
}
