/*
 * Turns a scanned or typed pairing string into a PairPayload. parse returns null unless the
 * scheme, host, code and either a host or an id check out. Missing optional fields fall back to
 * defaults or null.
 */
package com.caltelix.app.net

import android.net.Uri
import com.caltelix.app.model.DeviceKind
import java.util.Locale

/**
 * Parses the Tether QR/text payload `tether://pair?...`. The payload carries either a
 * [host] or a [deviceId], plus optional relay credentials.
 */
data class PairPayload(
    /** Empty when only [deviceId] is available. */
    val host: String,
    val code: String,
    val name: String,
    val mac: String?,
    val deviceId: String?,
    val kind: DeviceKind,
    val relayAccount: String? = null,
    val relayToken: String? = null,
    val relayHost: String? = null,
) {
    companion object {
        /** Returns null if the payload is not a valid Tether pair payload. */
        fun parse(s: String): PairPayload? {
            // Whitespace is trimmed first, and a parse exception yields null rather than
            // propagating.
            val uri = runCatching { Uri.parse(s.trim()) }.getOrNull() ?: return null
            if (!uri.scheme.equals("tether", ignoreCase = true)) return null
            if (!uri.host.equals("pair", ignoreCase = true)) return null
            val code = uri.q("code") ?: return null
            val deviceId = uri.q("id")
            val host = uri.q("host").orEmpty()
            // A payload needs at least one way to reach the device: a host or an id.
            if (host.isEmpty() && deviceId == null) return null
            val kindLabel = (uri.q("kind") ?: "mac").lowercase(Locale.ROOT)
            // Kind is lowercased before matching labels; no match, or no kind at all (treated as
            // mac), falls back to MAC.
            val kind = DeviceKind.entries.firstOrNull { it.label == kindLabel }
                ?: DeviceKind.MAC
            val defaultName = when (kind) {
                DeviceKind.WINDOWS -> "Windows PC"
                DeviceKind.LINUX -> "Linux PC"
                DeviceKind.MAC -> "device"
            }
            return PairPayload(
                host = host,
                code = code,
                name = uri.q("name") ?: defaultName,
                mac = uri.q("mac"),
                deviceId = deviceId,
                kind = kind,
                relayAccount = uri.q("account"),
                relayToken = uri.q("token"),
                relayHost = uri.q("relay"),
            )
        }

        /**
         * Empty values count as absent, so code= with nothing after it makes parse return null.
         */
        private fun Uri.q(name: String): String? = runCatching { getQueryParameter(name) }
            .getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
