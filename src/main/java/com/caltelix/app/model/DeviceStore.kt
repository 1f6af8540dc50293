package com.caltelix.app.model

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembered devices, kept on-device as a small JSON list in SharedPreferences.
 * Demo devices are never saved.
 */
object DeviceStore {
    /**
     * Null until init(); before that load() returns an empty list and save() writes nothing.
     */
    private var prefs: SharedPreferences? = null
    private const val KEY = "tether.devices"

    var devices by mutableStateOf<List<Device>>(emptyList())
        private set
    var isDemo by mutableStateOf(false)
        private set

    fun init(ctx: Context, demo: Boolean) {
        // Same "caltelix" file as UsageMeter; the keys differ. The application context keeps no
        // Activity alive.
        prefs = ctx.applicationContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE)
        isDemo = demo
        devices = if (demo) demoDevices() else load()
    }

    fun enterDemo() { isDemo = true; devices = demoDevices() }
    /**
     * Reloads from prefs. Any changes made while in demo mode are never saved, so they are dropped
     * here.
     */
    fun leaveDemo() { isDemo = false; devices = load() }

    /**
     * "Remember" an endpoint. Matches an existing entry first — by host, or by
     * case-insensitive name — and UPDATES it in place instead of appending, so
     * it can't create duplicates. The relay identity is merged so a
     * name/host-only re-remember never drops a known device_id/token/relayHost.
     * The remembered device moves to the front of the list.
     */
    fun remember(
        name: String,
        kind: DeviceKind,
        host: String,
        mac: String? = null,
        deviceId: String? = null,
        relayAccount: String? = null,
        relayToken: String? = null,
        relayHost: String? = null,
    ) {
        // Host matches only when non-empty; otherwise the name decides. If the host matches one
        // entry and the name matches another, the earlier entry in the list wins.
        val existing = devices.indexOfFirst {
            (host.isNotEmpty() && it.host == host) ||
                it.name.equals(name, ignoreCase = true)
        }
        val merged = devices.toMutableList()
        val updated = if (existing >= 0) {
            // Removed here and put back at the head below, so the list keeps one entry for this
            // device.
            val prev = merged.removeAt(existing)
            // Re-remembering counts as contact just now.
            prev.copy(
                name = name, kind = kind,
                host = host.ifEmpty { prev.host },
                mac = mac?.takeIf { it.isNotEmpty() } ?: prev.mac,
                deviceId = deviceId ?: prev.deviceId,
                relayAccount = relayAccount ?: prev.relayAccount,
                relayToken = relayToken ?: prev.relayToken,
                relayHost = relayHost ?: prev.relayHost,
                state = DeviceState.AWAKE,
                lastSeen = "now",
            )
        } else Device(
            name = name, kind = kind, host = host,
            mac = mac?.takeIf { it.isNotEmpty() },
            deviceId = deviceId, relayAccount = relayAccount,
            relayToken = relayToken, relayHost = relayHost,
            state = DeviceState.AWAKE, cpu = emptyList(), ram = 0f, battery = null,
            privacyFrost = false, lastSeen = "now",
        )
        // Both updated and new devices go first; the rest keep their order.
        devices = listOf(updated) + merged
        save()
    }

    fun forget(id: String) {
        devices = devices.filterNot { it.id == id }
        save()
    }

    fun rename(id: String, name: String) {
        // Blank names are ignored; the stored name is trimmed.
        val n = name.trim().takeIf { it.isNotEmpty() } ?: return
        devices = devices.map { if (it.id == id) it.copy(name = n) else it }
        save()
    }

    /** Per-device privacy frost — UI-local toggle, not persisted. */
    fun toggleFrost(id: String) {
        // No save() here, and save() never writes privacyFrost, so it resets on load.
        devices = devices.map { if (it.id == id) it.copy(privacyFrost = !it.privacyFrost) else it }
    }

    private fun load(): List<Device> {
        val p = prefs ?: return emptyList()
        val raw = p.getString(KEY, null) ?: return emptyList()
        // Any parse error drops the whole list, not just the bad entry.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o: JSONObject = arr.optJSONObject(i) ?: return@mapNotNull null
                // Kind is stored by label, so an unknown label skips the entry. Changing a label
                // orphans saved devices of that kind.
                val kind = DeviceKind.entries.firstOrNull { it.label == o.optString("kind") }
                    ?: return@mapNotNull null
                // Entries without an id or name are skipped.
                Device(
                    id = o.optString("id").ifEmpty { return@mapNotNull null },
                    name = o.optString("name").ifEmpty { return@mapNotNull null },
                    kind = kind,
                    host = o.optString("host"),
                    mac = o.optString("mac").ifEmpty { null },
                    deviceId = o.optString("deviceId").ifEmpty { null },
                    relayAccount = o.optString("relayAccount").ifEmpty { null },
                    relayToken = o.optString("relayToken").ifEmpty { null },
                    relayHost = o.optString("relayHost").ifEmpty { null },
                    // Restored devices start asleep until they report in.
                    state = DeviceState.ASLEEP,
                    cpu = emptyList(),
                    0f,
                    null,
                    privacyFrost = false,
                    lastSeen = "paired",
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun save() {
        if (isDemo) return // demo devices are never persisted
        val arr = JSONArray()
        for (d in devices) arr.put(JSONObject()
            .put("id", d.id).put("name", d.name).put("kind", d.kind.label)
            .put("host", d.host)
            .also { o ->
                d.mac?.let { o.put("mac", it) }
                // Null fields are left out. load() turns a missing or empty value back into null,
                // so "" does not survive a round trip.
                d.deviceId?.let { o.put("deviceId", it) }
                d.relayAccount?.let { o.put("relayAccount", it) }
                d.relayToken?.let { o.put("relayToken", it) }
                d.relayHost?.let { o.put("relayHost", it) }
            })
        // apply() writes asynchronously; the in-memory list is already updated.
        prefs?.edit()?.putString(KEY, arr.toString())?.apply()
    }
}
