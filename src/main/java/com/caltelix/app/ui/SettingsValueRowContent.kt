/*
 * Lays out a title and a single-line dimmed value, with the title weighted to take the remaining
 * width so the value sits at the row's end.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SettingsValueRowContent(title: String, value: String) {
    Text(title, color = Theme.sheetText, fontSize = 16.sp, modifier = Modifier.weight(1f))
    Text(value, color = Theme.sheetTextDim, fontSize = 15.sp, maxLines = 1)
}
