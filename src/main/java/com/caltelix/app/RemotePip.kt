package com.caltelix.app

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.mutableStateOf

/**
 * Picture-in-picture for the remote. Aspect ratio follows the *remote* resolution,
 * clamped to platform limits (≤2.39, ≥1/2.39).
 */
object RemotePip {
    /** True while the activity is actually in PiP. */
    val inPip = mutableStateOf(false)

    /** Desired auto-enter-on-background state. */
    val wantsPip = mutableStateOf(false)

    /** Remote resolution of the live feed; 0 = unknown. */
    val remoteW = mutableStateOf(0)
    val remoteH = mutableStateOf(0)

    fun safeAspect(w: Int, h: Int): Rational {
        // Unknown or invalid size falls back to 16:9 rather than an undefined ratio.
        if (w <= 0 || h <= 0) return Rational(16, 9)
        val r = (w.toDouble() / h.toDouble()).coerceIn(1.0 / 2.39, 2.39)
        // Truncates to thousandths, e.g. 1920x1080 gives 1.777… → 1777/1000; 3000x1000 clamps to
        // 2.39. The floor is 419/1000, since truncated 1/2.39 (418/1000) falls under the limit.
        return Rational((r * 1000).toInt().coerceIn(419, 2390), 1000)
    }

    // Whether the device offers picture-in-picture at all, per the PackageManager feature.
    fun supported(activity: Activity): Boolean {
        return activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    private fun params(w: Int, h: Int): PictureInPictureParams =
        PictureInPictureParams.Builder().setAspectRatio(safeAspect(w, h)).build()

    /** API 31+: declare PiP auto-entry so the system transitions for us on background. */
    fun setAutoEnter(activity: Activity, enabled: Boolean, w: Int, h: Int) {
        // setAutoEnterEnabled needs API 31; older devices rely on onUserLeaveHint instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (!supported(activity)) return
        // Any exception from setPictureInPictureParams is dropped, so a failed update is silent.
        runCatching {
            activity.setPictureInPictureParams(
                PictureInPictureParams.Builder()
                    .setAspectRatio(safeAspect(w, h))
                    .setAutoEnterEnabled(enabled)
                    .build()
            )
        }
    }

    /**
     * Enters PiP right away. Returns true when already in PiP or entry succeeded,
     * false when PiP is unsupported or entering fails.
     */
    fun enterNow(activity: Activity, w: Int, h: Int): Boolean {
        if (!supported(activity)) return false
        // Already in PiP: nothing to do.
        if (activity.isInPictureInPictureMode) return true
        // A thrown exception reports false, the same as a refused entry.
        return runCatching { activity.enterPictureInPictureMode(params(w, h)) }.getOrDefault(false)
    }
}
