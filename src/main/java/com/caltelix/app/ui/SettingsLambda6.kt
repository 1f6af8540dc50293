package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object SettingsLambda6 : Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, changed: Int) {
    // The text matches lambda_2 in the settings singletons, so changing one leaves the other as it
    // is.
    if (changed and 0xb != 0x2 || !composer.skipping) {
      Text(
        text = "Something went wrong",
        color = Theme.sheetText,
      )
    } else {
      composer.skipToGroupEnd()
    }
  }
}
