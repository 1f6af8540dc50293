package com.caltelix.app.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wake-on-LAN: broadcast the standard magic packet to wake a sleeping PC
 * (UDP 9). Best-effort: resolves true if the datagram left, false on malformed
 * MAC or send failure.
 */
object WakeOnLan {

    /** Where the packet goes: the LAN broadcast by default; a run or test points it at this machine. */
    var host: String = "255.255.255.255"
    // Settable too: 9 is a privileged port, so a listener on this machine needs another one.
    var port: Int = 9

    /** Parses a MAC in `AA:BB:CC:DD:EE:FF` or `AABBCCDDEEFF` form. */
    internal fun parse(mac: String): ByteArray? {
        // Only letters and digits are kept, so any separator works. Non-hex letters throw in toInt
        // and yield null.
        val hex = mac.filter { it.isLetterOrDigit() }
        if (hex.length != 12) return null
        return runCatching {
            ByteArray(6) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        }.getOrNull()
    }

    suspend fun wake(mac: String): Boolean = withContext(Dispatchers.IO) {
        val m = parse(mac) ?: return@withContext false
        // The magic packet is six 0xFF bytes, then the MAC 16 times, 102 bytes in total.
        val payload = ByteArray(6) { 0xFF.toByte() } + ByteArray(96) { m[it % 6] }
        runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val packet = DatagramPacket(
                    payload, payload.size, InetAddress.getByName(host), port, // WoL port 9 by default
                )
                socket.send(packet)
            }
            true
        }.getOrElse { false }
    }
}
