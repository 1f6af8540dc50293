package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the settings screen.
public object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Created once and shared by every composition. The number is this slot's group key, and false
   * marks the block untracked because it captures nothing.
   */
  @JvmField
  public val lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1340324095, false) { composer: Composer, changed: Int ->
    if (changed and 0xb != 0x2 || !composer.skipping) {
      Text(
        text = "Not signed in",
        color = Theme.sheetText,
      )
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  @JvmField
  public val lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1204296798, false) { composer: Composer, changed: Int ->
    if (changed and 0xb != 0x2 || !composer.skipping) {
      Text(
        text = "Something went wrong",
        color = Theme.sheetText,
      )
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  @JvmField
  public val lambda_3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(380363323, false) { _: RowScope, composer: Composer, changed: Int ->
    if (changed and 0x51 != 0x10 || !composer.skipping) {
      Text(
        text = "OK",
        color = Theme.accent,
      )
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  @JvmField
  public val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1852438356, false, SettingsLambda4) as Function2<Composer, Int, Unit>

  @JvmField
  public val lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-371607836, false, SettingsLambda5) as Function3<RowScope, Composer, Int, Unit>

  @JvmField
  public val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1248258493, false, SettingsLambda6) as Function2<Composer, Int, Unit>

  @JvmField
  public val lambda_7: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1699153693, false, SettingsLambda7) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_4 and lambda_6 show the same text as lambda_1 and lambda_2 but from separate objects,
   * so an edit to one leaves the other unchanged.
   */
  internal fun getLambda_1(): Function2<Composer, Int, Unit> = lambda_1

  internal fun getLambda_2(): Function2<Composer, Int, Unit> = lambda_2

  internal fun getLambda_3(): Function3<RowScope, Composer, Int, Unit> = lambda_3

  internal fun getLambda_4(): Function2<Composer, Int, Unit> = lambda_4

  internal fun getLambda_5(): Function3<RowScope, Composer, Int, Unit> = lambda_5

  internal fun getLambda_6(): Function2<Composer, Int, Unit> = lambda_6

  internal fun getLambda_7(): Function3<RowScope, Composer, Int, Unit> = lambda_7
}
