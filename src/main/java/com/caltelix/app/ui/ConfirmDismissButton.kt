/*
 * Text button with a fixed "Cancel" label that only runs onDismiss.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ConfirmDismissButton(
    onDismiss: () -> Unit,
) {
    TextButton(onClick = onDismiss) {
        Text(text = "Cancel")
    }
}
