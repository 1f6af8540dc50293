/*
 * Draws a static mock desktop in Compose: a translucent menu strip along the top, a centred window
 * with a title bar and a canvas showing a framed curve, and a row of icon tiles along the bottom.
 * DemoDesktop is the only public entry point; it stacks the three private pieces in one
 * BoxWithConstraints, pins each to an edge or the centre, and sizes the window from the measured
 * constraints. None of the pieces holds state or handles input. The dock takes its tiles from the
 * file-level icon list, in list order.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A simulated desktop: menu bar, CorelDRAW-style app window and dock.

private val dockIcons = listOf(
    Icons.Filled.Explore, Icons.Filled.MailOutline, Icons.Outlined.ChatBubbleOutline, Icons.Filled.Folder,
    Icons.Filled.MusicNote, Icons.Filled.Settings, Icons.Filled.Delete
)

@Composable
fun DemoDesktop(modifier: Modifier = Modifier) {
    // clipToBounds stops any child that is larger than the caller's area from drawing outside it,
    // and the backdrop colour comes from Theme.brandGround.
    BoxWithConstraints(modifier = modifier.fillMaxSize().clipToBounds().background(Theme.brandGround)) {
        MenuBar(Modifier.align(Alignment.TopCenter))
        // The window scales with the desktop, leaving room for the menu bar and the dock.
        AppWindow(Modifier.align(Alignment.Center).size(maxWidth * 0.7f, maxHeight * 0.55f))
        // The dock's width does not depend on the desktop: seven 40 dp tiles, six 12 dp gaps and 8
        // dp padding on each side add up to 368 dp.
        Dock(Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp))
    }
}

@Composable
private fun MenuBar(modifier: Modifier) {
    // The strip is a fixed 26 dp tall with a 28% black wash, and the weighted Spacer further down
    // pushes the Wi-Fi icon and the clock to the right edge.
    Row(
        modifier = modifier.fillMaxWidth().height(26.dp).background(Color.Black.copy(alpha = 0.28f))
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Box(Modifier.size(11.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.92f)))
        Text("CorelDRAW", color = Color.White.copy(alpha = 0.92f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        listOf("File", "Edit", "View", "Object", "Effects").forEach {
            Text(it, color = Color.White.copy(alpha = 0.92f), fontSize = 13.sp)
        }
        Spacer(Modifier.weight(1f))
        Icon(Icons.Filled.Wifi, null, modifier = Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.92f))
        // softWrap false and maxLines 1 keep the clock on one line even when the weighted spacer
        // leaves it little room.
        Text(
            "9:41",
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun AppWindow(modifier: Modifier) {
    // Clipping this Box rounds the outer corners of both the title bar and the canvas, because
    // both are drawn inside it.
    Box(modifier = modifier.clip(RoundedCornerShape(12.dp))) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(30.dp).background(Color(0xFFEDEDED))
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Box(Modifier.size(11.dp).clip(RoundedCornerShape(50)).background(Color(0xFFFF5F57)))
                Box(Modifier.size(11.dp).clip(RoundedCornerShape(50)).background(Color(0xFFFEBC2E)))
                Box(Modifier.size(11.dp).clip(RoundedCornerShape(50)).background(Color(0xFF28C840)))
                Spacer(Modifier.width(6.dp))
                // weight(1f) gives the title whatever width is left after the three dots and the 6
                // dp spacer.
                Text(
                    "Untitled-1 \u2014 CorelDRAW",
                    color = Color.Black.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
            }
            val curve = Color(0xFF4D6BEB)
            // Inside the Column, fillMaxSize gives the canvas only the height left below the 30 dp
            // title bar.
            Canvas(Modifier.fillMaxSize().background(Color.White)) {
                // The frame is inset 16% on each side and spans 68%, because 16 + 68 + 16 = 100;
                // on a 300 px wide canvas it runs from x = 48 to x = 252.
                val pad = Size(size.width * 0.16f, size.height * 0.16f)
                val w = size.width * 0.68f
                val h = size.height * 0.68f
                drawRoundRect(
                    Color.Black.copy(alpha = 0.12f),
                    topLeft = Offset(pad.width, pad.height),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(8f, 8f),
                    style = Stroke(width = 1.5f)
                )
                val path = Path()
                // The curve starts at the frame's bottom-left corner and ends 20% of h down its
                // right edge. The first control point sits 10% of h above the frame top, so the
                // stroke bulges upward before it dips toward the second control point.
                path.moveTo(pad.width, pad.height + h)
                path.cubicTo(
                    pad.width + w * 0.30f, pad.height - h * 0.10f,
                    pad.width + w * 0.55f, pad.height + h,
                    pad.width + w, pad.height + h * 0.20f
                )
                drawPath(path, color = curve, style = Stroke(width = 3f))
                // The dot reuses the end point of cubicTo, so the two must change together.
                drawCircle(color = curve, radius = 6f, center = Offset(pad.width + w, pad.height + h * 0.20f))
            }
        }
    }
}

@Composable
private fun Dock(modifier: Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color.Black.copy(alpha = 0.25f))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tile is a 40 dp rounded square filled with a top-to-bottom gradient from 90% to 60%
        // white, with the icon centred in it.
        dockIcons.forEach { icon ->
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.9f),
                                Color.White.copy(alpha = 0.6f)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description, so it carries no label for accessibility
                // services.
                Icon(icon, null, modifier = Modifier.size(20.dp), tint = Color.Black.copy(alpha = 0.6f))
            }
        }
    }
}
