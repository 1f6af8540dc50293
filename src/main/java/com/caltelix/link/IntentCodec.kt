package com.caltelix.link

import com.caltelix.app.net.ByteReader

/**
 * Wire form of a PATH_INPUT message: u8 count, then per intent a u8 tag and its fields,
 * big-endian. Ints are i32, key usages u64, doubles their IEEE-754 bits (u64), strings a u16
 * length + UTF-8, booleans a u8, macros their [WatchInputIntent.Macro] ordinal (u8). Tags follow the order of the
 * subtypes in [WatchInputIntent]: 1 Move ... 12 PreviewRegion.
 */
object IntentCodec {
    /** A malformed or truncated message decodes to no intents at all. */
    fun decode(bytes: ByteArray): List<WatchInputIntent> = runCatching {
        val r = ByteReader(bytes)
        List(r.u8()) {
            when (val tag = r.u8()) {
                1 -> WatchInputIntent.Move(r.f64(), r.f64())
                2 -> WatchInputIntent.MoveTo(r.f64(), r.f64())
                3 -> WatchInputIntent.Click(r.i32(), r.i32())
                4 -> WatchInputIntent.ButtonDown(r.i32())
                5 -> WatchInputIntent.ButtonUp(r.i32())
                6 -> WatchInputIntent.Key(r.u64(), r.i32())
                7 -> WatchInputIntent.SetKey(r.u64(), r.u8() != 0)
                8 -> WatchInputIntent.Scroll(r.f64(), r.f64())
                9 -> WatchInputIntent.Text(String(r.take(r.u16()), Charsets.UTF_8))
                10 -> WatchInputIntent.MacroIntent(WatchInputIntent.Macro.entries[r.u8()])
                11 -> WatchInputIntent.Preview(r.u8() != 0)
                12 -> WatchInputIntent.PreviewRegion(r.f64(), r.f64(), r.f64(), r.f64())
                else -> throw IllegalArgumentException("unknown intent tag $tag")
            }
        }
    }.getOrDefault(emptyList())

    private fun ByteReader.f64() = Double.fromBits(u64())
}
