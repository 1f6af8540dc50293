/*
 * Holds one X25519 private key per instance. publicKey exports its 32-byte public half, and
 * sharedSecret combines the private key with a peer's 32-byte public key through X25519Agreement.
 */
package com.caltelix.app.net

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Per-connection X25519 ECDH keypair. */
class EphemeralKey {
    private val priv = X25519PrivateKeyParameters(rng)

    val publicKey: ByteArray get() = priv.generatePublicKey().encoded

    /** 32-byte X25519 shared secret with the peer's 32-byte public key. */
    fun sharedSecret(peerPublicKey: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(priv)
        // For X25519, agreementSize is 32, so the buffer matches the secret length.
        val out = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), out, 0)
        return out
    }
}
