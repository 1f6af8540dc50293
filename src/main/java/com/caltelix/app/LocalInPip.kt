package com.caltelix.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** True while the app is in PiP. */
val LocalInPip: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
