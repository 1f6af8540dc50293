package com.caltelix.app.model

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Output-token meter: it grows with the video bytes received and converts
 * them to tokens at a fixed rate.
 */
object UsageMeter {
    private const val FLUSH = 1024L * 1024L
    private const val KEY = "tether.usage.rxBytes"
    private var prefs: SharedPreferences? = null

    var bytes by mutableStateOf(0L)
        private set
    /**
     * Integer division, e.g. 2,621,440 bytes (2.5 MB) gives 2 tokens.
     */
    val tokens: Long get() = bytes / FLUSH // 1 output token per 1 MB of video received

    /** Reload the persisted all-time video-data total. */
    fun init(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("caltelix", Context.MODE_PRIVATE)
        prefs = p
        bytes = p.getLong(KEY, 0L)
    }

    fun addVideoBytes(n: Int) {
        // Zero or negative counts are ignored.
        if (n <= 0) return
        // Bytes gained since the last 1 MB boundary stay only in memory until the next crossing.
        val beforeUnit = bytes / FLUSH
        bytes += n
        // Persist whenever a whole token unit accrues (~every 1 MB), keeping
        // the write rate bounded.
        if (bytes / FLUSH != beforeUnit) prefs?.edit()?.putLong(KEY, bytes)?.apply()
    }
}
