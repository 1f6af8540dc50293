package com.caltelix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Cached composable lambdas used by the week screen.
public object WeekScreenSingletons {
  /**
   * Held once so the week screen reuses these lambdas instead of rebuilding them.
   */
  @JvmField
  public val lambda_1: @Composable (RowScope) -> Unit = WeekLambda1

  @JvmField
  public val lambda_2: @Composable (ColumnScope) -> Unit = WeekLambda2

  internal fun getLambda_1(): @Composable (RowScope) -> Unit = lambda_1

  internal fun getLambda_2(): @Composable (ColumnScope) -> Unit = lambda_2
}
