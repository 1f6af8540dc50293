/*
 * Text button that runs onConfirm when tapped, labelled by ConfirmButtonLabel.
 */
package com.caltelix.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ConfirmButton(
    onConfirm: () -> Unit,
    confirmLabel: String,
) {
    TextButton(onClick = onConfirm) {
        ConfirmButtonLabel(confirmLabel)
    }
}
