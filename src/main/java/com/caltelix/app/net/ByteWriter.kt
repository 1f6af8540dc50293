/*
 * Collects bytes in a growable list and writes wider values big-endian, splitting each into u8
 * calls that keep only the low 8 bits.
 */
package com.caltelix.app.net

/** Big-endian byte builder. */
class ByteWriter(capacity: Int = 64) {
    private val buf = ArrayList<Byte>(capacity)

    fun u8(v: Int) { buf.add((v and 0xFF).toByte()) }
    fun u16(v: Int) { u8(v ushr 8); u8(v) }
    fun u32(v: Long) { u8((v ushr 24).toInt()); u8((v ushr 16).toInt()); u8((v ushr 8).toInt()); u8(v.toInt()) }
    fun u32(v: Int) = u32(v.toLong() and 0xFFFFFFFFL)
    /**
     * it=0 shifts by 56, so the most significant byte goes first.
     */
    fun u64(v: Long) { repeat(8) { u8((v ushr (56 - 8 * it)).toInt()) } }
    fun i16(v: Int) = u16(v and 0xFFFF)
    fun i32(v: Int) = u32(v.toLong() and 0xFFFFFFFFL)
    fun raw(b: ByteArray) { for (x in b) buf.add(x) }

    fun bytes(): ByteArray = buf.toByteArray()
}
