/*
 * Draws two floating overlay controls in Compose: a status pill for connection state and a radial
 * wheel of actions. The pill picks what to show from its flags. The wheel takes each action's
 * angle from angleFor and its spring progress from animateFloatAsState, and turns them into an
 * offset, a scale and whether it can be clicked. Both share the same translucent dark fill and
 * Theme.stroke border.
 */
package com.caltelix.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Frosted status pill showing connection state, latency and, when expanded, fps. */
@Composable
fun StatusPill(good: Boolean, reconnecting: Boolean, latencyMs: Int, fps: Int, expanded: Boolean) {
    // Reconnecting is checked first, so a state that is both good and reconnecting shows the warn
    // colour; with neither flag set the dot is dimmed.
    val dot = when {
        reconnecting -> Theme.warn
        good -> Theme.good
        else -> Theme.textDimmer
    }
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color(0xFF14182B).copy(alpha = 0.86f))
            .border(1.dp, Theme.stroke, CircleShape)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
        Text(
            if (reconnecting) "reconnecting" else "encrypted",
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = MonoFamily,
        )
        // Latency appears only when the link is good and not reconnecting, and fps also needs
        // expanded; for example good=true, reconnecting=false, expanded=false gives "encrypted ·
        // 42 ms".
        if (good && !reconnecting) {
            Text("·", color = Theme.textDimmer, fontSize = 12.sp, fontFamily = MonoFamily)
            Text(
                "$latencyMs ms",
                color = Theme.latencyColor(latencyMs),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MonoFamily,
            )
            if (expanded) {
                Text("·", color = Theme.textDimmer, fontSize = 12.sp, fontFamily = MonoFamily)
                Text(
                    "$fps fps",
                    color = Theme.textDim,
                    fontSize = 12.sp,
                    fontFamily = MonoFamily,
                )
            }
        }
        // The arrow turns 180 degrees when expanded, so it points down while the extra details are
        // shown.
        Icon(
            Icons.Filled.KeyboardArrowUp,
            null,
            modifier = Modifier.size(14.dp).rotate(if (expanded) 180f else 0f),
            tint = Theme.textDimmer,
        )
    }
}

/**
 * Radial wheel fanning its actions out around the pill. [open] drives the
 * spring fan-out; actions are only clickable while the wheel is open.
 */
@Composable
fun RadialWheel(actions: List<WheelAction>, radius: Float, open: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        actions.forEachIndexed { i, a ->
            val angle = angleFor(i, actions.size)
            // Each action gets its own spring from 0 (closed) to 1 (open), so every button moves
            // on its own during the fan-out and fold-back. This state is tied to the position in
            // the loop, not to the action itself.
            val t by animateFloatAsState(
                if (open) 1f else 0f,
                animationSpec = Theme.springy(),
                label = "wheel$i",
            )
            // Multiplying by t puts all buttons at the centre when closed. Compose y grows
            // downward, so a negative sine moves a button up: with radius 100 at angle -π/2, dy is
            // -100.
            val dx = cos(angle) * radius * t
            val dy = sin(angle) * radius * t
            val interaction = rememberInteractionSource()
            // The offset and scale are set before clickable, so the hit area moves with the
            // button. The scale goes from 0.4 when closed to 1.0 when open. Clicks are ignored
            // while the wheel is closed or the action is disabled, and indication=null gives no
            // visual feedback on press.
            Box(
                modifier = Modifier
                    .offset { IntOffset(dx.roundToInt(), dy.roundToInt()) }
                    .scale(t * 0.6f + 0.4f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF14182B).copy(alpha = 0.86f))
                    .border(1.dp, Theme.stroke, RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        enabled = a.enabled && open,
                    ) { a.run() }
                    .size(width = 62.dp, height = 56.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Disabled actions take the dim colour for both icon and label, so they look
                // inactive as well as being unclickable.
                val tint = if (a.enabled) a.tint else Theme.textDimmer
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Icon(a.icon, null, modifier = Modifier.size(20.dp), tint = tint)
                    Text(
                        a.label,
                        color = if (a.enabled) a.tint else Theme.textDimmer,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Keeps one MutableInteractionSource per call position across recompositions, instead of making a
 * new one each frame.
 */
@Composable
private fun rememberInteractionSource(): MutableInteractionSource =
    remember { MutableInteractionSource() }

/**
 * Angle in radians for action [i] of [count]: a single action sits straight up,
 * otherwise the actions are spread evenly over the upper arc.
 */
private fun angleFor(i: Int, count: Int): Float {
    // A count of 0 or 1 also avoids a division by zero below.
    if (count <= 1) return -1.5707964f
    // Spreads the actions from about 3.39 to about 6.03 radians, left to right across the upper
    // arc. For count 3, i=1 gives 2.638938 × 0.5 + 3.39292 ≈ 4.712, which is straight up.
    return 2.638938f * (i.toFloat() / (count - 1)) + 3.39292f
}
