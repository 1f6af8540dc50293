package com.caltelix.app.ui

/** User's appearance override: follow the system scheme, or force light/dark. */
enum class Appearance { SYSTEM, LIGHT, DARK }
