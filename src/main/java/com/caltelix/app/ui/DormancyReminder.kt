/*
 * Schedules three one-shot reminder notifications, shown only if the app has not been used for a
 * while, and posts them when they fire. reschedule builds one broadcast PendingIntent per PLAN
 * entry, keyed by the entry's index. It cancels any earlier alarm for that intent and sets a new
 * wake-up alarm that many days after the current time. cancel rebuilds the same intents in order
 * to remove them. When an alarm fires, Receiver checks TimeTracker and whether notifications are
 * enabled before posting.
 */
package com.caltelix.app.ui

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.caltelix.app.MainActivity
import com.caltelix.app.R

/**
 * Reminders that the app isn't being used, queued for day 4 / 11 / 25 and
 * suppressed entirely if the app was used within the last 3 days.
 */
object DormancyReminder {
    private const val CHANNEL_ID = "tether.reminders"
    private const val ACTION = "com.caltelix.app.DORMANCY_REMINDER"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"

    /** (delayDays, title, body). Titles use %s for the machine name. */
    private val PLAN = listOf(
        Triple(4L, "%s is still reachable", "It has been four days. A few minutes from wherever you are beats an hour at the desk."),
        Triple(11L, "%s has been waiting a while", "Still awake, still yours. Open TETHER\u00C6 and pick up where you left off."),
        Triple(25L, "%s is where you left it", "Nothing lost — it is still reachable whenever you need it."),
    )

    /**
     * The request code i keeps the three PendingIntents apart, because they share the same action
     * and component. FLAG_UPDATE_CURRENT replaces the stored extras with the newly formatted title
     * and body.
     */
    private fun intentFor(ctx: Context, i: Int, title: String, body: String): PendingIntent {
        val intent = Intent(ctx, Receiver::class.java).apply {
            action = ACTION
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
        }
        return PendingIntent.getBroadcast(
            ctx, i, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** (Re)schedule the queued reminders for [machine]. */
    fun reschedule(ctx: Context, machine: String) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val name = machine.ifBlank { "Your machine" }
        PLAN.forEachIndexed { i, (days, title, body) ->
            val pi = intentFor(ctx, i, title.format(name), body)
            am.cancel(pi)
            // Converts the delay from days to milliseconds, measured from the current time. For
            // example, 4 days is 345,600,000 ms.
            val at = System.currentTimeMillis() + days * 24L * 60 * 60 * 1000
            // This alarm can fire while the device is idle, but its timing is not exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    /** Cancel all queued reminders. */
    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Matching uses the action, component and request code, so the unformatted title is enough
        // to find each alarm.
        PLAN.forEachIndexed { i, (_, t, b) -> am.cancel(intentFor(ctx, i, t, b)) }
    }

    /** Posts a fired reminder — unless the app was used within the last 3 days. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != ACTION) return
            // Initialises TimeTracker before asking it about usage, since the receiver can run
            // before anything else in the app.
            TimeTracker.init(ctx)
            if (TimeTracker.usedWithin(3)) return // recently used → stay quiet
            if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Occasional reminders that your machine is reachable"
                },
            )
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A broadcast without a title posts nothing. A missing body becomes empty text.
            val title = intent.getStringExtra(EXTRA_TITLE) ?: return
            val body = intent.getStringExtra(EXTRA_BODY).orEmpty()
            val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            // All reminders share the fixed id 4300, so a later one replaces an earlier one that
            // is still showing. Any exception thrown while posting is caught and dropped.
            runCatching { NotificationManagerCompat.from(ctx).notify(4300, notification) }
        }
    }
}
