package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object SettingsLambda4 : Function2<Composer, Int, Unit> {
  /**
   * Same skip rule as lambda_1: draws unless the flags under 0xb equal 0x2 and skipping is
   * allowed.
   */
  public override fun invoke(composer: Composer, changed: Int) {
    if (changed and 0xb != 0x2 || !composer.skipping) {
      Text(
        text = "Not signed in",
        color = Theme.sheetText,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
