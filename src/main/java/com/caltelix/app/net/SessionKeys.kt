package com.caltelix.app.net

import java.security.MessageDigest

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/** Directional keys from the handshake secret. */
class SessionKeys(
    val c2a: ByteArray, // client → agent (32)
    val a2c: ByteArray, // agent → client (32)
) {
    companion object {
        /**
         * session_salt = SHA256(clientEphPub ‖ agentEphPub);
         * keys = HKDF-SHA256(ikm = shared, salt = session_salt,
         *                    info = "RVD/1 session keys", L = 64); first 32 → c2a, next → a2c.
         */
        fun derive(shared: ByteArray, clientEphPub: ByteArray, agentEphPub: ByteArray): SessionKeys {
            // The salt is client key then agent key. Both ends must use this order, or the derived
            // keys differ.
            val salt = MessageDigest.getInstance("SHA-256").digest(clientEphPub + agentEphPub)
            val hkdf = HKDFBytesGenerator(SHA256Digest())
            hkdf.init(HKDFParameters(shared, salt, "RVD/1 session keys".toByteArray(Charsets.UTF_8)))
            val okm = ByteArray(64)
            hkdf.generateBytes(okm, 0, 64)
            // The first 32 bytes are client→agent and the last 32 are agent→client. Swapping them
            // breaks both directions.
            return SessionKeys(okm.copyOfRange(0, 32), okm.copyOfRange(32, 64))
        }
    }
}
