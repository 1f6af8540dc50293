/*
 * Renders a scrollable weekly activity sheet from TimeTracker data: a headline total, a seven-day
 * bar chart and a facts card, or a single placeholder card when there is no history. WeekScreen
 * reads the summary, the day list and the history flag, keyed on a local tick counter, and passes
 * them to private composables that only display what they receive. Every card shares the Card
 * wrapper's rounded, padded styling. Below the cards, a send button calls
 * TimeTracker.sendSummaryNow and shows whatever string it returns, and a fixed footnote closes the
 * sheet.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * "Your week": how much work you got done away from the desk.
 *
 * Backed by [TimeTracker]'s aggregates; the summary can also be sent on demand.
 */
@Composable
fun WeekScreen(onClose: () -> Unit) {
    var tick by remember { mutableStateOf(0) }
    val summary = remember(tick) { TimeTracker.weeklySummary() }
    val days = remember(tick) { TimeTracker.lastSevenDays() }
    val hasHistory = remember(tick) { TimeTracker.hasAnyHistory() }
    val context = LocalContext.current
    // Holds the last string returned by sendSummaryNow. While it is null, either before any send
    // or after a null return, no message appears under the button.
    var sendResult by remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition and moves tick from 0 to 1, which recomputes
    // summary, days and hasHistory right after the first composition. It does not run again on
    // recomposition because its key is Unit.
    LaunchedEffect(Unit) { tick++ }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.sheetGround)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Your week",
                color = Theme.sheetText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onClose) { Text("Close", color = Theme.accent) }
        }

        // hasHistory alone picks the branch, so the headline, chart and facts are hidden together.
        // summary and days are still computed even when they are not shown.
        if (!hasHistory) {
            NeverUsed()
        } else {
            Headline(summary)
            Chart(days)
            Facts(summary)
        }

        // Sending does not change tick, so the headline and chart keep their earlier values after
        // a send. Each press replaces the previous message.
        SendNowButton(sendResult) { sendResult = TimeTracker.sendSummaryNow(context) }
        Footnote()
        Spacer(Modifier.height(24.dp))
    }
}

// ---- building blocks -----------------------------------------------------------------------------------------

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Children stack top to bottom inside an 18 dp rounded surface with 16 dp padding. clip comes
    // before background so the card colour follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Theme.sheetCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun Headline(s: TimeTracker.Summary) {
    Card {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // humanise turns the minute count into the large display string. The same helper
            // formats the busiest-day value in Facts.
            Text(
                TimeTracker.humanise(s.activeMinutes),
                color = Theme.accent,
                fontSize = 46.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("of work away from the desk", color = Theme.sheetTextDim, fontSize = 15.sp)
            // The supporting line is dropped when the week total is zero, leaving only the number
            // and its caption.
            if (s.activeMinutes > 0) {
                Text(
                    "Time you didn't have to be at the machine.",
                    color = Theme.sheetLabel,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun Chart(days: List<TimeTracker.Day>) {
    Card {
        Text("LAST 7 DAYS", color = Theme.sheetLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        val max = maxOf(days.maxOfOrNull { it.minutes } ?: 0, 1)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Each day gets an equal-weight column, so the width of a column depends on how many
            // days the list holds, with 10 dp gaps between them.
            for (day in days) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // A zero-minute day still emits an empty Text, so its label slot above the bar
                    // is not left out.
                    Text(
                        if (day.minutes > 0) "${day.minutes}" else "",
                        color = Theme.sheetTextDim,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The tallest bar is 96 dp and the others scale linearly. With max 120, a
                    // 30-minute day gives 30*96/120 = 24 dp. A 0-minute day computes 0 and is
                    // lifted to a 4 dp stub drawn in the faded label colour.
                    val h = (day.minutes * 96.0 / max).roundToInt().coerceAtLeast(4)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(h.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(if (day.minutes > 0) Theme.accent else Theme.sheetLabel.copy(alpha = 0.25f)),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Today's label is bold and accent-coloured; every other day uses the dim,
                    // normal-weight style.
                    Text(
                        day.label,
                        color = if (day.isToday) Theme.accent else Theme.sheetTextDim,
                        fontSize = 11.sp,
                        fontWeight = if (day.isToday) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

@Composable
private fun Facts(s: TimeTracker.Summary) {
    Card {
        FactRow(Icons.Filled.Bolt, "Sessions", "${s.sessions}")
        // longestDay is destructured into a day label and its minutes. When it is null, the
        // busiest-day row is left out entirely.
        s.longestDay?.let { (day, mins) ->
            FactRow(Icons.Filled.BarChart, "Busiest day", "$day · ${TimeTracker.humanise(mins)}")
        }
        // This row appears only for a zero total, so a week that has history but no counted
        // minutes says so explicitly.
        if (s.activeMinutes == 0) {
            FactRow(Icons.Filled.Bedtime, "This week", "No work recorded")
        }
    }
}

@Composable
private fun FactRow(icon: ImageVector, title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description. The title takes the remaining
        // width, which pushes the value to the right edge.
        Icon(icon, contentDescription = null, tint = Theme.accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(title, color = Theme.sheetText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = Theme.sheetTextDim, fontSize = 15.sp)
    }
}

@Composable
private fun NeverUsed() {
    Card {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Nothing recorded yet", color = Theme.sheetText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Connect from your desk and work a while — your week builds as you go.",
                color = Theme.sheetTextDim,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun SendNowButton(result: String?, onSend: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The whole row is the tap target. clickable follows clip so the touch feedback stays
        // inside the rounded shape, and padding follows clickable so the padded area also responds
        // to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Theme.accent.copy(alpha = 0.16f))
                .clickable(onClick = onSend)
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.NotificationsActive, null, tint = Theme.accent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Send this week's summary now", color = Theme.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // The message line exists only while result is non-null, so the column holds just the
        // button until the first send.
        result?.let { Text(it, color = Theme.sheetTextDim, fontSize = 12.sp, textAlign = TextAlign.Center) }
    }
}

@Composable
private fun Footnote() {
    // Fixed explanatory copy, centred and inset 8 dp beyond the screen padding. It states how
    // minutes are counted as the screen describes them.
    Text(
        "A minute counts when you typed, tapped, scrolled or clicked in it. Time connected but idle isn't counted as work. Nothing here leaves your device.",
        color = Theme.sheetLabel,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
    )
}
