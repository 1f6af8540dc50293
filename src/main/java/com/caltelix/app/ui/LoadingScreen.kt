package com.caltelix.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full-screen loading screen: the wordmark revealed by the progress ([progress] 0..1, animated
 *  so it glides rather than jumps), plus a status [message] and an optional [secondary] line.
 *  Follows [Theme] for the page colours. The wordmark is drawn with [TetherWordmark] and progress
 *  with a [fillMaxWidth] clip. With an [onCancel], a "Cancel" action is offered. */
@Composable
fun LoadingScreen(
    progress: Float,
    message: String,
    secondary: String? = null,
    onCancel: (() -> Unit)? = null,
) {
    // Clamped so the reveal never goes past the wordmark or below zero, whatever progress the
    // caller passes.
    val anim by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        label = "loadProgress",
    )
    // Shared by the ghost and the revealed copy so their outlines line up exactly.
    val wordmarkW = 236.dp
    Box(
        modifier = Modifier.fillMaxSize()
            .background(if (Theme.dark) Color(0xFF0D0C0F) else Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
               verticalArrangement = Arrangement.spacedBy(22.dp)) {
            // One same-size logo: ghosted underneath, revealed by clipping to `anim`.
            Box(Modifier.width(wordmarkW), contentAlignment = Alignment.TopStart) {
                // The faint copy shows the whole shape before any progress has been made.
                TetherWordmark(Modifier.fillMaxWidth().alpha(0.12f),
                               dark = !Theme.dark)
                // Visible width is anim times the wordmark width, e.g. 0.5 shows 118dp.
                Box(Modifier.fillMaxWidth(anim).clipToBounds(),
                    contentAlignment = Alignment.TopStart) {
                    // Fixed width so the logo is cropped by the clip rather than shrunk to fit it.
                    TetherWordmark(Modifier.width(wordmarkW), dark = !Theme.dark)
                }
            }
            Text(message, color = if (Theme.dark) Color(0xFF9E9EA6) else Color(0xFF6B6B70),
                 fontSize = 14.sp, textAlign = TextAlign.Center)
            if (secondary != null) {
                Text(secondary, color = Color(0xFFC7382F), fontSize = 13.sp,
                     textAlign = TextAlign.Center,
                     modifier = Modifier.padding(horizontal = 32.dp))
            }
            // Cancel appears only when a callback is given.
            if (onCancel != null) {
                Text("Cancel", color = Theme.accent, fontSize = 14.sp,
                     fontWeight = FontWeight.SemiBold,
                     modifier = Modifier.clickable(onClick = onCancel).padding(10.dp))
            }
        }
    }
}
