package com.caltelix.app.wear

import com.caltelix.app.net.ByteWriter

/**
 * The session state pushed to the watch on PATH_STATE:
 *   u8 connected (0/1), u16 name length (0xFFFF = no name), UTF-8 name.
 */
data class WearState(val connected: Boolean, val machineName: String?) {
    fun encode(): ByteArray {
        val w = ByteWriter()
        w.u8(if (connected) 1 else 0)
        val name = machineName?.toByteArray(Charsets.UTF_8)
        // The length is a u16, so a name is cut to 0xFFFE bytes at most.
        if (name == null) w.u16(0xFFFF) else { w.u16(minOf(name.size, 0xFFFE)); w.raw(name.copyOf(minOf(name.size, 0xFFFE))) }
        return w.bytes()
    }
}
