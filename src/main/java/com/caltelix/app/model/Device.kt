package com.caltelix.app.model

import java.util.UUID

/** A known device with its connection details and latest status. */
data class Device(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val kind: DeviceKind,
    val host: String,
    val mac: String? = null,          // LAN MAC address
    val deviceId: String? = null,     // relay account device id
    val relayAccount: String? = null,
    val relayToken: String? = null,   // per-account device token
    val relayHost: String? = null,    // the relay this device lives on
    val state: DeviceState,
    val cpu: List<Float>,             // sparkline 0..1
    val ram: Float,                   // 0..1 (or 0f if no data)
    val battery: Float?,              // null = desktop
    val privacyFrost: Boolean,
    val lastSeen: String,             // e.g. "now" | "3m" | "offline"
)
