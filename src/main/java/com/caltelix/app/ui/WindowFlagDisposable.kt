/*
 * Compose disposal hook that clears the keep-screen-on flag, doing nothing when the window is
 * null.
 */
package com.caltelix.app.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
