@file:JvmName("ThemeKt")

package com.caltelix.app.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/**
 * The JvmName means Java callers reach this as ThemeKt.getMonoFamily().
 */
val MonoFamily: GenericFontFamily = FontFamily.Monospace
