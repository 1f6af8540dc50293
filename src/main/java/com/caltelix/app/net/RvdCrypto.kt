package com.caltelix.app.net

import java.security.SecureRandom

/**
 * RVDE stream nonce layout:
 *   byte 0       direction (0 = client->agent, 1 = agent->client)
 *   byte 1       stream id
 *   bytes 2..7   zero
 *   bytes 8..11  low 32 bits of seq, big-endian
 */
internal const val DIR_CLIENT_TO_AGENT = 0
internal const val DIR_AGENT_TO_CLIENT = 1

internal val rng = SecureRandom()

/** The 12-byte RVDE stream nonce: direction(1) stream(1) zeros(6) seq_u32_be(4). */
internal fun rvdNonce(direction: Int, stream: Int, seq: Long): ByteArray {
    // Bytes 2..7 stay zero from array initialisation.
    val n = ByteArray(12)
    n[0] = direction.toByte()
    n[1] = stream.toByte()
    // Only the low 32 bits of seq are encoded, so seq 2^32 + 5 yields the same nonce as 5. For
    // example, seq 0x01020304 gives bytes 01 02 03 04.
    n[8] = ((seq ushr 24) and 0xff).toByte()
    n[9] = ((seq ushr 16) and 0xff).toByte()
    n[10] = ((seq ushr 8) and 0xff).toByte()
    n[11] = (seq and 0xff).toByte()
    return n
}
