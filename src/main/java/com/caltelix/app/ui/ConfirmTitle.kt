/*
 * Shows a confirmation title in the regular sheet colour.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ConfirmTitle(
    title: String,
) {
    Text(text = title, color = Theme.sheetText)
}
