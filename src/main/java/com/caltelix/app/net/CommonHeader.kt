package com.caltelix.app.net

/** The 12-byte CRC8-guarded control/frame common header. */
data class CommonHeader(
    val stream: Int,
    val msgType: Int,
    val sessionId: Long,
    val length: Int,
    val flags: Int,
) {
    /** Encode to the 12-byte wire form (with magic, version, CRC over the first 11 bytes). */
    fun encoded(): ByteArray {
        val w = ByteWriter(SIZE)
        // The magic byte 82 and version 1 must match what decode checks.
        w.u8(Rvd.HEADER_MAGIC)
        w.u8(1)
        w.u8(stream)
        w.u8(msgType)
        w.u32(sessionId)
        // Written as u16, so lengths above 65535 lose their high bits.
        w.u16(length)
        w.u8(flags)
        val pre = w.bytes()
        // The CRC covers the 11 bytes written so far and becomes the 12th byte.
        w.u8(Crc8.compute(pre, 0, pre.size))
        return w.bytes()
    }

    companion object {
        const val SIZE = 12

        /** Decode, verifying magic, version, and CRC. Returns null if invalid. */
        fun decode(b: ByteArray): CommonHeader? {
            // Bytes after the first 12 are ignored.
            if (b.size < SIZE) return null
            if ((b[0].toInt() and 0xFF) != Rvd.HEADER_MAGIC) return null
            if ((b[1].toInt() and 0xFF) != 1) return null
            if (Crc8.compute(b, 0, 11) != (b[11].toInt() and 0xFF)) return null
            // Reading starts at offset 4 because stream and msgType are taken directly from bytes
            // 2 and 3.
            val r = ByteReader(b, 4)
            val session = r.u32()
            val length = r.u16()
            val flags = r.u8()
            return CommonHeader(b[2].toInt() and 0xFF, b[3].toInt() and 0xFF, session, length, flags)
        }
    }
}
