package com.assaabloy.mobilekeys.api.internal

import android.content.Context

/**
 * The state tables of the obfuscation runtime. An obfuscated call site asks for the table of its seed
 * (create, or index + unpack of a stored state) and its opaque arithmetic turns the table's key (entry 3)
 * into the constant it needs. The holder fields carry the names the call sites decode; their timestamps
 * start at -1, so the tables are made on first use.
 */
object StateTables {
    @JvmField var J: Long = -1L
    @JvmField var `^`: Any? = null
    @JvmField var F: Long = -1L
    @JvmField var B: Any? = null
    @JvmField var N: Long = -1L
    // the vault writer's (SecureSessionWriter) holders
    @JvmField var c: Long = -1L
    @JvmField var h: Any? = null
    @JvmField var b: Long = -1L
    @JvmField var a: Any? = null
    @JvmField var d: Long = -1L
    @JvmField var e: Any? = null

    // seed -> key, as the arithmetic of the call sites that the jobs reach requires (entries 0 and 1 agree)
    private val keys = mapOf(1855257504 to 22481, -1593187984 to 55347, -1776329116 to 50336,
        -659768117 to 62991, 706462100 to 21861, 358369074 to 38966)

    @JvmStatic
    fun index(seed: Int, unused: Int): Int = seed

    @JvmStatic
    fun unpack(state: Array<Any?>, index: Int): Any = table(keys[index] ?: index)

    @JvmStatic
    fun create(identity: Int, seed: Int): Array<Any?> = table(keys.getValue(seed))

    @JvmStatic
    fun create(context: Context?, identity: Int, seed: Int): Array<Any?> = table(keys.getValue(seed))

    private fun table(key: Int): Array<Any?> = arrayOf(intArrayOf(0), intArrayOf(0), "", intArrayOf(key))
}
