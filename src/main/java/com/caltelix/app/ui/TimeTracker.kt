/*
 * Records work sessions, counting the distinct clock minutes in which input arrived, and rewrites
 * the whole JSON history file after every change; it then turns that history into weekly totals,
 * per-day figures and a notification. init must run first: without a context, store() yields null
 * and every load and save silently does nothing. A session flows from sessionStarted through
 * noteInput and checkpoint to sessionEnded, and each write replaces the stored record that has the
 * same id. All mutable fields and all file access are guarded by one lock, and readers reload the
 * file under it.
 */
package com.caltelix.app.ui

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.caltelix.app.MainActivity
import com.caltelix.app.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session time tracker. Within a session, a minute counts as active when
 * at least one input was noted during that minute (see noteInput).
 *
 * Storage is a single JSON array in filesDir, pruned to 90 days.
 */
object TimeTracker {
    /**
     * 90 days is 7,776,000,000 ms, which is why this is a Long; records whose end is at or before
     * now minus this are dropped on load, and so vanish at the next save.
     */
    private const val RETENTION_MS = 90L * 24 * 60 * 60 * 1000
    private const val CHANNEL_ID = "tether.weekly"
    private const val NOTIFICATION_ID = 4201

    /**
     * While a session is open, ended is rewritten on every write, so its stored end is the time of
     * its latest write.
     */
    data class Session(
        val id: String,
        val started: Long,
        val ended: Long,
        val activeMinutes: Int,
        val machine: String,
    )

    /**
     * longestDay pairs a localized weekday name with that day's minutes; it is null when no
     * session in the window had active minutes.
     */
    data class Summary(
        val activeMinutes: Int,
        val sessions: Int,
        val longestDay: Pair<String, Int>?,
    )

    data class Day(
        val label: String,
        val minutes: Int,
        val isToday: Boolean,
    )

