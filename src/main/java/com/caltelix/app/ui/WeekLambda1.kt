package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object WeekLambda1 : @Composable (RowScope) -> Unit {
  @Composable
  public override fun invoke(rowScope: RowScope) {
    // Draws the semibold Done label. The RowScope is not read.
      Text(
        text = "Done",
        color = Theme.accent,
        fontWeight = FontWeight.SemiBold,
      )
  }
}
