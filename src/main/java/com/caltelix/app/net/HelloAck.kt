package com.caltelix.app.net

/** Parsed HELLO_ACK: ...then static_pub[32], eph_pub[32], challenge[24],
 *  carried_clientTs[u64], chanbind[32]. */
class HelloAck(
    val reqId: Int,
    val staticPub: ByteArray,
    val ephPub: ByteArray,
    val challenge: ByteArray,
    val chanbind: ByteArray,
) {
    companion object {
        fun decode(b: ByteArray): HelloAck {
            val r = ByteReader(b)
            // Skipped fields must still be read, because each read advances the cursor to the next
            // field.
            r.u16() // reqId, not kept
            r.u8() // proto
            r.take(16) // deviceId
            val staticPub = r.take(32)
            val ephPub = r.take(32)
            val challenge = r.take(24)
            r.u64() // carried clientTs
            val chanbind = r.take(32)
            // reqId is returned as 0; the value read above is discarded.
            return HelloAck(0, staticPub, ephPub, challenge, chanbind)
        }
    }
}
