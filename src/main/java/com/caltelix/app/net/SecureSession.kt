package com.caltelix.app.net

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Per-packet ChaCha20-Poly1305 secure session. The nonce is derived from the
 * sealing direction, stream and seq; the common header and the SeqTiming prefix
 * are authenticated as AAD. [sendDirection] is 0 (client → agent key) for the
 * client.
 */
class SecureSession(private val keys: SessionKeys, private val sendDirection: Int) {

    private fun keyFor(dir: Int) = if (dir == DIR_CLIENT_TO_AGENT) keys.c2a else keys.a2c

    /** Seals a full frame: header(12) + SeqTiming(8) as AAD, then AEAD(plaintext) → wire bytes. */
    fun sealFrame(stream: Int, msgType: Int, sessionId: Long, seq: Long, sendTsUs: Long, plaintext: ByteArray, extraFlags: Int = 0): ByteArray {
        // Length covers SeqTiming plus plaintext but not the 16-byte tag. Flag bit 0x1 marks the
        // frame as encrypted.
        val header = CommonHeader(stream, msgType, sessionId, plaintext.size + SeqTiming.SIZE, extraFlags or Flags.ENCRYPTED_APP)
        val w = ByteWriter()
        w.raw(header.encoded())
        SeqTiming(seq, sendTsUs).encode(w)
        val aad = w.bytes()
        val cipher = ChaCha20Poly1305()
        // The nonce comes from direction, stream and seq, so reusing a seq on the same stream and
        // direction reuses the nonce.
        cipher.init(true, AEADParameters(KeyParameter(keyFor(sendDirection)), 128, rvdNonce(sendDirection, stream, seq), aad))
        val sealed = ByteArray(cipher.getOutputSize(plaintext.size))
        cipher.doFinal(sealed, cipher.processBytes(plaintext, 0, plaintext.size, sealed, 0))
        return aad + sealed // sealed = ciphertext + 16-byte tag
    }

    /** Opens a full wire [bytes] frame into (header, seq, plaintext body), or null if not an encrypted/valid frame. */
    fun openFrame(bytes: ByteArray): Triple<CommonHeader, Long, ByteArray>? {
        val header = CommonHeader.decode(bytes) ?: return null
        if (header.flags and Flags.ENCRYPTED_APP == 0) return null
        // 20-byte AAD + (length - 8) ciphertext + 16-byte tag
        val end = header.length + 28
        // Example: length 108 gives end 136, which is 20 AAD bytes, 100 ciphertext bytes and a
        // 16-byte tag. Short buffers and any length under 8 are rejected.
        if (bytes.size < end || header.length + 12 < 20) return null
        // Seq is read before authentication, but it also feeds the nonce, so a forged seq fails
        // the tag.
        val st = SeqTiming.decode(ByteReader(bytes, 12))
        val aad = bytes.copyOfRange(0, 20)
        val sealed = bytes.copyOfRange(20, end)
        // The two ends must be built with opposite directions, or opening uses the wrong key.
        val dir = if (sendDirection == DIR_CLIENT_TO_AGENT) DIR_AGENT_TO_CLIENT else DIR_CLIENT_TO_AGENT
        return try {
            val cipher = ChaCha20Poly1305()
            cipher.init(false, AEADParameters(KeyParameter(keyFor(dir)), 128, rvdNonce(dir, header.stream, st.seq), aad))
            val plain = ByteArray(cipher.getOutputSize(sealed.size))
            val n = cipher.processBytes(sealed, 0, sealed.size, plain, 0)
            val len = n + cipher.doFinal(plain, n)
            // The result is trimmed to the byte count the cipher reports.
            Triple(header, st.seq, plain.copyOfRange(0, len))
        } catch (_: Exception) {
            null // bad tag — caller drops silently
        }
    }
}
