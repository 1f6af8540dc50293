package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object SettingsLambda5 : Function3<RowScope, Composer, Int, Unit> {
  public override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
    // Skips only when the flags under 0x51 equal 0x10 and the composer allows skipping. The
    // RowScope is not read.
    if (changed and 0x51 != 0x10 || !composer.skipping) {
      Text(
        text = "OK",
        color = Theme.accent,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
