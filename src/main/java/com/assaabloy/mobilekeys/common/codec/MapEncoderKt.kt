package com.assaabloy.mobilekeys.common.codec

import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.crypto.digests.SHA256Digest

// Feeds the bytes of every entry into the accumulator and returns its output as Base64.
fun <K, V> encodeEntries(map:Map<K, V>, entryEncoder:(Map.Entry<K, V>) -> ByteArray) :String = SHA256Digest().run {
    for (entry in map.entries) {
        var entryBytes = entryEncoder(entry)
        this.update(entryBytes, 0, entryBytes.size)
    }
    val result = ByteArray(getDigestSize())
    this.doFinal(result, 0)
    Base64.toBase64String(result)
}

fun join(delim:CharSequence, src:Iterable<*>) : String = src.joinToString(delim) { it.toString() }
