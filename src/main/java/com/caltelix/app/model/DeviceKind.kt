/*
 * Lists three operating-system kinds, each carrying a lowercase text label.
 */
package com.caltelix.app.model

enum class DeviceKind(val label: String) { MAC("mac"), WINDOWS("windows"), LINUX("linux") }
