/*
 * Draws the error message in the sheet text color, matching lambda_2 of SettingsScreenSingletons.
 */
package com.caltelix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsLambda6 : @Composable () -> Unit {
  @Composable
  public override fun invoke() {
      Text(
        text = "Something went wrong",
        color = Theme.sheetText,
      )
  }
}
