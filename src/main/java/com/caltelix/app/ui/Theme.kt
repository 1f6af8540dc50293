package com.caltelix.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Tether design tokens.
 *
 * Light mode uses the emerald accent, dark mode uses gold. The whole app
 * themes off [dark]; keep the rest of the app consuming these tokens so this
 * file stays the single source of truth.
 */
object Theme {

    /** The user's chosen appearance. Backed by Compose state so flipping it
     *  repaints every reader immediately. */
    var dark by mutableStateOf(false)

    // ── Fixed (theme-independent) ──────────────────────────────────────────
    val bgBottom              = Color(0xFF0F142B)
    /**
     * Alpha 0xDB is 219/255, about 86% opaque.
     */
    val chrome                = Color(0xDB16161A)    // top status bar (same in both modes)
    private val emerald       = Color(0xFF10B981)    // light-mode accent
    private val gold          = Color(0xFFEBBC2F)    // dark-mode accent

    // ── Brand ground ───────────────────────────────────────────────────────
    // Gradients painted by brand surfaces, centralised here so every brand
    // surface tracks Theme.dark from one place.
    val brand                 = emerald
    private val emeraldTop    = Color(0xFF16BD85)
    private val emeraldBottom = Color(0xFF059669)
    private val blackTop      = Color(0xFF131316)
    private val blackBottom   = Color(0xFF07070A)
    val onBrand               = Color(0xFFFFFFFF)
    /** Translucent white fills and hairline for cards on the brand ground. */
    val brandCard             = Color(0x24FFFFFF)
    /**
     * Alpha steps: brandCard 0x24 (about 14%), brandCardHi 0x38 (about 22%), brandStroke 0x47
     * (about 28%).
     */
    val brandCardHi           = Color(0x38FFFFFF)
    val brandStroke           = Color(0x47FFFFFF)

    // ── Theme-dependent ────────────────────────────────────────────────────

    /** THE accent. Emerald in light, gold in dark. */
    val accent: Color get() = if (dark) gold else emerald

    /** Low-alpha wash of the accent — glow, soft fills. */
    val accentDim: Color get() = accent.copy(alpha = 0.16f)

    /** Dark ink that sits ON the accent fill (FAB/pill text). */
    val onAccent: Color get() = if (dark) Color(0xFF0E0E12) else Color(0xFF04352A)

    // Brand panel gradient:
    //   light → emerald top → deep emerald
    //   dark  → graphite → near-black
    val brandGround: Brush get() = if (dark)
        /**
         * A new Brush is built on every read; both branches run top to bottom.
         */
        Brush.verticalGradient(listOf(blackTop, blackBottom))
    else
        Brush.verticalGradient(listOf(emeraldTop, emeraldBottom))

    /** Accent painted on brand surfaces. Gold in dark, white in light. */
    val brandAccent: Color get() = if (dark) gold else Color.White

    /** Ink stamped on the brand accent fill. */
    val onBrandAccent: Color get() = if (dark) Color(0xFF0E0E12) else emeraldBottom

    // Bottom sheet colours, following the mode.
    val sheetGround:     Color get() = Color(if (dark) 0xFF0B0B0E else 0xFFF1F1F5)
    val sheetCard:       Color get() = Color(if (dark) 0xFF1A1A1F else 0xFFFFFFFF)
    val sheetText:       Color get() = Color(if (dark) 0xFFF5F5F7 else 0xFF0A0A0B)
    val sheetTextDim:    Color get() = Color(if (dark) 0xFF9A9AA2 else 0xFF6E6E76)
    val sheetLabel:      Color get() = Color(if (dark) 0xFF8A8A93 else 0xFF77777F)
    val sheetDivider:    Color get() = Color(if (dark) 0xFF2B2B32 else 0xFFE6E6EB)
    val sheetDanger:     Color get() = Color(if (dark) 0xFFFF6B6B else 0xFFD92D20)

    // Neutral derivatives
    /** Strong surface — cards / pills. */
    val card          = Color(0x0EFFFFFF)    // ~6% white
    /** Progress tracks / quiet fills. */
    val card2         = Color(0x17FFFFFF)    // ~9% white
    /** Hairline / dividers. */
    val stroke        = Color(0x17FFFFFF)    // ~9% white

    // Text — two distinct dim steps.
    val textDim       = Color(0xB8FFFFFF)
    /**
     * Alpha 0xB8 is about 72% and 0x80 about 50%, so the two dim steps stay distinct.
     */
    val textDimmer    = Color(0x80FFFFFF)

    // Status — badge/state hues stay semantic.
    val good          = Color(0xFF34D399)
    val warn          = Color(0xFFFBBF24)
    val bad           = Color(0xFFF87171)

    /** Latency → color. <40ms good, <=100ms warn, above that bad, <=0 dim = unknown. */
    fun latencyColor(ms: Int): Color = when {
        // Checked first, so zero and negative readings show as unknown and never as good.
        ms <= 0  -> textDimmer
        ms < 40  -> good
        // Boundaries: 39 is good, 40 and 100 are warn, 101 is bad.
        ms <= 100 -> warn
        else       -> bad
    }

    /** Motion: a soft overshoot spring for anything that settles. */
    fun <T> springy(): SpringSpec<T> = spring(dampingRatio = 0.72f, stiffness = 380f)

    /** Smooth non-bouncy easing for looping signals. */
    val breatheEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
}
