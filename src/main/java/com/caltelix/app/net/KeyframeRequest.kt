package com.caltelix.app.net

/** KEYFRAME_REQ body: u16 req_id, u8 display_id. */
object KeyframeRequest {
    fun encode(reqId: Int, displayId: Int): ByteArray {
        // Body is exactly 3 bytes: two for reqId, one for displayId.
        val w = ByteWriter(3)
        w.u16(reqId)
        w.u8(displayId)
        return w.bytes()
    }
}
