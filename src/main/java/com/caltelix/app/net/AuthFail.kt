/*
 * Parses an AUTH_FAIL payload and keeps only the reason byte.
 */
package com.caltelix.app.net

/** AUTH_FAIL: req_id(u16) | reason(u8). */
class AuthFail(val reason: Int) {
    companion object {
        fun decode(b: ByteArray): AuthFail {
            val r = ByteReader(b)
            // Skips req_id, which is not kept.
            r.u16()
            return AuthFail(r.u8())
        }
    }
}
