/*
 * Lists the three trackpad modes, each pairing a display label with a one-line description.
 */
package com.caltelix.app.model

/** Trackpad behaviour modes. */
enum class CursorMode(val label: String, val blurb: String) {
    DIRECT("Direct", "Tap where you want to click"),
    RELATIVE("Trackpad", "Drag anywhere to steer the pointer"),
    HYBRID("Hybrid", "Tap to jump, drag to fine-tune"),
}
