/*
 * Serializes an AUTH request into its wire bytes through ByteWriter.
 */
package com.caltelix.app.net

/** AUTH: req_id(u16) | auth_mode(u8) | proof | client_nonce. */
class Auth(
    val reqId: Int,
    val authMode: Int,
    val proof: ByteArray,
    val clientNonce: ByteArray,
) {
    fun encode(): ByteArray {
        val w = ByteWriter()
        // proof and clientNonce are appended raw with no length prefix.
        w.u16(reqId); w.u8(authMode); w.raw(proof); w.raw(clientNonce)
        return w.bytes()
    }
}
