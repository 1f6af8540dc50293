package com.caltelix.app.net

/** PONG body: u16 req_id, u64 client_tx_us (echoed), u64 host_rx_us. */
object Pong {
    /** Returns Triple(reqId, clientTsUs, hostRxUs). */
    fun decode(b: ByteArray): Triple<Int, Long, Long> {
        val r = ByteReader(b)
        // Arguments evaluate left to right, so reads follow wire order.
        return Triple(r.u16(), r.u64(), r.u64())
    }
}
