/*
 * Builds three sample devices whose CPU histories come from a sine curve set by base and jitter,
 * so each call repeats the same readings, though ids are new.
 */
package com.caltelix.app.model

import kotlin.math.sin

/** Deterministic sparkline shape for the samples. */
private fun spark(base: Float, jitter: Float, n: Int = 24): List<Float> =
    (0 until n).map { i ->
        val r = sin(i.toFloat() / n * Math.PI.toFloat() * 3f + base * 6f) * jitter + base
        // Clamps to 0.02..1, so spark(0f, 0f) gives 24 points of 0.02.
        r.coerceIn(0.02f, 1f)
    }

/**
 * The offline entry leaves mac at its null default.
 */
fun demoDevices(): List<Device> = listOf(
    Device(name = "Sam's MacBook Pro", kind = DeviceKind.MAC, host = "10.0.0.4", mac = "aa:bb:cc:dd:ee:01",
        state = DeviceState.AWAKE, cpu = spark(0.34f, 0.22f), ram = 0.61f, battery = 0.82f, privacyFrost = false, lastSeen = "now"),
    Device(name = "Studio PC", kind = DeviceKind.WINDOWS, host = "10.0.0.7", mac = "aa:bb:cc:dd:ee:02",
        state = DeviceState.ASLEEP, cpu = spark(0.08f, 0.05f), ram = 0.19f, battery = null, privacyFrost = false, lastSeen = "3m"),
    Device(name = "Mac mini · server", kind = DeviceKind.MAC, host = "10.0.0.9",
        state = DeviceState.OFFLINE, cpu = spark(0f, 0f), ram = 0f, battery = null, privacyFrost = true, lastSeen = "offline"),
)
