/*
 * Lists four link rows, separated by dividers: help, support email, and the privacy and terms
 * pages. Each tap hands its address to openUrl, together with the shared error state, so any
 * failure to open a link surfaces through that state.
 */
package com.caltelix.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Rows that open the help, support and legal links. */
@Composable
internal fun SettingsLinksRows(context: Context, errorText: MutableState<String?>) {
    LinkRow("How it works", Icons.Filled.HelpOutline) { openUrl(context, errorText, "https://norvale.example") }
    Divider()
    // The mailto address goes through the same openUrl path as the web links.
    LinkRow("Contact support", Icons.Filled.Email) { openUrl(context, errorText, "mailto:hello@norvale.example") }
    Divider()
    LinkRow("Privacy Policy", Icons.Filled.PanTool) { openUrl(context, errorText, "https://norvale.example/legal/privacy/") }
    Divider()
    LinkRow("Terms of Service", Icons.Filled.Description) { openUrl(context, errorText, "https://norvale.example/legal/terms/") }
}
