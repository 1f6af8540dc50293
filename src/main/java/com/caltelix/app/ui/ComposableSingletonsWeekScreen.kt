package com.caltelix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the week screen.
public object `ComposableSingletons$WeekScreenKt` {
  /**
   * Held once so the week screen reuses these lambdas instead of rebuilding them. Each has its own
   * group key and is untracked.
   */
  @JvmField
  public val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1167887693, false, WeekLambda1) as Function3<RowScope, Composer, Int, Unit>

  @JvmField
  public val lambda_2: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-2130668564, false, WeekLambda2) as Function3<ColumnScope, Composer, Int, Unit>

  internal fun getLambda_1(): Function3<RowScope, Composer, Int, Unit> = lambda_1

  internal fun getLambda_2(): Function3<ColumnScope, Composer, Int, Unit> = lambda_2
}
