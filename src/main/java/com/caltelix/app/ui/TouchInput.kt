package com.caltelix.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import com.caltelix.app.model.CursorMode
import com.caltelix.app.model.InteractionModel
import com.caltelix.app.net.RvdClient
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Captures touches over the video and translates them into pointer actions on [session].
 *
 *  • Trackpad (RELATIVE/HYBRID): a drag moves the remote pointer by the finger's delta.
 *    Tap = left click (+ assist dot in Hybrid), two-finger = right, two-finger
 *    drag = scroll, three-finger = middle, double tap = double click.
 *  • Direct: taps land at your finger; move/scroll/gestures are the same.
 * Holding one finger still past the long-press timeout shows a magnified loupe that
 * follows the drag; lifting the finger then left-clicks.
 * [videoRect] is the video's on-screen rect; the cursor is clamped to its size.
 */
@Composable
fun TouchSurface(
    model: InteractionModel,
    session: RvdClient,
    videoRect: Rect,
    modifier: Modifier = Modifier,
) {
    val vc = LocalViewConfiguration.current
    val tapSlop = vc.touchSlop
    val longPressMs = vc.longPressTimeoutMillis
    val doubleTapMs = vc.doubleTapTimeoutMillis

    Box(
        modifier
            .fillMaxSize()
            .pointerInput(model.mode, videoRect) {
                // Changing model.mode or videoRect restarts this block, so cur, cursorInit and
                // lastTapTime return to their initial values, and a double tap cannot span a mode
                // change.
                val size = videoRect.size
                val origin = videoRect.topLeft
                // Finger cursor position in surface coords (starts centered).
                var cur = Offset(size.width / 2f, size.height / 2f)
                var cursorInit = false
                var lastTapTime = 0L
                fun screenPos() = Offset(origin.x + cur.x, origin.y + cur.y)
                fun clamp(p: Offset) = Offset(
                    p.x.coerceIn(0f, size.width.toFloat()),
                    p.y.coerceIn(0f, size.height.toFloat()),
                )

                fun setCursor(p: Offset, showArrow: Boolean) {
                    cur = clamp(p)
                    model.cursorScreen = screenPos()
                    if (showArrow) model.showCursorMarker = true  // highlights presence/position
                    // Skips the remote move when the surface is 1 px or smaller, so the divisions
                    // below never use a zero size. For a 1000-px-wide surface and remoteW 1920,
                    // cur.x 500 maps to 960.
                    if (size.width > 1f && size.height > 1f) {
                        session.moveAbsolute(
                            cur.x / size.width * session.remoteW,
                            cur.y / size.height * session.remoteH,
                        )
                    }
                }
                fun ensureCursor() {
                    if (!cursorInit) {
                        cur = Offset(size.width / 2f, size.height / 2f); cursorInit = true
                        model.cursorScreen = screenPos()
                    }
                }

                // Pointer acceleration (trackpad): 1.0× slow → up to ~2.6× fast, so it
                // traverses the screen quickly but stays controllable. (The window is
                // the surface; cur is two-way-clamped to it so motion can't stick.)
                fun gain(speed: Float): Float = if (model.mode == CursorMode.RELATIVE) {
                    // Trackpad speed is a flat multiplier taken from the client's sensitivity.
                    session.trackpadSensitivity
                } else if (speed < 8f) 1f else min(2.6f, 1f + (speed - 8f) / 20f)

                fun updateLoupe(p: Offset) {
                    val focus = Offset(origin.x + p.x, origin.y + p.y)
                    model.loupe = InteractionModel.Loupe(
                        contact = focus,
                        cursor = screenPos(),
                        armed = Theme.accent,
                    )
                }

                awaitEachGesture {
                    // requireUnconsumed = false starts a gesture even if another handler already
                    // consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    ensureCursor()
                    val downPos = down.position
                    var lastPos = downPos
                    var maxPointers = 1
                    var dragged = false
                    var twoContact = Offset.Zero   // previous two-finger centroid
                    var contactCount = 0           // fingers behind twoContact
                    var twoTravel = 0f             // how far the centroid has moved in all
                    var scrolled = false
                    var loupe = false
                    // Set when every finger lifted within the first phase: the gesture is over.
                    var lifted = false

                    // Direct: taps can set the pointer at the finger. (Relative moves it
                    // by delta on first move instead.)
                    if (model.mode == CursorMode.DIRECT) setCursor(downPos, false)

                    try {
                        // This phase ends early on lift, a second finger, or movement past
                        // tapSlop. Only one finger held still for the full timeout throws the
                        // exception that opens the loupe.
                        withTimeout(longPressMs) {
                            while (true) {
                                val evt = awaitPointerEvent()
                                val pressed = evt.changes.filter { it.pressed }
                                maxPointers = max(maxPointers, pressed.size)
                                if (pressed.isEmpty()) { lifted = true; return@withTimeout }
                                // With a second finger down, the main loop takes over for
                                // scrolling. maxPointers is already 2, so the loupe cannot open.
                                if (pressed.size >= 2) return@withTimeout
                                val p = pressed[0].position
                                if (hypot((p - downPos).x, (p - downPos).y) > tapSlop) {
                                    dragged = true; lastPos = p; return@withTimeout
                                }
                            }
                        }
                    } catch (_: PointerEventTimeoutCancellationException) {
                        // One finger held still past the long-press timeout: show the
                        // magnified loupe at the finger.
                        if (maxPointers == 1) {
                            if (model.mode == CursorMode.DIRECT) setCursor(downPos, false)
                            updateLoupe(downPos)
                            loupe = true
                        }
                    }

                    while (!lifted) {
                        val evt = awaitPointerEvent()
                        val pressed = evt.changes.filter { it.pressed }
                        maxPointers = max(maxPointers, pressed.size)
                        if (pressed.isEmpty()) break

                        if (pressed.size >= 2) {
                            // Two-finger drag = scroll.
                            val c = centroid(pressed.map { it.position })
                            // The first event with this many fingers only records the centroid.
                            // Without this, the first delta would be measured from Offset.Zero (or
                            // from another finger count's centroid) and the view would jump.
                            if (pressed.size == contactCount) {
                                val dx = c.x - twoContact.x; val dy = c.y - twoContact.y
                                // A centroid move from (100, 200) to (130, 200) scrolls by (10,
                                // 0). As with one finger, nothing moves within tapSlop, so a tap
                                // whose fingers barely move stays a right or middle click.
                                twoTravel += hypot(dx, dy)
                                if (twoTravel > tapSlop) { session.scroll(dx / 3f, dy / 3f); scrolled = true }
                            }
                            pressed.forEach { it.consume() }
                            twoContact = c
                            contactCount = pressed.size
                        } else if (maxPointers == 1) {
                            // A finger left over from two or more moves nothing.
                            val p = pressed[0].position
                            val rawDelta = p - lastPos
                            lastPos = p
                            // Slop is measured from the press point, not from the previous event.
                            // Once set, dragged stays true for the rest of the gesture.
                            if (hypot((p - downPos).x, (p - downPos).y) > tapSlop) dragged = true
                            if (dragged || loupe) {
                                // The cursor follows the finger per mode; with the loupe
                                // open the marker stays hidden and the loupe updates.
                                when (model.mode) {
                                    CursorMode.DIRECT -> setCursor(p, showArrow = !loupe)
                                    else -> {
                                        // In HYBRID a 28 px step gets gain 1 + 20/20 = 2, and any
                                        // step of 40 px or more is capped at 2.6. In RELATIVE the
                                        // gain is trackpadSensitivity whatever the speed.
                                        val spd = hypot(rawDelta.x, rawDelta.y)
                                        setCursor(
                                            Offset(cur.x + rawDelta.x * gain(spd), cur.y + rawDelta.y * gain(spd)),
                                            showArrow = !loupe,
                                        )
                                    }
                                }
                                if (loupe) updateLoupe(p)
                                pressed[0].consume()
                            }
                        }
                    }

                    // This is the press time, not the release time, so a double tap is timed from
                    // one press to the next.
                    val pressTime = down.uptimeMillis
                    // Branch order matters. The loupe wins over everything, and a scroll
                    // suppresses the right and middle clicks that its finger count would otherwise
                    // trigger.
                    when {
                        // Lifting after a loupe drag = left click at the cursor.
                        loupe -> {
                            model.loupe = null
                            session.click()
                            model.flash(screenPos(), Theme.accent, "left")
                        }
                        scrolled -> Unit
                        maxPointers >= 3 && !dragged -> {
                            session.click(3); model.flash(screenPos(), Theme.bad, "middle")
                        }
                        maxPointers == 2 && !dragged -> {
                            if (model.mode == CursorMode.DIRECT) setCursor(downPos, false)
                            session.click(2); model.flash(screenPos(), Theme.good, "right")
                        }
                        maxPointers == 1 && !dragged -> {
                            // Tap: Direct sets the pointer at the finger (setCursor
                            // already did above); Relative leaves it; Hybrid shows
                            // a dot at the tap as a visual assist.
                            if (model.mode != CursorMode.RELATIVE) setCursor(downPos, model.mode == CursorMode.HYBRID)
                            // With doubleTapMs 300, presses at 1000 and 1250 make a double click.
                            // lastTapTime starts at 0, so the first tap counts as double only if
                            // its uptime is below doubleTapMs.
                            val dbl = (pressTime - lastTapTime) < doubleTapMs
                            // Every single-finger tap updates lastTapTime, double or not, so a
                            // third quick tap is also compared with the second.
                            lastTapTime = pressTime
                            if (dbl) {
                                session.click(count = 2)  // double click
                                model.flash(screenPos(), Theme.accent, "double")
                            } else {
                                session.click()
                                model.flash(screenPos(), Theme.accent, "left")
                            }
                        }
                        // Trackpad move ended (no tap): hide the cursor marker.
                        dragged && model.mode != CursorMode.DIRECT -> {
                            model.showCursorMarker = false
                        }
                    }
                }
            },
    )
}

private fun centroid(points: List<Offset>): Offset {
    // Callers always pass two or more points. The empty case returns Offset.Zero so the division
    // cannot be by zero.
    if (points.isEmpty()) return Offset.Zero
    var sx = 0f; var sy = 0f
    for (p in points) { sx += p.x; sy += p.y }
    return Offset(sx / points.size, sy / points.size)
}
