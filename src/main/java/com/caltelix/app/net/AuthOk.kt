/*
 * Parses AUTH_OK and skips req_id; session_id is read into a Long so it stays unsigned.
 */
package com.caltelix.app.net

/** AUTH_OK: req_id(u16) | session_id(u32) | agent_proof(64). */
class AuthOk(val sessionId: Long, val agentProof: ByteArray) {
    companion object {
        fun decode(b: ByteArray): AuthOk {
            val r = ByteReader(b)
            r.u16()
            return AuthOk(r.u32(), r.take(64))
        }
    }
}
