/*
 * Supplies lambda_7 of SettingsScreenSingletons as row content, and its body ignores the RowScope
 * argument.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsLambda7 : @Composable (RowScope) -> Unit {
  @Composable
  public override fun invoke(rowScope: RowScope) {
    // Draws the accent-colored Cancel label.
      Text(
        text = "Cancel",
        color = Theme.accent,
      )
  }
}
