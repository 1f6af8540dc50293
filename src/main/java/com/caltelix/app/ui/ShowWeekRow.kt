/*
 * Settings row that opens the weekly view by setting showWeek to true. Its trailing text is this
 * week's active minutes formatted by TimeTracker.humanise, recomputed whenever the row recomposes.
 */
package com.caltelix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ShowWeekRow(
    showWeek: MutableState<Boolean>,
) {
    ActionRow(
        title = "Your week",
        icon = Icons.Filled.BarChart,
        danger = false,
        accent = false,
        busy = false,
        trailing = TimeTracker.humanise(TimeTracker.weeklySummary().activeMinutes),
        onClick = {
            showWeek.value = true
        }
    )
}
