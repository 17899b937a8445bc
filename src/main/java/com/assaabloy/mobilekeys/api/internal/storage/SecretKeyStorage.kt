package com.assaabloy.mobilekeys.api.internal.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

/**
 * The software storage key, made once at random and kept in preferences, for where no keystore holds the key.
 */
internal class SecretKeyStorage(private val prefs: SharedPreferences) : SessionConfig() {

    constructor(context: Context, prefs: SharedPreferences) : this(prefs)

    constructor(context: Context) :
            this(context.getSharedPreferences(StorageKeys.PREFERENCES, Context.MODE_PRIVATE))

    @Synchronized
    override fun getKey(): ByteArray {
        val stored = prefs.getString(StorageKeys.STORAGE_KEY, null)
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP)
        }
        val key = ByteArray(16)
        SecureRandom().nextBytes(key)
        prefs.edit().putString(StorageKeys.STORAGE_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit()
        return key
    }
}
