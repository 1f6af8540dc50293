/*
 * Lists the account section of settings: read-only rows for the signed-in account and the plan,
 * then Log Out and Delete Account actions. The actions never act directly. They set caller-owned
 * MutableState, either noticeText or a confirm flag, for the caller to react to. working marks the
 * delete row busy and blocks repeated taps.
 */
package com.caltelix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SettingsAccountRows(
    noticeText: MutableState<String?>,
    confirmLogout: MutableState<Boolean>,
    working: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    // When no account is stored, the fallback text is shown instead.
    ValueRow(
        label = "Signed in as",
        value = SettingsStore.account ?: "Not signed in",
        icon = Icons.Filled.AccountCircle
    )
    Divider()
    ValueRow(label = "Plan", value = "Beta · free", icon = Icons.Filled.AutoAwesome)
    Divider()
    ActionRow(
        title = "Log Out",
        icon = Icons.Filled.Logout,
        danger = false,
        accent = false,
        busy = false,
        trailing = null,
        onClick = {
            if (SettingsStore.account == null) {
                // With no account there is nothing to log out of, so a notice is set instead of
                // opening the confirmation.
                noticeText.value = "You're not signed in on this phone."
            } else {
                confirmLogout.value = true
            }
        }
    )
    Divider()
    ActionRow(
        title = "Delete Account",
        icon = Icons.Filled.Delete,
        danger = true,
        accent = false,
        busy = working.value,
        trailing = null,
        onClick = {
            // Ignore taps while a deletion is already in progress.
            if (working.value) return@ActionRow
            if (SettingsStore.account == null) {
                noticeText.value = "You're not signed in on this phone."
            } else {
                confirmDelete.value = true
            }
        }
    )
}
