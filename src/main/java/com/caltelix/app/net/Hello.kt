package com.caltelix.app.net

/** Client HELLO: u16 req_id, u8 proto_min, u8 proto_max, device_id, static_pub, eph_pub,
 *  u8 auth_mode, u16 device_name_len, device_name utf8. */
class Hello(
    val reqId: Int,
    val deviceId: ByteArray,
    val staticPub: ByteArray,
    val ephPub: ByteArray,
    val authMode: Int,
    val deviceName: String,
    val protoMin: Int = Rvd.PROTOCOL_MAJOR,
    val protoMax: Int = Rvd.PROTOCOL_MAJOR,
) {
    /**
     * Fixed-size fields go out with no length prefix, so the write order must match the HELLO
     * layout exactly.
     */
    fun encode(): ByteArray {
        val w = ByteWriter()
        w.u16(reqId)
        w.u8(protoMin)
        w.u8(protoMax)
        w.raw(deviceId)
        w.raw(staticPub)
        w.raw(ephPub)
        w.u8(authMode)
        // The length prefix counts UTF-8 bytes, not characters.
        val nameBytes = deviceName.toByteArray(Charsets.UTF_8)
        w.u16(nameBytes.size and 0xffff)
        w.raw(nameBytes)
        return w.bytes()
    }
}
