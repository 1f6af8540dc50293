package com.caltelix.app.net

/** Q16.16 fixed-point: pixels * 2^16, rounded. */
object Q1616 {
    /**
     * For example, 1.5 px gives 1.5 * 65536 = 98304, and -0.5 px gives -32768.
     */
    fun encode(pixels: Double): Int = Math.round(pixels * 65536.0).toInt()
}
