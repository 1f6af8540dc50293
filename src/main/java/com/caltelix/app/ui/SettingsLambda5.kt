/*
 * Draws the OK label in the accent color as row content, giving the same output as lambda_3 in
 * SettingsScreenSingletons.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsLambda5 : @Composable (RowScope) -> Unit {
  @Composable
  public override fun invoke(rowScope: RowScope) {
    // The RowScope is not read.
      Text(
        text = "OK",
        color = Theme.accent,
      )
  }
}
