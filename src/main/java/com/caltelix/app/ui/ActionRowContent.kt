/*
 * Fills a row with a title that takes up all the free width, then an optional trailing value with
 * a chevron, then an optional small spinner while busy.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ActionRowContent(
    danger: Boolean,
    accent: Boolean,
    title: String,
    trailing: String?,
    busy: Boolean,
) {
    // danger takes priority over accent, so setting both still gives the danger colour; setting
    // neither gives the plain sheet text colour.
    Text(
        text = title,
        color = if (danger) Theme.sheetDanger else if (accent) Theme.accent else Theme.sheetText,
        fontSize = 16.sp,
        modifier = Modifier.weight(1f)
    )
    // A null trailing value hides both the text and its chevron.
    if (trailing != null) {
        Text(
            text = trailing,
            color = Theme.sheetTextDim,
            fontSize = 15.sp
        )
        Spacer(modifier = Modifier.width(8.dp))
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = Theme.sheetLabel,
            modifier = Modifier.size(16.dp)
        )
    }
    // Independent of trailing, so a value and the spinner can show together.
    if (busy) {
        CircularProgressIndicator(
            color = Theme.accent,
            strokeWidth = 2.dp,
            modifier = Modifier.size(16.dp)
        )
    }
}
