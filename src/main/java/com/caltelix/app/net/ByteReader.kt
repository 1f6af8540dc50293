package com.caltelix.app.net

/** Cursor over a byte array for big-endian (network order) decoding. */
class ByteReader(val bytes: ByteArray, var offset: Int = 0) {
    val remaining get() = bytes.size - offset

    // Bytes are Kotlin-signed; mask to an unsigned 0..255 value before shifting.
    private fun ub(i: Int) = bytes[i].toInt() and 0xFF

    fun u8(): Int = ub(offset++)

    fun u16(): Int {
        // There are no bounds checks, so reading past the end throws
        // ArrayIndexOutOfBoundsException.
        val v = (ub(offset) shl 8) or ub(offset + 1)
        offset += 2
        return v
    }

    /**
     * Returns a Long because values up to 0xFFFFFFFF do not fit in an Int.
     */
    fun u32(): Long {
        val v = (ub(offset).toLong() shl 24) or (ub(offset + 1).toLong() shl 16) or
            (ub(offset + 2).toLong() shl 8) or ub(offset + 3).toLong()
        offset += 4
        return v
    }

    /** Signed 32-bit (two's complement of [u32]). */
    fun i32(): Int = u32().toInt()

    /** Signed 16-bit (two's complement of [u16]). */
    fun i16(): Int {
        val v = u16()
        // For example, 0xFFFE becomes -2 and 0x7FFF stays 32767.
        return if (v >= 0x8000) v - 0x10000 else v
    }

    fun u64(): Long {
        var v = 0L
        // If the first byte is 0x80 or higher, the result is a negative Long.
        repeat(8) { v = (v shl 8) or ub(offset).toLong(); offset++ }
        return v
    }

    fun take(n: Int): ByteArray {
        // Throws if fewer than n bytes remain; the result is a separate copy.
        val out = bytes.copyOfRange(offset, offset + n)
        offset += n
        return out
    }
}
