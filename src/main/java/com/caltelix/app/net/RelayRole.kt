package com.caltelix.app.net

/**
 * Session role sent in a relay REGISTER frame.
 */
object RelayRole {
    /**
     * Written as the single role byte of a REGISTER frame.
     */
    const val AGENT = 0x01
    const val CLIENT = 0x02
}
