package com.caltelix.app.net

const val EVENT_RELIABLE = 1

/**
 * Decodes a VIDEO_NAL payload into (VideoNALHeader, [NALs without start
 * code]). Each NAL is prefixed on the wire by its UInt32 length.
 */
fun decodeVideoNALPayload(payload: ByteArray): Pair<VideoNALHeader, List<ByteArray>> {
    val r = ByteReader(payload)
    val h = VideoNALHeader.decode(r)
    val nals = ArrayList<ByteArray>(h.nalCount)
    // Reads nalCount length-prefixed NALs in wire order, right after the header bytes.
    repeat(h.nalCount) {
        val sz = r.u32().toInt()
        nals.add(r.take(sz))
    }
    return h to nals
}
