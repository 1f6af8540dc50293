package com.caltelix.app.net

import java.security.MessageDigest

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/**
 * RVD handshake building blocks: the pairing PSK and the bind-auth proofs.
 */
object RvdHandshake {
    /**
     * Transcript concatenation order is fixed.
     */
    fun transcript(
        clientDeviceId: ByteArray,
        clientStaticPub: ByteArray,
        agentStaticPub: ByteArray,
        challenge: ByteArray,
        clientEphPub: ByteArray,
        agentEphPub: ByteArray,
    ): ByteArray = clientDeviceId + clientStaticPub + agentStaticPub + challenge + clientEphPub + agentEphPub

    /** `channel_binding = SHA-256(client_eph || agent_eph)`. */
    fun channelBinding(clientEphPub: ByteArray, agentEphPub: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(clientEphPub + agentEphPub)

    /** Device-key proof: signature over `transcript || channel_binding`. */
    fun clientProof(identity: DeviceIdentity, transcript: ByteArray, chanbind: ByteArray): ByteArray =
        identity.sign(transcript + chanbind)

    /** Verifies the agent's signature over `transcript || channel_binding || "agent"`. */
    fun verifyAgentProof(proof: ByteArray, agentStaticPub: ByteArray, transcript: ByteArray, chanbind: ByteArray): Boolean =
        DeviceIdentity.verify(proof, transcript + chanbind + "agent".toByteArray(Charsets.UTF_8), agentStaticPub)

    /**
     * PSK proof: `HMAC-SHA256(psk, transcript || channel_binding)` right-padded
     * with zeros to 64 bytes.
     */
    fun pskProof(psk: ByteArray, transcript: ByteArray, chanbind: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(psk))
        // The order is transcript then channel binding; the peer must hash the same order to
        // match.
        val msg = transcript + chanbind
        mac.update(msg, 0, msg.size)
        // For SHA-256 this is 32 bytes.
        val h = ByteArray(mac.macSize)
        mac.doFinal(h, 0)
        // The 32-byte MAC fills the first half, and the remaining 32 bytes stay zero.
        val proof = ByteArray(64)
        System.arraycopy(h, 0, proof, 0, h.size)
        return proof
    }

    /** Derives the pairing PSK from a pairing code. */
    fun pairingPsk(code: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest("RVD-pair-v1:$code".toByteArray(Charsets.UTF_8))

}
