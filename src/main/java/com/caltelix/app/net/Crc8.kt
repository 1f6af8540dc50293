package com.caltelix.app.net

object Crc8 {
    /**
     * Tether CRC8 over [bytes] in `[from, until)`: init 0x00, polynomial 0x07, MSB-first,
     * no reflection. Result is a 0..255 value.
     */
    fun compute(bytes: ByteArray, from: Int, until: Int): Int {
        // An empty range (from == until) returns 0.
        var crc = 0
        for (i in from until until) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1
                // Masking after each shift keeps the register at 8 bits.
                crc = crc and 0xFF
            }
        }
        return crc
    }
}
