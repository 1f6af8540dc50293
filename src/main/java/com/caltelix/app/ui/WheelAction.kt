package com.caltelix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One action on the macro wheel. */
data class WheelAction(
    val label: String,
    val icon: ImageVector,
    val tint: Color = Color.White,
    val enabled: Boolean = true,
    val run: () -> Unit,
)
