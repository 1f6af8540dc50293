package com.caltelix.app.net

/**
 * Relay REGISTER wire format.
 *
 * Two REGISTER frames are supported:
 *  - v1: [tag]'TRLY' [ver]1 [role] [roomLen u16] [roomCode]
 *  - v2: [tag]'TRLY' [ver]2 [role] then
 *    [account][room][token] as u16-length-prefixed strings and
 *    [pubkeyLen u8][pubkey].
 */
object RelayRegister {

    /**
     * Encodes a v1 REGISTER frame.
     *
     * @param role session role (bind role)
     * @param room the daemon room code
     */
    fun encodeV1(role: Int, room: String): ByteArray = ByteWriter(64).apply {
        raw("TRLY".toByteArray(Charsets.UTF_8))
        u8(1)
        u8(role)
        val r = room.toByteArray(Charsets.UTF_8)
        // The length is counted in UTF-8 bytes, not characters.
        u16(r.size)
        raw(r)
    }.bytes()

    /**
     * Encodes a v2 account-mode REGISTER frame.
     *
     * @param role          session role
     * @param account       account identifier
     * @param room          room code to bind
     * @param token         account token
     * @param pubKey        public key, length-prefixed with a single byte
     */
    fun encodeV2(role: Int, account: String, room: String, token: String, pubKey: ByteArray): ByteArray =
        ByteWriter(256).apply {
            raw("TRLY".toByteArray(Charsets.UTF_8))
            u8(2)
            u8(role)
            str16(account)
            str16(room)
            str16(token)
            // The key length must fit the single length byte, so at most 255 bytes.
            u8(pubKey.size)
            raw(pubKey)
        }.bytes()

    private fun ByteWriter.str16(s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        u16(b.size)
        raw(b)
    }

    /** A preamble discriminated from the host's first bytes. */
    sealed class Preamble {
        /** A session-nonce frame: [consumed] = 37 bytes on success. */
        data class Nonce(val nonce: ByteArray, val consumed: Int) : Preamble() {
            /**
             * Hashes the nonce contents rather than the array identity.
             */
            override fun hashCode(): Int = nonce.contentHashCode() * 31 + consumed
            override fun toString(): String = "Nonce(nonce=${nonce.contentToString()}, consumed=$consumed)"
        }

        data class Redirect(val addr: String, val consumed: Int) : Preamble()

        /** A partial match of "TRLYN"/"TRLYR": accumulate more bytes and re-try. */
        object NeedMore : Preamble()

        /** Not a preamble (definite mismatch): pass bytes through unmodified. */
        object Passthrough : Preamble()
    }

    /**
     * Splits an initial preamble off the host's first bytes, operating on raw bytes.
     * [len] is how many bytes of [b] are valid (the buffer may be larger).
     * TRLYN -> [Preamble.Nonce]; TRLYR -> [Preamble.Redirect]; a prefix of a
     * tag -> [Preamble.NeedMore]; anything else -> [Preamble.Passthrough].
     */
    fun parsePreamble(b: ByteArray, len: Int): Preamble {
        fun isPrefix(tag: ByteArray): Boolean {
            // Only called when len < 5, so every index stays inside the 5-byte tag.
            for (i in 0 until len) if (b[i] != tag[i]) return false
            return true
        }
        if (len < 5) {
            return if (isPrefix(TAG_NONCE) || isPrefix(TAG_REDIRECT)) Preamble.NeedMore else Preamble.Passthrough
        }
        val tag = b.copyOfRange(0, 5)
        if (tag.contentEquals(TAG_NONCE)) {
            // 5 tag bytes plus a 32-byte nonce gives 37.
            if (len < 37) return Preamble.NeedMore
            return Preamble.Nonce(b.copyOfRange(5, 37), 37)
        }
        if (tag.contentEquals(TAG_REDIRECT)) {
            if (len < 7) return Preamble.NeedMore
            // Big-endian u16 address length. For example, 0x00 0x0E gives 14, so consumed = 21.
            val n = ((b[5].toInt() and 0xff) shl 8) or (b[6].toInt() and 0xff)
            val consumed = 7 + n
            // The length header arrived, but the address bytes have not yet.
            if (len < consumed) return Preamble.NeedMore
            return Preamble.Redirect(String(b, 7, n, Charsets.UTF_8), consumed)
        }
        // The full 5-byte tag matched neither preamble.
        return Preamble.Passthrough
    }

    private val TAG_NONCE = "TRLYN".toByteArray(Charsets.UTF_8)
    private val TAG_REDIRECT = "TRLYR".toByteArray(Charsets.UTF_8)
}
