/*
 * Compose disposal hook that, if a drag lock is still held, sends mouseUp(1) and clears the lock
 * flag.
 */
package com.caltelix.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.caltelix.app.model.InteractionModel
import com.caltelix.app.net.RvdClient

class DragLockDisposable(private val model: InteractionModel, private val client: RvdClient) : DisposableEffectResult {
    override fun dispose() {
        if (model.dragLock) { client.mouseUp(1); model.dragLock = false }
    }
}
