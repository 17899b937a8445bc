/*
 * Wraps a byte array as a value: equality and hash follow the array's contents, while ordering and
 * text come from what ByteConverter makes of the bytes.
 */
package app.ble

import java.util.Arrays

class ByteValue(val value: ByteArray) :
    Comparable<ByteValue> {
    override fun compareTo(other: ByteValue): Int {
        val l1: Long = ByteConverter.toLong(value)
        val l2: Long = ByteConverter.toLong(other.value)
        return if (l1 < l2) -1 else if (l1 > l2) 1 else 0
    }

    override fun equals(o: Any?): Boolean {
        if (o !is ByteValue) return false
        return Arrays.equals(value, o.value)
    }

    override fun hashCode(): Int {
        // An empty array hashes to 1, and each signed byte is folded in as 17 * sum + byte.
        var sum = 1
        for (element in value) {
            sum = 17 * sum + element
        }
        return sum
    }

    override fun toString(): String {
        return ByteConverter.toText(value)
    }
}
