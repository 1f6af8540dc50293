package com.caltelix.app.ui

import android.view.SurfaceHolder

import com.caltelix.app.net.RvdClient

/**
 * Keeps the client's surface tied to the holder's lifecycle, so it never holds a destroyed one.
 */
class SessionScreenRemoteSurfaceCallback(private val client: RvdClient) : SurfaceHolder.Callback {

    // Hand the new surface to the client.
    override fun surfaceCreated(holder: SurfaceHolder) { client.setSurface(holder.surface) }

    // Clear the client's surface reference before it dies.
    override fun surfaceDestroyed(holder: SurfaceHolder) { client.setSurface(null) }

    // No-op.
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
}
