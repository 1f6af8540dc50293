/*
 * Lays out the inside of a settings toggle row. The title takes all free width, which pushes the
 * switch to the end. The switch reports each change through onChange and shows whatever the caller
 * passes as on.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SettingsToggleRowContent(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Text(title, color = Theme.sheetText, fontSize = 16.sp, modifier = Modifier.weight(1f))
    // The thumb stays white in both states, while the track and border change between the accent
    // and divider colours.
    Switch(checked = on, onCheckedChange = onChange, colors = SwitchDefaults.colors(
        checkedThumbColor = Color.White, checkedTrackColor = Theme.accent, checkedBorderColor = Theme.accent,
        uncheckedThumbColor = Color.White, uncheckedTrackColor = Theme.sheetDivider, uncheckedBorderColor = Theme.sheetDivider))
}
