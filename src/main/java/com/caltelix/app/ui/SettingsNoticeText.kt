/*
 * Shows a settings notice message in the dimmed sheet text colour.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SettingsNoticeText(message: String) {
    Text(message, color = Theme.sheetTextDim)
}
