package com.caltelix.app.net

/**
 * RVDE wire protocol constants.
 */
object Rvd {
    /**
     * Control, video and input use consecutive ports from 47810.
     */
    const val PROTOCOL_MAJOR = 1
    const val CONTROL_PORT = 47810
    const val VIDEO_PORT = 47811
    const val INPUT_PORT = 47812

    /** Per-fragment byte budget. */
    const val FRAGMENT_BUDGET = 1200

    /** Header magic byte. */
    const val HEADER_MAGIC = 0x52 // 'R'
}
