/*
 * Fills a link row with a title that takes all the free width, followed by a small north-east
 * arrow.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.LinkRowContent(
    title: String,
) {
    Text(
        text = title,
        color = Theme.sheetText,
        fontSize = 16.sp,
        modifier = Modifier.weight(1f)
    )
    // Unlike ActionRowContent, the arrow always shows and there is no trailing text or spinner;
    // the icon is 14dp, not 16dp.
    Icon(
        imageVector = Icons.Filled.NorthEast,
        contentDescription = null,
        tint = Theme.sheetLabel,
        modifier = Modifier.size(14.dp)
    )
}
