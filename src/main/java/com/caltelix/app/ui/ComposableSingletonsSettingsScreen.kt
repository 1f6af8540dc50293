/*
 * Holds seven composable lambdas for the settings screen, each created once when the object
 * initializes and shared through public fields or internal getters. The first three are inline
 * text labels, and the last four delegate to separate objects that draw their own labels.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable lambdas used by the settings screen.
public object SettingsScreenSingletons {
  /** Created once and shared by every composition; none captures anything. */
  @JvmField
  public val lambda_1: @Composable () -> Unit = {
      Text(
        text = "Not signed in",
        color = Theme.sheetText,
      )
  }

  /**
   * Draws the error message in the sheet text color; SettingsLambda6 draws the same text.
   */
  @JvmField
  public val lambda_2: @Composable () -> Unit = {
      Text(
        text = "Something went wrong",
        color = Theme.sheetText,
      )
  }

  /**
   * The RowScope parameter is not read, so this label can be passed wherever row content is
   * expected.
   */
  @JvmField
  public val lambda_3: @Composable (RowScope) -> Unit = {
      Text(
        text = "OK",
        color = Theme.accent,
      )
  }

  @JvmField
  public val lambda_4: @Composable () -> Unit = SettingsLambda4

  @JvmField
  public val lambda_5: @Composable (RowScope) -> Unit = SettingsLambda5

  @JvmField
  public val lambda_6: @Composable () -> Unit = SettingsLambda6

  @JvmField
  public val lambda_7: @Composable (RowScope) -> Unit = SettingsLambda7

  /**
   * Each getter returns the instance stored in its field and never builds a new lambda.
   */
  internal fun getLambda_1(): @Composable () -> Unit = lambda_1

  internal fun getLambda_2(): @Composable () -> Unit = lambda_2

  internal fun getLambda_3(): @Composable (RowScope) -> Unit = lambda_3

  internal fun getLambda_4(): @Composable () -> Unit = lambda_4

  internal fun getLambda_5(): @Composable (RowScope) -> Unit = lambda_5

  internal fun getLambda_6(): @Composable () -> Unit = lambda_6

  internal fun getLambda_7(): @Composable (RowScope) -> Unit = lambda_7
}
