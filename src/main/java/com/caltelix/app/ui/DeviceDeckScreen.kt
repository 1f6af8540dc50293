/*
 * Draws the deck of remembered machines: a header with pair and settings buttons, a scrolling
 * column of cards, and two confirm dialogs. The screen keeps no device data of its own. Each card
 * action calls back with its Device. Rename and forget first park that Device in local state, so a
 * dialog can ask before the caller is called. Each card flips between a front with state, a CPU
 * sparkline and figures, and a back with wake, rename and forget.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltelix.app.model.Device
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The remembered machines, one card each. The list and every change to it belong to the caller;
 * only the open dialog and each card's side are local.
 */
@Composable
fun DeviceDeckScreen(
    devices: List<Device>,
    onConnect: (Device) -> Unit,
    onPair: () -> Unit,
    onFrost: (Device) -> Unit,
    onRename: (Device, String) -> Unit,
    onForget: (Device) -> Unit,
    onSettings: () -> Unit,
) {
    // A null value means the matching dialog is closed. Each holds the Device as it was when
    // tapped, so its dialog keeps working on that copy even if the list changes.
    var renaming by remember { mutableStateOf<Device?>(null) }
    var forgetting by remember { mutableStateOf<Device?>(null) }

    // The background is applied before the status bar padding, so the deck colour also fills
    // behind the status bar.
    Column(Modifier.fillMaxSize().background(Theme.bgBottom).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes all spare width, which pushes both icons to the end of the row.
            Text(
                "Your machines",
                color = Theme.onBrand,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            DeckIcon(Icons.Filled.Add, "Pair a machine", onPair)
            DeckIcon(Icons.Filled.Settings, "Settings", onSettings)
        }
        // The weight gives the list the height left below the header, and it scrolls within that.
        // The navigation bar padding keeps the last card clear of the system bar.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With an empty list the loop below draws nothing, so the empty state is the only
            // content.
            if (devices.isEmpty()) EmptyDeck(onPair)
            devices.forEach { d ->
                DeckCard(
                    d,
                    onConnect = { onConnect(d) },
                    onFrost = { onFrost(d) },
                    onRename = { renaming = d },
                    onForget = { forgetting = d },
                )
            }
        }
    }

    // The edited name is remembered per device id, so opening the dialog for another machine
    // starts from that machine's name. Save passes the text exactly as typed, empty included, and
    // then closes the dialog.
    renaming?.let { d ->
        var name by remember(d.id) { mutableStateOf(d.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(onClick = { onRename(d, name); renaming = null }) { Text("Save", color = Theme.accent) }
            },
            dismissButton = { ConfirmDismissButton { renaming = null } },
            title = { ConfirmTitle("Rename") },
            text = {
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    textStyle = TextStyle(color = Theme.sheetText, fontSize = 16.sp),
                    cursorBrush = SolidColor(Theme.accent),
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Theme.sheetDivider, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                )
            },
            containerColor = Theme.sheetCard,
        )
    }

    // Nothing is removed until Forget is confirmed. Dismissing the dialog leaves the list as it
    // was.
    forgetting?.let { d ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            confirmButton = { ConfirmButton({ onForget(d); forgetting = null }, "Forget") },
            dismissButton = { ConfirmDismissButton { forgetting = null } },
            title = { ConfirmTitle("Forget ${d.name}?") },
            text = { ConfirmMessage("It leaves this phone's list; you'll need to pair it again to reach it.") },
            containerColor = Theme.sheetCard,
        )
    }
}

/**
 * The label doubles as the content description read by accessibility services.
 */
@Composable
private fun DeckIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label, tint = Theme.textDim) }
}

@Composable
private fun EmptyDeck(onPair: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The pill below calls the same onPair as the header's Add icon.
        TetherMark(Modifier.size(72.dp), Theme.accent)
        Text("No machines yet", color = Theme.onBrand, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("Pair the computer you want to reach from here.", color = Theme.textDim, fontSize = 14.sp)
        // Clipping comes before the background, which gives the pill its shape. Clickable comes
        // before padding, so the whole pill is the tap target.
        Text(
            "Pair a machine",
            color = Theme.onAccent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(CircleShape)
                .background(Theme.accent)
                .clickable(onClick = onPair)
                .padding(horizontal = 20.dp, vertical = 11.dp),
        )
    }
}

