package com.caltelix.app.ui

import androidx.compose.runtime.MutableState
import com.caltelix.app.net.AccountApi

/** Deletes the account, then clears the local session and signs out; on failure shows the error. */
internal suspend fun deleteAccountAndSignOut(
    token: String,
    onSignedOut: () -> Unit,
    working: MutableState<Boolean>,
    errorText: MutableState<String?>,
) {
    // The local session is cleared only after the server delete succeeds. working is reset on both
    // paths.
    runCatching { AccountApi.deleteAccount(token) }
        .onSuccess {
            working.value = false
            SettingsStore.clearSession()
            onSignedOut()
        }
        .onFailure { e ->
            working.value = false
            errorText.value = e.message ?: "Could not delete the account."
        }
}
