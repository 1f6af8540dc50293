package com.caltelix.app.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.caltelix.app.model.InteractionModel

import kotlinx.coroutines.delay

// The haptic is gated on SettingsStore.haptics.
suspend fun clearRippleAfterHaptic(
    haptic: HapticFeedback,
    model: InteractionModel,
    ripple: InteractionModel.Ripple,
) {
    if (SettingsStore.haptics) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
    // Keeps the ripple visible for 500 ms whether or not haptics are enabled.
    delay(500)
    // Guard against clearing a NEWER ripple if the user tapped again quickly.
    model.ripple?.let { if (it.id == ripple.id) model.ripple = null }
}
