package com.assaabloy.mobilekeys.api.internal.storage

/**
 * The names the vault is kept under in preferences, and the aliases of the keystore keys that encrypt it.
 */
object StorageKeys {
    const val PREFERENCES = "com.assaabloy.mobilekeys.vault"
    const val VAULT_DATA = "vault_data"
    const val VAULT_IV = "vault_iv"
    const val VAULT_ALIAS = "vault_alias"
    const val VAULT_CHECKSUM = "vault_checksum"
    const val STORAGE_KEY = "storage_key"

    enum class KeyAlgorithm {
        MOBILE_KEYS_STORAGE_A,
        MOBILE_KEYS_STORAGE_B;

        /** The other alias, so that a new key is made before the old one is dropped. */
        fun next(): KeyAlgorithm = values()[(ordinal + 1) % values().size]

        companion object {
            @JvmField
            val DEFAULT = MOBILE_KEYS_STORAGE_A

            @JvmStatic
            fun fromName(name: String?, default: KeyAlgorithm): KeyAlgorithm =
                values().firstOrNull { it.name == name } ?: default
        }
    }
}
