package com.caltelix.app.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Observable state of the cursor interaction model:
 *  - mode        — the cursor input mode.
 *  - dragLock    — latch a click/drag on.
 *  - cursorScreen — the marker position (screen px).
 *  - showCursorMarker — whether the cursor marker is shown.
 *  - loupe       — contact + cursor points + armed colour.
 *  - ripple      — the latest ripple, with an increasing id per flash.
 */
class InteractionModel {
    var mode by mutableStateOf(CursorMode.HYBRID)
    var dragLock by mutableStateOf(false)
    var cursorScreen by mutableStateOf(Offset.Zero)
    var showCursorMarker by mutableStateOf(false)
    var loupe by mutableStateOf<Loupe?>(null)
    var ripple by mutableStateOf<Ripple?>(null)
    /**
     * Grows on every flash, so each ripple has a distinct id.
     */
    private var rippleSeq = 0L

    data class Loupe(val contact: Offset, val cursor: Offset, val armed: Color)
    data class Ripple(val id: Long, val center: Offset, val color: Color, val kind: String)

    fun flash(center: Offset, color: Color, kind: String) {
        /**
         * Ripples with the same centre, colour and kind would be equal without the new id.
         * Observers would then miss a repeated flash.
         */
        rippleSeq += 1
        ripple = Ripple(rippleSeq, center, color, kind)
    }
}
