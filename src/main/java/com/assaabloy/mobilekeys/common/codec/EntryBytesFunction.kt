/*
 * Converts a map entry into the UTF-8 bytes of its "key=value" text, with one shared stateless
 * instance exposed to Java as a static field.
 */
package com.assaabloy.mobilekeys.common.codec

public class EntryBytesFunction : (Map.Entry<*,*>) -> ByteArray {
    override fun invoke(entry : Map.Entry<*,*>) : ByteArray   {
        val entryString = "${entry.key}=${entry.value}"
        return entryString.toByteArray()
    }
    companion object {
        @JvmField
        val instance = EntryBytesFunction()
    }
}
