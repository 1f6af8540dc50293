/*
 * Distinct single-bit masks for a NAL fragment's flags byte.
 */
package com.caltelix.app.net

/** NAL_UNIT per-fragment flag bits. */
object NalFlags {
    const val KEYFRAME = 0x01
    const val CONFIG = 0x02
    const val ANNEXB = 0x04
    const val EOS = 0x08
    const val CODEC_H264 = 0x10
}
