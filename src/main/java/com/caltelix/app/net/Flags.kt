/*
 * Each flag is a single bit, so several can be ORed into one flags byte.
 */
package com.caltelix.app.net

/** Header flag bits. */
object Flags {
    const val ENCRYPTED_APP = 0x01
    const val RELIABLE = 0x02
    const val FRAGMENT = 0x04
    const val COMPRESSED = 0x08
    const val END_FRAG = 0x10

}
