/*
 * Holds the fixed header that opens each VIDEO_NAL payload; flag bits in nalFlags are exposed as
 * booleans.
 */
package com.caltelix.app.net

/** VIDEO_NAL payload header, 20 bytes. */
class VideoNALHeader(
    val ptsUs: Long,
    val frameId: Long,
    val displayId: Int,
    val nalFlags: Int,
    val width: Int,
    val height: Int,
    val inputWatermark: Long,
    val nalCount: Int,
) {
    val isKeyframe get() = nalFlags and NalFlags.KEYFRAME != 0
    val isConfig get() = nalFlags and NalFlags.CONFIG != 0
    val isH264 get() = nalFlags and NalFlags.CODEC_H264 != 0

    companion object {
        const val SIZE = 20
        /**
         * Reads 4+4+1+1+2+2+4+2 = 20 bytes in constructor order, matching SIZE; nalCount tells
         * decodeVideoNALPayload how many length-prefixed NALs follow.
         */
        fun decode(r: ByteReader): VideoNALHeader = VideoNALHeader(
            r.u32(), r.u32(), r.u8(), r.u8(), r.u16(), r.u16(), r.u32(), r.u16(),
        )
    }
}
