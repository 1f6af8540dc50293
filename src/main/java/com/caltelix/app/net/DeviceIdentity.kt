/*
 * Wraps a BouncyCastle Ed25519 private key. generate makes a new key, and fromRaw rebuilds one
 * from the 32-byte seed that raw exports, so a key stored through raw can be restored. sign
 * returns 64-byte signatures, which the static verify checks against a 32-byte public key.
 */
package com.caltelix.app.net

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** A device's Ed25519 identity keypair. */
class DeviceIdentity private constructor(private val priv: Ed25519PrivateKeyParameters) {
    val raw: ByteArray get() = priv.encoded
    /**
     * Derived again from the private key on every access instead of being cached.
     */
    val publicKey: ByteArray get() = priv.generatePublicKey().encoded

    fun sign(data: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, priv)
        signer.update(data, 0, data.size)
        return signer.generateSignature()
    }

    companion object {
        fun generate(): DeviceIdentity =
            DeviceIdentity(Ed25519PrivateKeyParameters(rng))

        fun fromRaw(seed: ByteArray): DeviceIdentity =
            DeviceIdentity(Ed25519PrivateKeyParameters(seed, 0))

        /**
         * Any exception, such as a public key of the wrong length, makes this return false instead
         * of throwing.
         */
        fun verify(signature: ByteArray, data: ByteArray, publicKey: ByteArray): Boolean = try {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            v.update(data, 0, data.size)
            v.verifySignature(signature)
        } catch (_: Exception) {
            false
        }
    }
}
