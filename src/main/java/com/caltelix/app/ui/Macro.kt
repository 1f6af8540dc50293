package com.caltelix.app.ui

/** Fixed key-combination macros. */
enum class Macro { CTRL_ALT_DEL, ALT_TAB, START, SEARCH }
