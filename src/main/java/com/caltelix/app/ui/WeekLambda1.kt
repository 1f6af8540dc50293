package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight

internal object WeekLambda1 : Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Draws the semibold Done label unless the flags under 0x51 equal 0x10 and the composer allows
    // skipping. The RowScope is not read.
    if (changed and 0x51 != 0x10 || !composer.skipping) {
      Text(
        text = "Done",
        color = Theme.accent,
        fontWeight = FontWeight.SemiBold,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
