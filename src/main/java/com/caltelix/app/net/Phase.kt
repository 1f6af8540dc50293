/*
 * Named stages of a connection's lifecycle, from disconnected to connected or rejected.
 */
package com.caltelix.app.net

/** Connection phase. */
enum class Phase {
    DISCONNECTED,
    CONNECTING,
    NEEDS_CODE,
    HANDSHAKING,
    CONNECTED,
    REJECTED,
}
