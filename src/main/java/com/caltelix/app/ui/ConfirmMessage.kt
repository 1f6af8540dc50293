/*
 * Shows a confirmation message's body in the dimmed sheet colour.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ConfirmMessage(
    message: String,
) {
    Text(text = message, color = Theme.sheetTextDim)
}
