/*
 * Named msg_type codes for control messages; each fits in one byte, and the numbering skips values
 * such as 6, 7 and 10.
 */
package com.caltelix.app.net

// Control msg_type values.
object ControlType {
    const val HELLO = 1
    const val HELLO_ACK = 2
    const val AUTH = 3
    const val AUTH_OK = 4
    const val AUTH_FAIL = 5
    const val DISPLAY_LIST = 8
    const val STREAM_START = 9
    const val KEYFRAME_REQUEST = 12
    const val PING = 13
    const val PONG = 14
    const val CURSOR = 22
    const val SESSION_COMMAND = 23
}
