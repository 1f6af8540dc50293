/*
 * Builds the rate, share and version rows of a settings column, with dividers between them. The
 * rate and share rows start activities through the given context. Only the rate row's fallback
 * path passes the shared error state on, to openUrl.
 */
package com.caltelix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Rate and share rows followed by the version row. */
@Composable
internal fun ColumnScope.SettingsActionRows(
    version: String,
    context: Context,
    errorText: MutableState<String?>,
) {
    // Both store links are built from context.packageName, so they follow whichever application id
    // is installed.
    ActionRow("Rate NORVALE", Icons.Filled.Star, chevron = true) {
        // Falls back to the web store page when no market app handles the link.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))) }
            .onFailure { openUrl(context, errorText, "https://play.google.com/store/apps/details?id=${context.packageName}") }
    }
    Divider()
    ActionRow("Share NORVALE", Icons.Filled.Share, chevron = true) {
        val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "https://norvale.example") }
        // If the chooser fails to start, the failure is caught and dropped, and unlike the rate
        // row nothing is written to errorText.
        runCatching { context.startActivity(Intent.createChooser(send, null)) }
    }
    Divider()
    ValueRow("Version", version, Icons.Filled.Info)
}
