/*
 * Models the input events a batch can carry. Each subclass fixes its type code and flags through
 * the constructor and writes its own fields in [body], which runs after the shared type and flags
 * bytes.
 */
package com.caltelix.app.net

/** One input event. Each appends its body after the u8 type + u8 flags prefix. */
sealed class InputEvent(val type: Int, val flags: Int) {
    class MouseMove(val x: Int, val y: Int, val buttons: Int) : InputEvent(InputType.MOUSE_MOVE, 0) {
        override fun body(w: ByteWriter) {
            w.u8(0) // pad
            w.i32(x)
            w.i32(y)
            w.u8(buttons)
        }
    }

    /**
     * Button, key and text events carry EVENT_RELIABLE, while moves and scrolls pass 0 flags.
     */
    class MouseButton(val x: Int, val y: Int, val button: Int, val state: Int, val clicks: Int) : InputEvent(InputType.MOUSE_BUTTON, EVENT_RELIABLE) {
        override fun body(w: ByteWriter) {
            w.u8(0) // pad
            w.i32(x)
            w.i32(y)
            w.u8(button)
            w.u8(state)
            w.u8(clicks)
        }
    }

    class Key(val usage: Long, val state: Int, val modifiers: Int) : InputEvent(InputType.KEY, EVENT_RELIABLE) {
        override fun body(w: ByteWriter) {
            // Key has no pad byte, unlike the pointer events.
            w.u32(usage)
            w.u8(state)
            w.u16(modifiers)
        }
    }

    class Scroll(val dx: Int, val dy: Int) : InputEvent(InputType.SCROLL, 0) {
        override fun body(w: ByteWriter) {
            w.u8(0) // pad
            // Scroll writes zero coordinates; only the deltas carry data, each written through
            // i16.
            w.i32(0) // x
            w.i32(0) // y
            w.i16(dx)
            w.i16(dy)
            w.u8(0)
        }
    }

    class Text(val s: String) : InputEvent(InputType.TEXT, EVENT_RELIABLE) {
        override fun body(w: ByteWriter) {
            val b = s.toByteArray(Charsets.UTF_8)
            w.u16(b.size and 0xffff)
            w.raw(b)
        }
    }

    abstract fun body(w: ByteWriter)
}
