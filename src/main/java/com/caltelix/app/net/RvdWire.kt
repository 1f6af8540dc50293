package com.caltelix.app.net

/** Builds one full datagram: common header + payload. */
fun buildFrame(stream: Int, msgType: Int, sessionId: Long, flags: Int, payload: ByteArray): ByteArray {
    // The length field counts only the payload, not the header itself.
    val h = CommonHeader(stream, msgType, sessionId, payload.size, flags)
    return h.encoded() + payload
}
