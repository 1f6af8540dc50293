/*
 * Shows a live remote session: a top bar with the machine name and one chip per cursor mode, the
 * remote picture scaled to fit, the status pill with its action wheel, and the key bars over an
 * on-screen keyboard. The picture, the touch surface and the overlay canvas share one rectangle,
 * so touch and drawing line up with the video. Commands go straight to RvdClient, and cursor,
 * loupe, ripple, mode and drag-lock state come from InteractionModel. The pill, modifier, F-row
 * and keyboard flags are held here in remembered state and handed to the bars, which report
 * changes back through callbacks. Side effects are tied to composition: the keep-awake flag, the
 * drag-lock release and each ripple's timed clear.
 */
package com.caltelix.app.ui

import android.app.Activity
import android.view.SurfaceView
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.caltelix.app.model.CursorMode
import com.caltelix.app.model.InteractionModel
import com.caltelix.app.net.Phase
import com.caltelix.app.net.RvdClient
import kotlin.math.min
import kotlin.math.roundToInt

/** The remote session: the picture with touch control, the status pill and its wheel, and the key bars. */
@Composable
fun SessionScreen(
    client: RvdClient,
    model: InteractionModel,
    activeName: String,
    demoMode: Boolean,
    onStopSession: () -> Unit,
    onRested: (String) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // This is null when the context is not an Activity, and the safe calls below then leave the
    // window untouched.
    val window = (LocalContext.current as? Activity)?.window
    var pillOpen by remember { mutableStateOf(false) }
    // Both are Ints that onKey joins with a bitwise or, so each works as a bit mask handed to
    // sendKey as its second argument.
    var latched by remember { mutableIntStateOf(0) }
    var locked by remember { mutableIntStateOf(0) }
    var showFRow by remember { mutableStateOf(false) }
    var keyboard by remember { mutableStateOf(false) }

    // Keyed on the setting so turning it off mid-session clears the flag at once.
    val keepAwake = SettingsStore.keepAwake
    // A change to either key disposes the previous run's disposable before this block runs again.
    // The flag is added only when keepAwake is on, but a disposable is returned in both cases.
    DisposableEffect(window, keepAwake) {
        if (keepAwake) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        WindowFlagDisposable(window)
    }
    // A drag lock left on would keep button 1 held on the host after the screen goes.
    DisposableEffect(model, client) { DragLockDisposable(model, client) }
    // Keyed on the ripple id, so a new ripple cancels the previous clear and starts its own. When
    // ripple becomes null, the effect leaves composition and is cancelled.
    model.ripple?.let { r -> LaunchedEffect(r.id) { clearRippleAfterHaptic(haptic, model, r) } }

    // Rebuilt on every composition. The map wraps each action so the pill closes before the
    // action's own run, and a new run reads the original action a through its closure.
    val wheel = listOf(
        WheelAction("Ctrl-Alt-Del", Icons.Filled.Security) { client.sendCtrlAltDel() },
        // The lock chord is Apple-only; sendLock does nothing on Windows.
        WheelAction("Lock", Icons.Filled.Lock, enabled = !client.targetIsWindows) { client.sendLock() },
        WheelAction("Rest", Icons.Filled.Bedtime) {
            // The rest request goes out first, then the caller gets the message built from the
            // active name.
            client.sendRest(true)
            onRested("$activeName is resting now.")
        },
        WheelAction("Stop", Icons.Filled.Close, tint = Theme.bad) { onStopSession() },
    ).map { a -> a.copy(run = { pillOpen = false; a.run() }) }

    // The insets are padded in turn so that bars, picture and keyboard stay clear of the status
    // bar, the navigation bar and an open IME.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(Theme.chrome).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The name gives way on a narrow phone, not the mode chips.
            Text(
                activeName,
                color = Theme.onBrand,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Chips follow the declaration order of CursorMode. The one equal to model.mode is
            // drawn in the accent colours, and a tap writes that mode into the model.
            CursorMode.entries.forEach { m ->
                val on = model.mode == m
                Text(
                    m.label,
                    color = if (on) Theme.onAccent else Theme.textDim,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (on) Theme.accent else Theme.card2)
                        .clickable { model.mode = m }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
        // The current mode's blurb, in a thin strip that matches the bar's background.
        Text(
            model.mode.blurb,
            color = Theme.textDimmer,
            fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth().background(Theme.chrome).padding(horizontal = 14.dp, vertical = 3.dp),
        )

        // weight(1f) gives the picture area all the height the bars and keyboard leave over.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The picture keeps the remote's aspect, centred in whatever room is left.
            val areaW = constraints.maxWidth.toFloat()
            val areaH = constraints.maxHeight.toFloat()
            val aspect = client.remoteW.toFloat() / client.remoteH
            // The width is the smaller of the area width and the width the height allows. For
            // example, with an area of 1080×1500 px and a 1920×1080 remote, aspect is about 1.778
            // and w = min(1080, 2667) = 1080, so h = 607.5 and the top is (1500 − 607.5)/2 =
            // 446.25.
            val w = min(areaW, areaH * aspect)
            val h = w / aspect
            val videoRect = Rect(Offset((areaW - w) / 2f, (areaH - h) / 2f), Size(w, h))
            val density = LocalDensity.current
            // One modifier places the video and the touch surface, so both cover exactly
            // videoRect: the offset is in rounded pixels and the size is converted to dp.
            val place = Modifier
                .offset { IntOffset(videoRect.left.roundToInt(), videoRect.top.roundToInt()) }
                .size(with(density) { w.toDp() }, with(density) { h.toDp() })

            // Demo mode draws DemoDesktop in place of video. Otherwise the factory runs once and
            // registers the client's callback on the new SurfaceView's holder.
            if (demoMode) DemoDesktop(place)
            else AndroidView(
                modifier = place,
                factory = { ctx -> SurfaceView(ctx).apply { holder.addCallback(SessionScreenRemoteSurfaceCallback(client)) } },
            )
            // Laid exactly over the picture, so touch positions are picture-relative as TouchSurface expects.
            TouchSurface(model, client, videoRect, place.testTag("remote"))

            // Cursor marker, loupe and ripple, in the same coordinates as videoRect.
            Canvas(Modifier.fillMaxSize()) {
                // A filled dot with an accent ring, drawn at the model's cursor position.
                if (model.showCursorMarker) {
                    drawCircle(Theme.onBrand, 6.dp.toPx(), model.cursorScreen)
                    drawCircle(Theme.accent, 6.dp.toPx(), model.cursorScreen, style = Stroke(2.dp.toPx()))
                }
                // The loupe draws a ring around the finger contact, a line from the contact to the
                // cursor and a dot at the cursor, all in the armed colour.
                model.loupe?.let { l ->
                    drawCircle(l.armed, 36.dp.toPx(), l.contact, style = Stroke(2.dp.toPx()))
                    drawLine(l.armed, l.contact, l.cursor, 1.dp.toPx())
                    drawCircle(l.armed, 4.dp.toPx(), l.cursor)
                }
                // A translucent fill at 35% alpha under a ring in the full colour.
                model.ripple?.let { r ->
                    drawCircle(r.color.copy(alpha = 0.35f), 22.dp.toPx(), r.center)
                    drawCircle(r.color, 22.dp.toPx(), r.center, style = Stroke(2.dp.toPx()))
                }
            }

            // The pill sits over the wheel, so the closed wheel hides behind it.
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp), contentAlignment = Alignment.Center) {
                // The wheel radius is 104 dp in pixels. pillOpen alone decides whether the wheel
                // is spread out.
                RadialWheel(wheel, with(density) { 104.dp.toPx() }, pillOpen)
                // Clipping before clickable keeps the tap target and its indication circular.
                Box(Modifier.clip(CircleShape).clickable { pillOpen = !pillOpen }) {
                    // The pill shows good only in the CONNECTED phase, and reconnecting, latency
                    // and fps are passed as the client reports them.
                    StatusPill(
                        good = client.phase == Phase.CONNECTED,
                        reconnecting = client.reconnecting,
                        latencyMs = client.latencyMs,
                        fps = client.fps,
                        expanded = pillOpen,
                    )
                }
            }
        }

        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Any use of the express bar closes an open pill.
            ExpressBar(client, onInteract = { pillOpen = false })
            // The bar holds no state of its own here. Each toggle comes back through its callback,
            // and drag lock presses or releases button 1 on the host along with the model flag.
            ShortcutBar(
                latched = latched,
                locked = locked,
                showFRow = showFRow,
                dragLock = model.dragLock,
                keyboard = keyboard,
                isWindows = client.targetIsWindows,
                onLatched = { latched = it },
                onLocked = { locked = it },
                onShowFRow = { showFRow = it },
                onDragLock = { on ->
                    model.dragLock = on
                    if (on) client.mouseDown(1) else client.mouseUp(1)
                },
                onKeyboard = { keyboard = it },
                onKey = { hid -> client.sendKey(hid, latched or locked) },
                onMacro = { m ->
                    when (m) {
                        // Each macro maps to exactly one client call.
                        Macro.CTRL_ALT_DEL -> client.sendCtrlAltDel()
                        Macro.ALT_TAB -> client.sendAltTab()
                        Macro.START -> client.sendMeta()
                        Macro.SEARCH -> client.sendCmdSpace()
                    }
                },
            )
        }
        // Shown while the keyboard flag is on. Text goes through typeText and Return through
        // sendEnter, while Backspace is sent as a key without the latched or locked masks.
        RemoteKeyboard(
            active = keyboard,
            onText = { client.typeText(it) },
            // HID 0x2A is Backspace.
            onBackspace = { client.sendKey(0x2A) },
            onReturn = { client.sendEnter() },
        )
    }
}
