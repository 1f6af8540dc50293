package com.caltelix.app.net

/** Session-control commands. */
object SessionCommand {
    const val CTRL_ALT_DEL = 1
    const val LOCK = 2
    const val SIGN_OUT = 3
    const val SHOW_LAUNCHPAD = 4
    const val REST_ON = 5
    const val REST_OFF = 6

    /** SESSION_CMD payload: UInt16 reqId + UInt8 cmd + UInt8 arg(0). */
    fun encode(reqId: Int, cmd: Int, arg: Int = 0): ByteArray {
        // The layout is always 4 bytes, so reqId must fit 16 bits and cmd and arg 8 bits each.
        val w = ByteWriter(4)
        w.u16(reqId)
        w.u8(cmd)
        w.u8(arg)
        return w.bytes()
    }
}
