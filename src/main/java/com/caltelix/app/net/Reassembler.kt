package com.caltelix.app.net

import java.io.ByteArrayOutputStream

/**
 * Rebuilds fragmented frames from [FragmentHeader] slices.
 *
 * Duplicate delivery is deduped by slice index. The in-flight map is bounded:
 * when it exceeds [MAX_INFLIGHT] the stalest (lowest frame_id) partial is
 * evicted so a stream of never-completing fragments cannot grow memory. On
 * completion all strictly-older partials are evicted as well — once a newer
 * frame has fully arrived, any older partial can never be needed again.
 *
 * Not thread-safe: confine to one thread.
 */
class Reassembler {

    private class Pending(val count: Int) {
        val parts = HashMap<Int, ByteArray>()
        var have = 0
    }

    private val inflight = HashMap<Long, Pending>()

    /**
     * Feeds one fragment slice.
     *
     * @param frag      header for this slice, or null for a never-fragmented
     *                  frame (returned as-is).
     * @param slice     this fragment's payload bytes.
     * @return          the fully reassembled frame bytes when all fragments have
     *                  arrived (the partial is consumed), or null to keep
     *                  waiting. Never-fragmented frames are returned immediately.
     */
    fun add(frag: FragmentHeader?, slice: ByteArray): ByteArray? {
        if (frag == null) return slice
        if (frag.fragCount <= 1) return slice
        // A negative index is dropped before getOrPut, so it never creates a partial for its
        // frame.
        if (frag.fragIndex < 0) return null

        // The first slice seen for a frameId fixes the count; later slices are checked against it,
        // not against their own fragCount.
        val p = inflight.getOrPut(frag.frameId) { Pending(frag.fragCount) }

        if (frag.fragIndex >= p.count) return null
        // A duplicate index keeps the first copy and does not bump have, so have counts distinct
        // indices in 0 until count.
        if (!p.parts.containsKey(frag.fragIndex)) {
            p.parts[frag.fragIndex] = slice
            p.have++
        }
        if (p.have < p.count) {
            // Bound in-flight: evict the stalest partial if we are over budget.
            while (inflight.size > MAX_INFLIGHT) {
                val oldest = inflight.keys.minOrNull() ?: break
                // The frame just fed is never evicted; if it is the lowest id, eviction stops and
                // the map can stay above the bound.
                if (oldest == frag.frameId) break
                inflight.remove(oldest)
            }
            return null
        }

        // Complete — assemble the frame.
        inflight.remove(frag.frameId)
        // Evict any older partials that can no longer be needed.
        val stale = inflight.keys.filter { it < frag.frameId }
        // The keys are copied by filter first, so removing them does not modify the map while it
        // is being iterated.
        for (k in stale) inflight.remove(k)
        val out = ByteArrayOutputStream()
        // have == count with distinct in-range indices means every part is present. For example,
        // slices of 1200, 1200 and 400 bytes join into 2800.
        for (i in 0 until p.count) p.parts[i]?.let { out.write(it) }
        return out.toByteArray()
    }

    private companion object {
        /** Hard bound on simultaneously-inflight frames. */
        const val MAX_INFLIGHT = 24
    }
}
