package com.caltelix.app.net

/** The 8-byte fragment header: frame_id(u32) | frag_index(u16) | frag_count(u16). */
data class FragmentHeader(val frameId: Long, val fragIndex: Int, val fragCount: Int) {
    companion object {
        const val SIZE = 8
        /**
         * Reads 8 bytes from the reader's current offset and advances it.
         */
        fun decode(r: ByteReader) =
            FragmentHeader(r.u32(), r.u16(), r.u16())
    }
}
