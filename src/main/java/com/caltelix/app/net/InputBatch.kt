/*
 * Builds a batch body: a count byte, then each event's type, flags and body.
 */
package com.caltelix.app.net

/** INPUT_BATCH body: u8 event_count, events[]. */
object InputBatch {
    fun encode(events: List<InputEvent>): ByteArray {
        val w = ByteWriter(1 + events.size * 8)
        // Count keeps only the low 8 bits, so 256 events write 0.
        w.u8(events.size and 0xff)
        events.forEach { ev ->
            w.u8(ev.type)
            w.u8(ev.flags)
            ev.body(w)
        }
        return w.bytes()
    }
}
