package com.caltelix.app.net

/** PING body: u16 req_id, u64 client_tx_us. */
object Ping {
    fun encode(reqId: Int, clientTsUs: Long): ByteArray {
        // Body is 10 bytes: u16 reqId plus a u64 microsecond timestamp.
        val w = ByteWriter(10)
        w.u16(reqId)
        w.u64(clientTsUs)
        return w.bytes()
    }
}
