package com.caltelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Week summary sheet; closing it hides the sheet. */
@Composable
internal fun SettingsWeekSheet(showWeek: MutableState<Boolean>) {
    // remember keeps one lambda across recompositions, so onClose stays stable.
    WeekScreen(onClose = remember { { showWeek.value = false } })
}
