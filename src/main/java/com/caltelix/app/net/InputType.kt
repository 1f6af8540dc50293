/*
 * Type codes written as the first byte of each batched event.
 */
package com.caltelix.app.net

/** Event types. */
object InputType {
    const val MOUSE_MOVE = 0x01
    const val MOUSE_BUTTON = 0x02
    const val KEY = 0x05
    const val SCROLL = 0x04
    const val TEXT = 0x07
}