    /**
     * Held around every field below and every read or write of the store file.
     */
    private val lock = Any()
    private var appContext: Context? = null
    private var currentId = ""
    /**
     * Zero means no session is open, and writeLocked and finishLocked both return early on it.
     */
    private var currentStart = 0L
    private var currentMachine = ""
    private var activeMinuteCount = 0
    /**
     * A minute index (epoch ms / 60,000); -1 guarantees that the first input of a session counts.
     */
    private var lastActiveBucket = -1L

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }

    private fun store(): File? = appContext?.let { File(it.filesDir, "tether-time.json") }

    fun sessionStarted(machine: String): Unit = synchronized(lock) {
        // Starting while a session is open closes the old one at this moment, so its record keeps
        // its own id and is not overwritten by the new session.
        if (currentStart != 0L) finishLocked(System.currentTimeMillis())
        currentId = UUID.randomUUID().toString()
        currentStart = System.currentTimeMillis()
        currentMachine = machine
        activeMinuteCount = 0
        lastActiveBucket = -1
        // Saving at once means a session with zero active minutes is still stored and counted in
        // Summary.sessions.
        writeLocked(System.currentTimeMillis())
        appContext?.let { DormancyReminder.reschedule(it, machine) }
    }

    fun noteInput() {
        val now = System.currentTimeMillis()
        // Example: inputs at 12:00:10 and 12:00:50 share one bucket and count once, and an input
        // at 12:01:05 adds a second minute; only the last counted bucket is remembered.
        val bucket = now / 60_000
        synchronized(lock) {
            if (currentStart != 0L && bucket != lastActiveBucket) {
                lastActiveBucket = bucket
                activeMinuteCount += 1
                // At most one write per newly counted minute, and each write also moves the stored
                // end time forward.
                writeLocked(System.currentTimeMillis())
            }
        }
    }

    /**
     * Does nothing when no session is open.
     */
    fun sessionEnded() {
        synchronized(lock) { finishLocked(System.currentTimeMillis()) }
    }

    private fun finishLocked(ended: Long) {
        if (currentStart == 0L) return
        // Must write before currentStart is cleared, because writeLocked returns early once it is
        // zero.
        writeLocked(ended)
        currentStart = 0L
    }

    private fun writeLocked(ended: Long) {
        if (currentStart == 0L) return
        val session = Session(
            id = currentId,
            started = currentStart,
            ended = ended,
            activeMinutes = activeMinuteCount,
            machine = currentMachine,
        )
        // Loading also prunes expired records, so every save drops them from the file.
        val all = loadLocked().toMutableList()
        // Upsert by id: the record of the open session is replaced in place, otherwise appended.
        val index = all.indexOfFirst { it.id == currentId }
        if (index >= 0) all[index] = session else all.add(session)
        saveLocked(all)
    }

    /** Persists the current session without ending it. */
    fun checkpoint() {
        // Stamps the open session's end with the current time; it does nothing when no session is
        // open.
        synchronized(lock) { writeLocked(System.currentTimeMillis()) }
    }

    private fun loadLocked(): List<Session> {
        val f = store() ?: return emptyList()
        if (!f.exists()) return emptyList()
        // Any parse error or missing required key makes the whole load return empty, and the next
        // write then saves only the current session.
        return runCatching {
            val arr = JSONArray(f.readText())
            val cutoff = System.currentTimeMillis() - RETENTION_MS
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val ended = o.getLong("ended")
                // Records are pruned by end time, so a long session that started before the cutoff
                // is kept as long as it ended after it.
                if (ended <= cutoff) null
                else Session(
                    id = o.optString("id", "legacy-\$i"),
                    started = o.getLong("started"),
                    ended = ended,
                    activeMinutes = o.getInt("activeMinutes"),
                    machine = o.optString("machine"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun saveLocked(all: List<Session>) {
        val f = store() ?: return
        val arr = JSONArray()
        all.forEach { s ->
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("started", s.started)
                    .put("ended", s.ended)
                    .put("activeMinutes", s.activeMinutes)
                    .put("machine", s.machine),
            )
        }
        // Written to a sibling .tmp file and renamed over the store; any failure is swallowed.
        runCatching {
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(arr.toString())
            tmp.renameTo(f)
        }
    }

    /** Summary for the last 7 days. */
    fun weeklySummary(now: Long = System.currentTimeMillis()): Summary {
        synchronized(lock) {
            // 604,800,000 ms back from now.
            val weekAgo = now - 7L * 24 * 60 * 60 * 1000
            // The window is picked by end time, but days are keyed by start date. A session that
            // started 7 days ago shares its weekday name with today but not its date, so the two
            // days stay apart and only the longest is named.
            val week = loadLocked().filter { it.ended > weekAgo }
            val minutes = week.sumOf { it.activeMinutes }
            val df = SimpleDateFormat("EEEE", Locale.getDefault())
            // Keys are the local start date in a fixed US format, so parsing them back does not
            // depend on the user's locale.
            val dateKey = SimpleDateFormat("yyyyMMdd", Locale.US)
            val byDay = HashMap<String, Int>()
            week
                .filter { it.activeMinutes > 0 }
                .forEach { s ->
                    val key = dateKey.format(Date(s.started))
                    byDay[key] = (byDay[key] ?: 0) + s.activeMinutes
                }
            // The winning key is parsed back to a date and shown as a full weekday name; on a tie,
            // the winner follows the HashMap's iteration order.
            val longest = byDay.maxByOrNull { it.value }?.let { df.format(dateKey.parse(it.key)!!) to it.value }
            // sessions counts every session in the window, including zero-minute ones that byDay
            // skips.
            return Summary(activeMinutes = minutes, sessions = week.size, longestDay = longest)
        }
    }

    /** Minutes per day for the last 7 days, oldest first. */
    fun lastSevenDays(now: Long = System.currentTimeMillis()): List<Day> {
        synchronized(lock) {
            val all = loadLocked()
            val df = SimpleDateFormat("EEE", Locale.getDefault())
            // Truncated to local midnight of now, which becomes the anchor for every day below.
            val cal = java.util.Calendar.getInstance().apply {
                timeInMillis = now
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            val startOfToday = cal.timeInMillis
            // i = 0 is six days before today and i = 6 is today; if now is a Wednesday, the labels
            // run Thu through Wed.
            return (0..6).map { i ->
                // Calendar days, not 24-hour steps, so a daylight-saving change moves no boundary.
                val dayStart = cal.run { timeInMillis = startOfToday; add(java.util.Calendar.DAY_OF_MONTH, i - 6); timeInMillis }
                // Each day is the half-open range [dayStart, dayEnd), and a session counts wholly
                // toward the day it started, even if it ran past midnight.
                val dayEnd = cal.run { add(java.util.Calendar.DAY_OF_MONTH, 1); timeInMillis }
                val minutes = all
                    .filter { it.started >= dayStart && it.started < dayEnd }
                    .sumOf { it.activeMinutes }
                Day(df.format(Date(dayStart)), minutes, i == 6)
            }
        }
    }

    fun hasAnyHistory(): Boolean = synchronized(lock) { loadLocked().isNotEmpty() }

    /**
     * Examples: 45 gives "45m", 60 gives "1h", 135 gives "2h 15m".
     */
    fun humanise(minutes: Int): String {
        if (minutes < 60) return "${minutes}m"
        val h = minutes / 60
        val m = minutes % 60
        return if (m == 0) "${h}h" else "${h}h ${m}m"
    }

    // --- Weekly notification -------------------------------------------

    private fun hasPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Creating a channel again with the same id is accepted by Android and only updates its name
     * and description, so this runs before every post.
     */
    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Weekly time summary",
            NotificationManager.IMPORTANCE_LOW,
        )
        ch.description = "How much work you did away from the desk"
        nm.createNotificationChannel(ch)
    }

    /** Post the weekly summary. No-op if nothing was tracked this week. */
    fun postWeeklySummaryIfDue(ctx: Context) {
        // Returns silently when permission is missing or when this week has no active minutes.
        if (!hasPermission(ctx)) return
        val summary = weeklySummary()
        if (summary.activeMinutes <= 0) return
        ensureChannel(ctx)
        val title = "${humanise(summary.activeMinutes)} of work away from the desk"
        val body = buildString {
            append("Across ${summary.sessions} session${if (summary.sessions == 1) "" else "s"} this week.")
            summary.longestDay?.let { (day, mins) ->
                append(" Longest stretch: $day, ${humanise(mins)}.")
            }
        }
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        val openApp = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // The fixed NOTIFICATION_ID means a new summary replaces the previous one; errors are
        // swallowed.
        runCatching { NotificationManagerCompatShim.notify(ctx, NOTIFICATION_ID, notification) }
    }

    /**
     * Posts the weekly summary right now, even when nothing was tracked yet,
     * and returns a status message for the user.
     */
    fun sendSummaryNow(ctx: Context): String {
        // Unlike postWeeklySummaryIfDue, this method reports the missing permission back to the
        // caller instead of returning silently.
        if (!hasPermission(ctx)) {
            return "Notifications are off for TETHER\u00c6. Turn them on in Android Settings ▸ Apps ▸ TETHER\u00c6 ▸ Notifications."
        }
        ensureChannel(ctx)
        val summary = weeklySummary()
        val title = "${humanise(summary.activeMinutes)} of work away from the desk"
        // With zero minutes, the title reads "0m of work away from the desk" and the body explains
        // that nothing has been recorded yet.
        val body = if (summary.activeMinutes == 0) {
            "Nothing recorded yet this week. The Sunday summary stays silent until there is."
        } else buildString {
            append("Across ${summary.sessions} session${if (summary.sessions == 1) "" else "s"} this week.")
            summary.longestDay?.let { (day, mins) -> append(" Longest stretch: $day, ${humanise(mins)}.") }
        }
        val openApp = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // The exception message is passed into the text shown to the user.
        return runCatching {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, notification)
            "Sent."
        }.getOrElse { "Could not post the notification: ${it.message}" }
    }

    /** Whether any session started within the last [days] days. */
    fun usedWithin(days: Int): Boolean = synchronized(lock) {
        // days * 24L keeps the arithmetic in Long; because records older than 90 days are pruned
        // on load, any days value above 90 gives the same result as 90.
        val cutoff = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
        loadLocked().any { it.started > cutoff }
    }

    /**
     * Takes the lock through weeklySummary, and is true only when this week has at least one
     * active minute.
     */
    fun worthAskingForPermission(): Boolean = weeklySummary().activeMinutes > 0
}
