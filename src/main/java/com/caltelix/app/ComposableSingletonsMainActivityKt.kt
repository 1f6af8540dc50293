/*
 * Holds singleton composable lambdas that each render one fixed string; the RowScope receivers let
 * lambda1 and lambda3 fill row-scoped content slots, while lambda2 and lambda4 fit any plain
 * composable slot.
 */
package com.caltelix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable text lambdas: TextButton labels and plain text content.
 */
internal object ComposableSingletonsMainActivityKt {
    val lambda1: @Composable RowScope.() -> Unit = { Text("OK") }
    val lambda2: @Composable () -> Unit = { Text("Couldn't connect") }
    val lambda3: @Composable RowScope.() -> Unit = { Text("OK") }
    val lambda4: @Composable () -> Unit = { Text("Resting") }
}
