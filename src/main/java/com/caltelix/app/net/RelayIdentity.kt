package com.caltelix.app.net

/**
 * Relay LOGIN identity: account credentials plus the relay host and port.
 */
data class RelayIdentity(
    val account: String = "",
    val token: String = "",
    var host: String = DEFAULT_HOST,
    var port: Int = DEFAULT_PORT,
) {
    /** True when an account-scoped LOGIN should be used. */
    fun isAccountScoped(): Boolean = account.isNotEmpty()

    companion object {
        const val DEFAULT_HOST = "relay.example"
        const val DEFAULT_PORT = 8443

        /** Parses a `host:port` string; null when blank or malformed. */
        fun parseAddr(addr: String?): Pair<String, Int>? {
            if (addr.isNullOrBlank()) return null
            val i = addr.lastIndexOf(':')
            // A result of -1 (no colon) or 0 (":443") has no host, and a trailing colon has no
            // port. lastIndexOf makes "a:b:443" give host "a:b".
            if (i <= 0 || i == addr.length - 1) return null
            val port = addr.substring(i + 1).toIntOrNull() ?: return null
            return addr.substring(0, i) to port
        }
    }
}
