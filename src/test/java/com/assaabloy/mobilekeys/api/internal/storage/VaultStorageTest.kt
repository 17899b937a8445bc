package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import com.assaabloy.mobilekeys.api.internal.util.ByteBlocks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VaultStorageTest {

    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(StorageKeys.PREFERENCES, Context.MODE_PRIVATE)

    @Test
    fun keyedCipherStoresBlocksEncryptedAndReadsThemBack() {
        val blocks = arrayOf(ByteArray(512) { it.toByte() }, ByteArray(32767) { 7 })
        val cipher = KeyedCipher(SecretKeyStorage(prefs))

        // without a keystore alias (null, D8) the software key encrypts
        val stored = cipher.encryptBlocks(blocks, null)

        assertNull(stored.alias())
        assertFalse(stored.data().copyOf(512).contentEquals(blocks[0]))
        val read = KeyedCipher(SecretKeyStorage(prefs)).decryptBlocks(stored)
        assertEquals(2, read.size)
        assertArrayEquals(blocks[0], read[0])
        assertArrayEquals(blocks[1], read[1])
    }

    @Test(expected = SecurityException::class)
    fun keyedCipherRefusesTheZeroKey() {
        KeyedCipher(object : SessionConfig() {
            override fun getKey() = ByteArray(16)
        }).encrypt(ByteArray(4), null)
    }

    @Test
    fun vaultSplitsIntoAHeadBlockAndFullBlocks() {
        val sizes = ByteBlocks.split(ByteArray(512 + 32767 + 3)).map { it.size }

        assertEquals(listOf(512, 32767, 3), sizes)
    }

    @Test
    fun secureElementKeepsItsVaultInPreferencesAcrossConnections() {
        val connection = SecureElementConnectionFactory(RuntimeEnvironment.getApplication()).createConnection(null)
        connection.open()
        connection.close()
        assertTrue(prefs.contains(StorageKeys.VAULT_DATA))
        val stored = prefs.getString(StorageKeys.VAULT_DATA, null)

        val again = SecureElementConnectionFactory(RuntimeEnvironment.getApplication()).createConnection(null)
        again.open()
        again.close()
        assertEquals(stored, prefs.getString(StorageKeys.VAULT_DATA, null))

        assertTrue(again.removeVault())
        assertFalse(prefs.contains(StorageKeys.VAULT_DATA))
    }
}
