/*
 * Maps each device state to a theme colour for its status dot and a lowercase label.
 */
package com.caltelix.app.model

import androidx.compose.ui.graphics.Color
import com.caltelix.app.ui.Theme

enum class DeviceState {
    AWAKE, ASLEEP, OFFLINE;

    /**
     * Exhaustive when, so any added state needs a colour and label.
     */
    val dot: Color get() = when (this) {
        AWAKE -> Theme.good
        ASLEEP -> Theme.warn
        OFFLINE -> Theme.textDimmer
    }

    val label: String get() = when (this) {
        AWAKE -> "awake"
        ASLEEP -> "asleep"
        OFFLINE -> "offline"
    }
}