/** Front: status and load, a tap connects. Back: wake, rename, forget. */
@Composable
private fun DeckCard(
    d: Device,
    onConnect: () -> Unit,
    onFrost: () -> Unit,
    onRename: () -> Unit,
    onForget: () -> Unit,
) {
    // Cards are laid out by position without a key. Keying this state on the id means that when
    // forgetting a machine moves the cards up a slot, no card inherits the flipped side or wake
    // note of the one removed.
    var back by remember(d.id) { mutableStateOf(false) }
    // The state holder itself is passed to sendWakePacket, not its text. The note appears under
    // Wake only while it is non-empty.
    val note = remember(d.id) { mutableStateOf("") }
    // Wake work runs in this card's scope, which is cancelled when the card leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(18.dp)
    // The clip comes before the background and the ripple, so both follow the rounded shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Theme.card)
            .border(1.dp, Theme.stroke, shape)
            // The back holds its own actions, so only the front connects.
            .clickable(enabled = !back, onClick = onConnect)
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                d.name,
                color = Theme.onBrand,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Frost toggles from either side of the card. The crossed eye means the machine is
            // frosted.
            DeckIcon(
                if (d.privacyFrost) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                "Privacy frost",
                onFrost,
            )
            // This flips the card, and the icon and its label follow the side shown.
            DeckIcon(if (back) Icons.Filled.Close else Icons.Filled.MoreHoriz, if (back) "Close" else "More") {
                back = !back
            }
        }
        Column(Modifier.padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The back is checked first, so a frosted card can still be woken, renamed or
            // forgotten.
            when {
                back -> {
                    // Wake is offered only when a MAC address is known. The demo Mac mini has
                    // none, so its back shows only Rename and Forget.
                    d.mac?.let { mac -> BackAction("Wake") { scope.launch { sendWakePacket(mac, note) } } }
                    if (note.value.isNotEmpty()) Text(note.value, color = Theme.textDim, fontSize = 13.sp)
                    BackAction("Rename", onRename)
                    BackAction("Forget", onForget)
                }
                // Frosted details are left out, not just dimmed, so nothing of them is on screen.
                d.privacyFrost -> Text("Frosted", color = Theme.textDimmer, fontSize = 13.sp)
                else -> CardDetails(d)
            }
        }
    }
}

@Composable
private fun BackAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        color = Theme.accent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
    )
}

/**
 * These items fall into the caller's Column, so they are spaced 8dp apart there.
 */
@Composable
private fun CardDetails(d: Device) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The dot's colour comes from the device state.
        Box(Modifier.size(8.dp).clip(CircleShape).background(d.state.dot))
        Text("${d.kind.label} · ${d.state.label}", color = Theme.textDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(d.lastSeen, color = Theme.textDimmer, fontSize = 13.sp, fontFamily = MonoFamily)
    }
    Sparkline(d.cpu)
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Fractions become rounded percentages, so a ram of 0.61 reads "RAM 61%".
        Stat("RAM ${(d.ram * 100).roundToInt()}%")
        // A null battery leaves the figure out, as for the demo Studio PC.
        d.battery?.let { Stat("Battery ${(it * 100).roundToInt()}%") }
    }
}

@Composable
private fun Stat(text: String) {
    // Monospace digits keep percentages the same width from card to card.
    Text(text, color = Theme.textDim, fontSize = 12.sp, fontFamily = MonoFamily)
}

/** CPU samples (0..1) as a line, oldest on the left; fewer than two samples draw only the track. */
@Composable
private fun Sparkline(cpu: List<Float>) {
    // The card2 background is the track that shows when there is no line.
    Canvas(Modifier.fillMaxWidth().height(32.dp).clip(RoundedCornerShape(6.dp)).background(Theme.card2)) {
        // The divisor never drops below 1, so one or no samples cannot divide by zero. With 24
        // samples on a 230px width, the step is 230/23 = 10px.
        val step = size.width / (cpu.size - 1).coerceAtLeast(1)
        // The value is inverted because y grows downward, so 1 sits at the top and 0.02 sits 98%
        // of the way down.
        fun at(i: Int) = Offset(i * step, size.height * (1f - cpu[i].coerceIn(0f, 1f)))
        for (i in 1 until cpu.size) drawLine(Theme.accent, at(i - 1), at(i), strokeWidth = 2.dp.toPx())
    }
}
