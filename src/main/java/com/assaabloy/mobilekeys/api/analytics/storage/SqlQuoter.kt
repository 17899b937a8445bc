package com.assaabloy.mobilekeys.api.analytics.storage

// Wraps a value in single quotes for use as an SQL string literal.
internal object SqlQuoter : (String) -> String {

    override fun invoke(s: String): String {
        // Embedded quotes are doubled: it's becomes 'it''s' inside the literal.
        return "'" + s.replace("'", "''") + '\''
    }
}
