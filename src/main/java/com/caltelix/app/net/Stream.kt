package com.caltelix.app.net

/** Logical streams a datagram belongs to. */
object Stream {
    /**
     * Stream ids feed the AEAD nonce, so each value must stay distinct.
     */
    const val CONTROL = 1
    const val VIDEO = 2
    const val INPUT = 3
}
