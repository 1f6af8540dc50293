package com.caltelix.app.net

/** Per-packet freshness prefix, the 8 bytes after the common header. */
data class SeqTiming(val seq: Long, val sendTsUs: Long) {
    fun encode(w: ByteWriter) {
        // Both fields go out as u32, which matches SIZE below.
        w.u32(seq)
        w.u32(sendTsUs)
    }

    companion object {
        /**
         * Two u32 fields make 8 bytes. sealFrame adds this to the header length.
         */
        const val SIZE = 8
        fun decode(r: ByteReader): SeqTiming = SeqTiming(r.u32(), r.u32())
    }
}
