package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsLambda4 : @Composable () -> Unit {
  /** Same text as lambda_1; the Compose compiler supplies the skipping. */
  @Composable
  public override fun invoke() {
      Text(
        text = "Not signed in",
        color = Theme.sheetText,
      )
  }
}
