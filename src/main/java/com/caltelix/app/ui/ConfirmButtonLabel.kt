/*
 * Draws the confirm label in the danger colour; the RowScope receiver lets it sit inside
 * TextButton's content.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonLabel(
    confirmLabel: String,
) {
    Text(text = confirmLabel, color = Theme.sheetDanger)
}
