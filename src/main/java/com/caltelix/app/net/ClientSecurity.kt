package com.caltelix.app.net

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * Client-side security state:
 * a persistent Ed25519 [DeviceIdentity], a random 16-byte deviceId, and trust-on-first-use
 * pins of agent public keys keyed by room code. Backed by SharedPreferences.
 */
class ClientSecurity(context: Context) {
    private val prefs = context.getSharedPreferences("tether.security", Context.MODE_PRIVATE)

    /**
     * Stores the raw private key as Base64 and creates it once; if prefs are cleared, a new
     * identity is made.
     */
    val identity: DeviceIdentity = prefs.getString("identity", null)
        ?.let { DeviceIdentity.fromRaw(Base64.decode(it, Base64.DEFAULT)) }
        ?: DeviceIdentity.generate().also {
            prefs.edit().putString("identity", Base64.encodeToString(it.raw, Base64.DEFAULT)).apply()
        }

    /** Stable random 16-byte device id. */
    val deviceId: ByteArray = prefs.getString("deviceId", null)
        ?.let { Base64.decode(it, Base64.DEFAULT) }
        ?: ByteArray(16).also {
            // Like identity, this is persisted on first use and changes only if prefs are cleared.
            SecureRandom().nextBytes(it)
            // apply() writes asynchronously, but the value in memory is usable at once.
            prefs.edit().putString("deviceId", Base64.encodeToString(it, Base64.DEFAULT)).apply()
        }

    /**
     * Lowercasing the room code makes pin lookups ignore case.
     */
    private fun key(room: String) = "agentPub.${room.lowercase()}"

    /**
     * Null means no agent key is pinned for this room yet.
     */
    fun trustedAgent(room: String): ByteArray? =
        prefs.getString(key(room), null)?.let { Base64.decode(it, Base64.DEFAULT) }

    /**
     * Replaces any earlier pin for the room.
     */
    fun trustAgent(pub: ByteArray, room: String) =
        prefs.edit().putString(key(room), Base64.encodeToString(pub, Base64.DEFAULT)).apply()

    fun forgetAgent(room: String) = prefs.edit().remove(key(room)).apply()

    /** Optional pairing code, held in memory only. */
    var pairingCode: String? = null
}
