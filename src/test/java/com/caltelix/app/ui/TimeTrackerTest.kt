/*
 * Tests TimeTracker and DormancyReminder through several channels: the stored JSON history in the
 * app's files directory, the notification and alarm shadows, and MainActivity or a bare
 * ComponentActivity hosting WeekScreen. Dates are built from one fixed now and local midnight, so
 * seeded sessions sit at noon of a chosen day and expected labels come from the same dates.
 * history overwrites the file with seeded sessions. The live tests go through sessionStarted,
 * noteInput and sessionEnded, then read weeklySummary, lastSevenDays or the posted notifications.
 */
package com.caltelix.app.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Time tracking, the weekly summary (at launch and from the week screen) and dormancy reminders. */
@RunWith(RobolectricTestRunner::class)
class TimeTrackerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Getters, so each use reads the file and the list of posted notifications afresh.
     */
    private val store get() = File(app.filesDir, "tether-time.json")
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val day = 24L * 60 * 60 * 1000
    /**
     * Captured once per test instance, so every date built below comes from the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * Local midnight today: now with hour, minute, second and millisecond cleared.
     */
    private val startOfToday = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * For example, noon(2) is midnight two days ago plus 12 hours.
     */
    private fun noon(daysAgo: Int) = startOfToday - daysAgo * day + day / 2
    private fun dayName(daysAgo: Int, pattern: String = "EEEE") =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(noon(daysAgo)))

    /** Writes a stored history of (days ago, active minutes) sessions, each an hour from noon. */
    private fun history(vararg s: Pair<Int, Int>) {
        TimeTracker.init(app)
        val arr = JSONArray()
        // Ids follow argument order, so the first pair is s0 and the second s1; every session
        // names the machine "Desk".
        s.forEachIndexed { i, (daysAgo, minutes) ->
            arr.put(JSONObject().put("id", "s$i").put("started", noon(daysAgo)).put("ended", noon(daysAgo) + 3_600_000)
                .put("activeMinutes", minutes).put("machine", "Desk"))
        }
        // Writing the file replaces any earlier history.
        store.writeText(arr.toString())
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun sessionCountsActiveMinutesAndCheckpointsOnStop() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            TimeTracker.sessionStarted("Desk")
            val firstMinute = System.currentTimeMillis() / 60_000
            repeat(5) { TimeTracker.noteInput() }
            // Inputs count once per calendar minute (twice only if a minute turned meanwhile).
            val minutes = (System.currentTimeMillis() / 60_000 - firstMinute + 1).toInt()
            assertEquals(minutes, TimeTracker.weeklySummary().activeMinutes)
            // With the file gone, only the stop below can bring the running session back into the
            // summary.
            store.delete()
            // CREATED stops the activity, which must checkpoint the open session to storage.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertEquals(1, TimeTracker.weeklySummary().sessions)
            TimeTracker.sessionEnded()
            // An input after sessionEnded adds no minutes.
            TimeTracker.noteInput()
            assertEquals(minutes, TimeTracker.weeklySummary().activeMinutes)
        }
    }

    @Test
    fun summariesComeFromTheStoredHistoryAndOldSessionsAreDropped() {
        history(91 to 500, 8 to 100, 6 to 15, 2 to 50, 2 to 10, 1 to 30, 0 to 0)
        // The last seven days hold 15 + 50 + 10 + 30 + 0 = 105 minutes over 5 sessions, and the
        // busiest day is two days ago with 50 + 10 = 60. The 8- and 91-day sessions are left out.
        assertEquals(TimeTracker.Summary(105, 5, dayName(2) to 60), TimeTracker.weeklySummary(now))
        val days = TimeTracker.lastSevenDays(now)
        // Oldest first, index 0 being six days ago: 15 there, 60 two days ago, 30 yesterday and 0
        // today.
        assertEquals(listOf(15, 0, 0, 0, 60, 30, 0), days.map { it.minutes })
        assertEquals(listOf(false, false, false, false, false, false, true), days.map { it.isToday })
        assertEquals(dayName(0, "EEE"), days.last().label)
        // The 91-day-old session is left out of reads, so the next save drops it from the file.
        TimeTracker.sessionStarted("Desk")
        TimeTracker.sessionEnded()
        assertFalse(store.readText().contains("\"s0\""))
        // The 8-day-old s1 is kept, so only the 91-day session is pruned on save.
        assertTrue(store.readText().contains("\"s1\""))
        // Under an hour reads "Nm", whole hours "Nh", otherwise "Nh Mm": 125 gives "2h 5m".
        assertEquals(listOf("0m", "45m", "1h", "2h 5m"), listOf(0, 45, 60, 125).map(TimeTracker::humanise))
    }

    @Test
    fun weeklySummaryIsPostedAtLaunchOnlyWhenPermitted() {
        history(2 to 90)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                // The first launch asks for POST_NOTIFICATIONS only, and since it is not granted
                // nothing is posted.
                val asked = shadowOf(it).lastRequestedPermission.requestedPermissions
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
            }
        }
        assertTrue(posted.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // After the grant, a second launch posts exactly one summary, with 90 minutes shown as "1h
        // 30m".
        ActivityScenario.launch(MainActivity::class.java).use {}
        val n = posted.single()
        assertEquals("1h 30m of work away from the desk", n.text(Notification.EXTRA_TITLE))
        assertEquals("Across 1 session this week. Longest stretch: ${dayName(2)}, 1h 30m.", n.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun weekScreenSendsTheSummaryNow() {
        TimeTracker.init(app)
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { WeekScreen(onClose = {}) } }
            rule.onNodeWithText("Nothing recorded yet").assertExists()
            val send = rule.onNodeWithText("Send this week's summary now")
            send.performScrollTo().performClick()
            // Without the permission, sending shows a notice and posts nothing.
            rule.onNodeWithText("Notifications are off", substring = true).assertExists()
            assertTrue(posted.isEmpty())
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            send.performScrollTo().performClick()
            rule.onNodeWithText("Sent.").assertExists()
            val n = posted.single()
            assertEquals("0m of work away from the desk", n.text(Notification.EXTRA_TITLE))
            assertTrue(n.text(Notification.EXTRA_TEXT).startsWith("Nothing recorded yet this week."))
        }
    }

    @Test
    fun dormancyRemindersAreScheduledAndQuietAfterRecentUse() {
        TimeTracker.init(app)
        TimeTracker.sessionStarted("Studio PC")
        TimeTracker.sessionEnded()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .sortedBy { it.triggerAtMs }
        // Adding half a day before dividing rounds each delay to whole days: a trigger 4 days
        // after now gives 4.5 days / 1 day = 4. The reminders land at 4, 11 and 25 days.
        assertEquals(listOf(4L, 11L, 25L), alarms.map { (it.triggerAtMs - now + day / 2) / day })
        // The earliest alarm's PendingIntent gives the intent the receiver gets when it fires.
        val fired = shadowOf(alarms.first().operation).savedIntent
        // Used just now: the reminder stays quiet.
        DormancyReminder.Receiver().onReceive(app, fired)
        assertTrue(posted.isEmpty())
        // The history is replaced by a single session five days old, so the last use is no longer
        // recent.
        history(5 to 20)
        DormancyReminder.Receiver().onReceive(app, fired)
        // The title names "Studio PC", the machine passed to sessionStarted, not the "Desk"
        // written into the replaced history.
        assertEquals("Studio PC is still reachable", posted.single().text(Notification.EXTRA_TITLE))
    }
}
