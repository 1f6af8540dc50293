package com.caltelix.app.ui

/** Modifier key bitmask (kept as plain Int so `and`/infix works). */
object Mods { const val SHIFT = 1; const val CTRL = 1 shl 1; const val ALT = 1 shl 2; const val CMD = 1 shl 3 }
