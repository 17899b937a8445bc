package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.ByteBlocks
import java.util.zip.Adler32

/**
 * The vault's blocks, kept encrypted in preferences: data, IV, key alias and a checksum of the plain blocks.
 * The cipher is the keystore one when a keystore alias is stored, otherwise the software-keyed one.
 */
internal class KeyCache(private val prefs: SharedPreferences, private val statisticsRecorder: StatisticsRecorder?) {

    private val cipher: AbstractStorageCipher
        get() = if (prefs.getString(StorageKeys.VAULT_ALIAS, null) != null) {
            KeystoreEncryptor(prefs)
        } else {
            KeyedCipher(SecretKeyStorage(prefs))
        }

    /** The stored blocks, or null when no vault is stored. */
    fun loadBlocks(): Array<ByteArray>? {
        val data = prefs.getString(StorageKeys.VAULT_DATA, null) ?: return null
        val mode = CipherInput.CipherMode.PRIMARY
        return cipher.decryptBlocks(CipherInput(data, mode, prefs.getString(StorageKeys.VAULT_IV, null), mode,
            prefs.getString(StorageKeys.VAULT_ALIAS, null)))
    }

    /** Stores the blocks when they differ from the stored ones; true when they did. */
    fun storeBlocks(blocks: Array<ByteArray>?): Boolean {
        if (blocks == null) {
            return false
        }
        val checksum = Adler32()
        checksum.update(ByteBlocks.join(blocks))
        if (prefs.contains(StorageKeys.VAULT_DATA) && prefs.getLong(StorageKeys.VAULT_CHECKSUM, -1) == checksum.value) {
            return false
        }
        val stored = cipher.encryptBlocks(blocks, prefs.getString(StorageKeys.VAULT_ALIAS, null))
        val mode = CipherInput.CipherMode.PRIMARY
        prefs.edit()
            .putString(StorageKeys.VAULT_DATA, stored.encodedData(mode))
            .putString(StorageKeys.VAULT_IV, stored.encodedIv(mode))
            .putString(StorageKeys.VAULT_ALIAS, stored.alias())
            .putLong(StorageKeys.VAULT_CHECKSUM, checksum.value)
            .commit()
        return true
    }

    fun eraseVault() {
        val storedCipher = cipher
        prefs.edit()
            .remove(StorageKeys.VAULT_DATA)
            .remove(StorageKeys.VAULT_IV)
            .remove(StorageKeys.VAULT_ALIAS)
            .remove(StorageKeys.VAULT_CHECKSUM)
            .commit()
        storedCipher.clear()
    }
}
