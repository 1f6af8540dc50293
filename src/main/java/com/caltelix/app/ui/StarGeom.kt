package com.caltelix.app.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The star mark's polygon, derived from the raw asset points: the inner (odd) points are
 * pushed 5% outward, the outer (even) points are blunted, then a 22-unit corner fillet is
 * applied across the whole mark so the silhouette is consistently soft while the blunted
 * facets stay visible.
 */
internal object StarGeom {
    /**
     * Midpoint of the apexes: x = (90.35 + 684.67) / 2 = 387.51, y = (57.70 + 718.07) / 2 =
     * 387.885.
     */
    private const val cx = 387.51f
    private const val cy = 387.885f

    /** The asset's 24 raw points (outer = even indices, starting at the top apex). */
    private val raw: List<Offset> = listOf(
        Offset(387.51f, 57.70f), Offset(407.52f, 304.88f), Offset(536.09f, 101.94f),
        Offset(442.20f, 327.12f), Offset(644.86f, 222.80f), Offset(462.22f, 365.65f),
        Offset(684.67f, 387.89f), Offset(462.22f, 410.13f), Offset(644.86f, 552.97f),
        Offset(442.20f, 448.65f), Offset(536.09f, 673.83f), Offset(407.52f, 470.89f),
        Offset(387.51f, 718.07f), Offset(367.50f, 470.89f), Offset(238.93f, 673.83f),
        Offset(332.81f, 448.65f), Offset(130.16f, 552.97f), Offset(312.80f, 410.13f),
        Offset(90.35f, 387.89f), Offset(312.80f, 365.65f), Offset(130.16f, 222.80f),
        Offset(332.81f, 327.12f), Offset(238.93f, 101.94f), Offset(367.50f, 304.88f))

    /** Final rounded polygon vertices. The inner (odd) points are stretched 5% radially from
     *  the center before blunting (cut 120) and the global 22-unit corner round. */
    val pts: List<Offset> = rounded(
        blunt(
            raw.mapIndexed { i, p ->
                if (i % 2 == 1) {
                    // Example: x 407.52 is 20.01 from cx, which becomes 21.01, so the new x is
                    // 408.52.
                    Offset(cx + (p.x - cx) * 1.05f, cy + (p.y - cy) * 1.05f)
                } else p
            },
            120f,
        ),
        22f,
    )

    // Bounding box (canvas units), memoized once.
    val minx: Float = pts.minOf { it.x }
    /**
     * Taken from the rounded polyline, which never reaches the corners, so the box sits slightly
     * inside the raw points.
     */
    val maxx: Float = pts.maxOf { it.x }
    val miny: Float = pts.minOf { it.y }
    val maxy: Float = pts.maxOf { it.y }

    /** Cut off every even (outer) point: each becomes the pair of points [cut] along the
     *  edges to its previous and next neighbours. */
    private fun blunt(pts: List<Offset>, cut: Float): List<Offset> {
        val n = pts.size
        val out = mutableListOf<Offset>()
        for (i in 0 until n) {
            // Indices wrap, so the previous point of index 0 is index 23.
            val p = pts[(i - 1 + n) % n]; val c = pts[i]; val nx = pts[(i + 1) % n]
            // Each of the 12 even points becomes two, so 24 points become 36 and the winding order
            // is kept.
            if (i % 2 == 0) {
                // The floor of 1 avoids dividing by zero when two points coincide.
                val a = max(1f, hypot(p.x - c.x, p.y - c.y))
                val b = max(1f, hypot(nx.x - c.x, nx.y - c.y))
                out += Offset(c.x + (p.x - c.x) / a * cut, c.y + (p.y - c.y) / a * cut)
                out += Offset(c.x + (nx.x - c.x) / b * cut, c.y + (nx.y - c.y) / b * cut)
            } else out += c
        }
        return out
    }

    /** Round every vertex with a quadratic curve starting [d] along each edge (at most half the
     *  edge), returning a dense polyline (sampled at [samples] steps per corner). Closed (wraps). */
    private fun rounded(pts: List<Offset>, d: Float, samples: Int = 8): List<Offset> {
        val n = pts.size
        val out = mutableListOf<Offset>()
        for (i in 0 until n) {
            val p = pts[(i - 1 + n) % n]; val c = pts[i]; val nx = pts[(i + 1) % n]
            val a = max(1f, hypot(p.x - c.x, p.y - c.y))
            val b = max(1f, hypot(nx.x - c.x, nx.y - c.y))
            // Capped at half the edge, so the two curves sharing an edge meet at most at its
            // midpoint.
            val off = min(d, a * 0.5f)
            val offB = min(d, b * 0.5f)
            val p1 = Offset(c.x + (p.x - c.x) / a * off, c.y + (p.y - c.y) / a * off)
            val p2 = Offset(c.x + (nx.x - c.x) / b * offB, c.y + (nx.y - c.y) / b * offB)
            // The range includes samples, so each corner adds samples + 1 points: 36 corners × 9 =
            // 324.
            for (s in 0..samples) {
                val t = s.toFloat() / samples.toFloat()
                val mt = 1f - t
                // Quadratic Bézier with c as its control point: it runs from p1 to p2 and does not
                // pass through c.
                out += Offset(
                    mt * mt * p1.x + 2f * mt * t * c.x + t * t * p2.x,
                    mt * mt * p1.y + 2f * mt * t * c.y + t * t * p2.y,
                )
            }
        }
        return out
    }
}
