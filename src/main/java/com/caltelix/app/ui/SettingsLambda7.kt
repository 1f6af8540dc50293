package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object SettingsLambda7 : Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
    // Draws the accent-colored Cancel label unless the flags under 0x51 equal 0x10 and skipping is
    // allowed.
    if (changed and 0x51 != 0x10 || !composer.skipping) {
      Text(
        text = "Cancel",
        color = Theme.accent,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
