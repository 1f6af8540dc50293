package com.caltelix.app.ui

import androidx.compose.runtime.MutableState
import com.caltelix.app.net.WakeOnLan

/**
 * Send a Wake-on-LAN packet to [mac] and report the outcome in [note].
 */
internal suspend fun sendWakePacket(mac: String, note: MutableState<String>) {
    val sent = WakeOnLan.wake(mac)
    // Each send overwrites the previous note, so only the latest outcome shows.
    note.value = if (sent) { "Wake sent." } else { "Couldn't send the wake packet." }
}
