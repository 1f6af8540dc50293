/*
 * Draws a rounded strip of host-key controls but keeps no state of its own: the latch and lock
 * bitmasks and the three booleans come in as parameters, and each tap goes back through a callback
 * so the caller decides the new value. ShortcutBar lays out an optional F-key row above one main
 * row, and the private composables below draw each kind of button. Single keys send a HID usage
 * through onKey and then call clearLatched, so a latched modifier covers only the next key. ModKey
 * flips its bit in either mask with xor, so the same gesture both sets and unsets.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.caltelix.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The host-shortcut strip: modifier keys (tap to latch for one key, long-press
 * to lock), one-shot keys (esc/Tab/arrows), shortcut macros, an F-key row
 * toggle, a drag-lock toggle and the keyboard toggle.
 */
@Composable
fun ShortcutBar(
    latched: Int,
    locked: Int,
    showFRow: Boolean,
    dragLock: Boolean,
    keyboard: Boolean,
    isWindows: Boolean,
    onLatched: (Int) -> Unit,
    onLocked: (Int) -> Unit,
    onShowFRow: (Boolean) -> Unit,
    onDragLock: (Boolean) -> Unit,
    onKeyboard: (Boolean) -> Unit,
    onKey: (Int) -> Unit,
    onMacro: (Macro) -> Unit,
) {
    // Each row scrolls sideways with its own scroll state, so a narrow screen hides nothing. The
    // column only adds the shared frame and the 6dp gap between rows.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Theme.chrome)
            .border(1.dp, Theme.stroke, RoundedCornerShape(18.dp))
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The F row shows only while showFRow is true. The Fn toggle flips it, and the row is
        // added above the main row instead of replacing it.
        if (showFRow) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // n + 57 maps the label number to its usage: F1 gives 58 and F12 gives 69.
                for (n in 1..12) {
                    // HID usage of F1 is 58, F2 is 59, ...
                    KeyCap("F$n", width = 40.dp) { onKey(n + 57); clearLatched(latched, onLatched) }
                }
            }
        }
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each modifier has its own bit from Mods, so latched and locked can hold several
            // modifiers at once. Each ModKey only reads and flips its own bit.
            ModKey("⌘", Mods.CMD, latched, locked, onLatched, onLocked)
            ModKey("⌃", Mods.CTRL, latched, locked, onLatched, onLocked)
            ModKey("⌥", Mods.ALT, latched, locked, onLatched, onLocked)
            ModKey("⇧", Mods.SHIFT, latched, locked, onLatched, onLocked)

            Sep()

            // Macro taps go straight to onMacro and leave the latch as it is, unlike the single
            // keys below.
            MacroKey("C-A-D") { onMacro(Macro.CTRL_ALT_DEL) }
            MacroKey("Alt-Tab") { onMacro(Macro.ALT_TAB) }
            // Only the label depends on isWindows. The same Macro value is sent either way.
            MacroKey(if (isWindows) "Start" else "Apps") { onMacro(Macro.START) }
            MacroKey(if (isWindows) "Search" else "⌘Space") { onMacro(Macro.SEARCH) }

            // HID usages: esc 41, tab 43, right 79, left 80, down 81, up 82.
            KeyCap("esc") { onKey(41); clearLatched(latched, onLatched) }
            KeyCap("⇥") { onKey(43); clearLatched(latched, onLatched) }
            // The arrows are laid out left, down, up, right, so their usages run 80, 81, 82, 79
            // and are not in numeric order.
            KeyCap("←") { onKey(80); clearLatched(latched, onLatched) }
            KeyCap("↓") { onKey(81); clearLatched(latched, onLatched) }
            KeyCap("↑") { onKey(82); clearLatched(latched, onLatched) }
            KeyCap("→") { onKey(79); clearLatched(latched, onLatched) }

            Sep()

            // Toggles pass the negated current value. The caller must pass the new value back in
            // for the button to change colour.
            Toggle("Fn", showFRow) { onShowFRow(!showFRow) }
            // When on, drag shows Theme.warn instead of the default accent.
            Toggle("drag", dragLock, accent = Theme.warn) { onDragLock(!dragLock) }
            // The keyboard button is built here instead of with Toggle because it shows an icon.
            // It shows KeyboardHide while the keyboard is up and Keyboard while it is hidden.
            Box(
                modifier = Modifier
                    .size(44.dp, 40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (keyboard) Theme.accent else Theme.card2)
                    .combinedClickable { onKeyboard(!keyboard) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (keyboard) Icons.Filled.KeyboardHide else Icons.Filled.Keyboard,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (keyboard) Theme.onAccent else Color.White,
                )
            }
        }
    }
}

/** A latched modifier applies to only one key, so it is cleared after a key press. */
private fun clearLatched(latched: Int, onLatched: (Int) -> Unit) {
    // The check skips the callback when nothing is latched, so a key press with no latch causes no
    // state update.
    if (latched != 0) onLatched(0)
}

@Composable
private fun ModKey(
    label: String,
    mask: Int,
    latched: Int,
    locked: Int,
    onLatched: (Int) -> Unit,
    onLocked: (Int) -> Unit,
) {
    // Kotlin's infix and binds tighter than !=, so this reads as (latched and mask) != 0.
    val isLatched = latched and mask != 0
    val isLocked = locked and mask != 0
    // A latched key and a locked key look the same, apart from the lock badge drawn when isLocked.
    val active = isLatched || isLocked
    // A tap flips only this bit: if the bit is clear a tap sets it, and a second tap before any
    // key clears it again. A long-press flips the lock bit and then masks the latch bit off with
    // mask.inv(). So a key that was latched and is then locked ends up only locked, and no latch
    // is left behind. Both callbacks use the values from this composition.
    Box(
        modifier = Modifier
            .size(42.dp, 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) Theme.accent else Theme.card2)
            .combinedClickable(
                // Tap latches for the next key; long-press toggles the lock.
                onClick = { onLatched(latched xor mask) },
                onLongClick = {
                    onLocked(locked xor mask)
                    // Toggling the lock clears the one-shot latch on the same key.
                    onLatched(latched and mask.inv())
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (active) Theme.onAccent else Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        // The 9dp badge sits in the top-end corner, over the label.
        if (isLocked) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(9.dp),
                tint = Theme.onAccent,
            )
        }
    }
}

@Composable
private fun KeyCap(label: String, width: Dp = 42.dp, onClick: () -> Unit) {
    // Width defaults to 42dp, and the F row passes 40dp. These keys have only a click handler, so
    // a long-press does nothing special.
    Box(
        modifier = Modifier
            .size(width, 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Theme.card2)
            .combinedClickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun MacroKey(label: String, onClick: () -> Unit) {
    // Macro keys are wider, at 50dp, and use accent text on the dimmed accent so they stand out
    // from plain keys.
    Box(
        modifier = Modifier
            .size(50.dp, 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Theme.accentDim)
            .combinedClickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Theme.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, accent: Color = Theme.accent, onClick: () -> Unit) {
    // Colour alone shows the state: the given accent when on, card2 when off.
    Box(
        modifier = Modifier
            .size(46.dp, 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (on) accent else Theme.card2)
            .combinedClickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (on) Theme.onAccent else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun Sep() {
    // A 1dp by 24dp line in the stroke colour. It separates the modifiers from the macros and
    // single keys, and those from the toggles.
    Box(modifier = Modifier.width(1.dp).height(24.dp).background(Theme.stroke))
}
