/*
 * Draws the brand visuals as composables. TetherMark fits StarGeom's point list into a single
 * closed, filled path centred on the canvas. TetherWordmark shows the light or dark wordmark
 * drawable.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.caltelix.app.R
import kotlin.math.min

/** TETHERÆ mark: the star outline from [StarGeom], scaled to fit and centred. */
@Composable
fun TetherMark(modifier: Modifier = Modifier, color: Color = Theme.brand) {
    Canvas(modifier = modifier) {
        val bw = StarGeom.maxx - StarGeom.minx
        val bh = StarGeom.maxy - StarGeom.miny
        // Taking the smaller ratio keeps the star's proportions and fits the whole outline. For
        // example, a 200×100 canvas with 10×10 bounds gives scale 10, so the star is drawn
        // 100×100.
        val scale = min(size.width / bw, size.height / bh)
        // The offsets move the centre of the scaled bounds onto the canvas centre. In the example
        // above, ox = 100 − (minx + 5)·10, which leaves 50 px of empty space on each side.
        val ox = size.width / 2f - (StarGeom.minx + bw / 2f) * scale
        val oy = size.height / 2f - (StarGeom.miny + bh / 2f) * scale
        val path = Path()
        StarGeom.pts.forEachIndexed { i, p ->
            val x = p.x * scale + ox
            val y = p.y * scale + oy
            // The first point starts the outline and each later point adds a straight edge.
            // close() then joins the last point back to the first.
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        drawPath(path, color = color)
    }
}

/**
 * TETHERÆ wordmark image: the light variant by default, the dark variant when
 * [dark] is set.
 */
@Composable
fun TetherWordmark(modifier: Modifier = Modifier, dark: Boolean = false) {
    Image(
        painter = painterResource(
            if (dark) R.drawable.tether_wordmark_dark else R.drawable.tether_wordmark,
        ),
        contentDescription = "TETHER\u00C6",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
