/*
 * Platform monospace family, shared by the deck's figures and last-seen times.
 */
package com.caltelix.app.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

val MonoFamily: GenericFontFamily = FontFamily.Monospace
