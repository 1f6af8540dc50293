package com.caltelix.app.ui

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Tiny shim that posts a notification through the androidx NotificationManagerCompat. */
internal object NotificationManagerCompatShim {
    /**
     * A later call with the same id replaces the earlier notification.
     */
    fun notify(ctx: Context, id: Int, n: Notification) {
        NotificationManagerCompat.from(ctx).notify(id, n)
    }
}
