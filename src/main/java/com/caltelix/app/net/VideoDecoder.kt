package com.caltelix.app.net

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Video decoder: decodes the agent's VideoNAL (Annex-B) frames into a [Surface].
 *
 * The agent streams H.264/HEVC; the decoder configures on the first
 * parameter sets and renders every frame to the surface. Thread-safe.
 */
class VideoDecoder {
    /**
     * setSurface writes this without the lock, so handle must still see the latest value.
     */
    @Volatile
    private var surface: Surface? = null
    private var codec: MediaCodec? = null
    private var configured = false
    private var isH264 = false
    private val startCode = byteArrayOf(0, 0, 0, 1)
    private val info = MediaCodec.BufferInfo()

    fun setSurface(s: Surface?) {
        surface = s
        // Losing the surface tears down the codec. A later handle reconfigures once a surface and
        // parameter sets arrive.
        if (s == null) stop()
    }

    private fun annexB(nals: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        for (n in nals) {
            out.write(startCode)
            out.write(n)
        }
        return out.toByteArray()
    }

    private fun isParamSet(nal: ByteArray, h264: Boolean): Boolean {
        if (nal.isEmpty()) return false
        return if (h264) {
            // The H.264 NAL type is the low 5 bits of the first byte.
            val t = nal[0].toInt() and 0x1F
            t == 7 || t == 8 // SPS / PPS
        } else {
            // The HEVC NAL type is bits 1–6 of the first byte.
            val t = (nal[0].toInt() shr 1) and 0x3F
            t in 32..34 // VPS / SPS / PPS
        }
    }

    @Synchronized
    fun handle(header: VideoNALHeader, nals: List<ByteArray>) {
        val surf = surface ?: return
        if (!configured) {
            isH264 = header.isH264
            // The codec kind is fixed by the first configuring header. Later isH264 changes are
            // ignored until stop.
            val params = nals.filter { isParamSet(it, isH264) }
            if (params.isEmpty()) return // wait for SPS/PPS
            try {
                val mime = if (isH264) MediaFormat.MIMETYPE_VIDEO_AVC else MediaFormat.MIMETYPE_VIDEO_HEVC
                val format = MediaFormat.createVideoFormat(mime, header.width, header.height)
                // Parameter sets are passed as Annex-B, with start codes, in csd-0.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(params)))
                val c = MediaCodec.createDecoderByType(mime)
                codec = c
                c.configure(format, surf, null, 0)
                c.start()
                configured = true
            } catch (_: Exception) {
                // If setup fails, the created codec is released and state stays unconfigured, so
                // the next packet carrying parameter sets retries with a fresh one.
                try { codec?.release() } catch (_: Exception) {}
                codec = null
                return
            }
        }
        val c = codec ?: return
        // In the configuring packet, parameter-set NALs are queued again along with the frame
        // data.
        val payload = annexB(nals)
        try {
            // This waits up to 10 ms for an input buffer. If none frees up, the frame is dropped.
            val inIdx = c.dequeueInputBuffer(10_000)
            if (inIdx >= 0) {
                val buf = c.getInputBuffer(inIdx)!!
                buf.clear()
                buf.put(payload)
                c.queueInputBuffer(inIdx, 0, payload.size, header.ptsUs, 0)
            }
            // Render any decoded frames to the surface (non-blocking drain).
            var outIdx = c.dequeueOutputBuffer(info, 0)
            while (outIdx >= 0) {
                c.releaseOutputBuffer(outIdx, true)
                outIdx = c.dequeueOutputBuffer(info, 0)
            }
        } catch (_: Exception) {
            // codec errors drop the frame
        }
    }

    @Synchronized
    fun stop() {
        try {
            // Teardown errors are swallowed so the fields below are always reset.
            codec?.stop()
            codec?.release()
        } catch (_: Exception) {
        }
        codec = null
        configured = false
    }
}
