package com.caltelix.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Persisted settings + session + the appearance state backing the Theme palette. */
object SettingsStore {
    private const val KEY_ACCOUNT = "account.name"          // bare account handle
    private const val KEY_TOKEN = "account.token"
    // The relay this account registered on. Legacy sessions have none, in which case the
    // default relay host is used (see [relayHost]).
    private const val KEY_RELAY_HOST = "account.relayHost"
    private const val KEY_RELAY_PORT = "account.relayPort"
    private const val KEY_APPEARANCE = "appearance.mode"
    private const val KEY_KEEP_AWAKE = "pref.keepAwake"
    private const val KEY_HAPTICS = "pref.haptics"

    /**
     * Null until init runs, so setters called earlier change only the in-memory state, nothing is
     * persisted, and the token reads as null.
     */
    private var prefs: SharedPreferences? = null
    private var systemDark = false

    // Observable UI/pref state
    var appearance by mutableStateOf(Appearance.SYSTEM); private set
    var account by mutableStateOf<String?>(null); private set
    var keepAwake by mutableStateOf(true); private set
    var haptics by mutableStateOf(true); private set

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        prefs = app.getSharedPreferences("caltelix", Context.MODE_PRIVATE)
        // Sampled once here, so SYSTEM resolves to the night mode at init time until init runs
        // again.
        systemDark = (ctx.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // An unknown stored name makes valueOf throw, which falls back to SYSTEM.
        appearance = runCatching {
            Appearance.valueOf(prefs!!.getString(KEY_APPEARANCE, null) ?: "SYSTEM")
        }.getOrDefault(Appearance.SYSTEM)
        // The stored handle is normalized (trimmed, lowercased); a changed form is written back.
        account = prefs!!.getString(KEY_ACCOUNT, null)?.trim()?.lowercase()?.ifEmpty { null }.also { acct -> if (acct != null && acct != prefs!!.getString(KEY_ACCOUNT, null)) prefs!!.edit().putString(KEY_ACCOUNT, acct).apply() }
        keepAwake = prefs!!.getBoolean(KEY_KEEP_AWAKE, true)
        haptics = prefs!!.getBoolean(KEY_HAPTICS, true)
        applyAppearance()
    }

    /**
     * State is set before persisting, so the UI follows the change even when prefs is still null.
     */
    fun updateKeepAwake(v: Boolean) { keepAwake = v; prefs?.edit()?.putBoolean(KEY_KEEP_AWAKE, v)?.apply() }
    fun updateHaptics(v: Boolean) { haptics = v; prefs?.edit()?.putBoolean(KEY_HAPTICS, v)?.apply() }

    fun selectAppearance(a: Appearance) {
        appearance = a
        prefs?.edit()?.putString(KEY_APPEARANCE, a.name)?.apply()
        applyAppearance()
    }

    private fun applyAppearance() {
        val dark = when (appearance) {
            Appearance.SYSTEM -> systemDark
            Appearance.LIGHT -> false
            Appearance.DARK -> true
        }
        Theme.dark = dark
    }

    fun getToken() = prefs?.getString(KEY_TOKEN, null)

    val relayAccount: String? get() = account
    val relayToken: String? get() = getToken()
    /** The relay this account signed into. Unknown for legacy sessions → the default relay. */
    val relayHost: String get() = prefs?.getString(KEY_RELAY_HOST, null)?.ifEmpty { null } ?: "relay.example"
    /**
     * getInt returns 0 when the key is absent, and any value of 0 or below also falls back to
     * 8443.
     */
    val relayPort: Int get() = prefs?.getInt(KEY_RELAY_PORT, 0)?.takeIf { it > 0 } ?: 8443

    /** Stores the session together with the relay [relayHost]/[relayPort] the account lives on. */
    fun saveSession(account: String, token: String, relayHost: String = "relay.example", relayPort: Int = 8443) {
        // One edit, so all four keys are applied together; apply writes to disk asynchronously.
        prefs?.edit()?.putString(KEY_ACCOUNT, account)?.putString(KEY_TOKEN, token)
            ?.putString(KEY_RELAY_HOST, relayHost)?.putInt(KEY_RELAY_PORT, relayPort)?.apply()
        // Kept exactly as passed; the trim and lowercase happen on the next init.
        this.account = account
    }

    fun clearSession() {
        // Appearance, keep-awake and haptics survive sign-out.
        prefs?.edit()?.remove(KEY_ACCOUNT)?.remove(KEY_TOKEN)
            ?.remove(KEY_RELAY_HOST)?.remove(KEY_RELAY_PORT)?.apply()
        account = null
    }
}
