/*
 * Settings row for leaving the demo, drawn in the accent colour with a star icon, no trailing
 * value and no spinner.
 */
package com.caltelix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable

@Composable
internal fun LeaveDemoRow(
    onLeaveDemo: () -> Unit,
) {
    ActionRow(
        title = "Leave the demo",
        icon = Icons.Filled.Star,
        danger = false,
        accent = true,
        busy = false,
        trailing = null,
        onClick = onLeaveDemo
    )
}
