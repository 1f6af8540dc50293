/*
 * Draws the week screen's empty state: a centered column with a clock icon, a semibold heading,
 * and a dimmer line saying that minutes spent typing, tapping or scrolling are counted. It is
 * stored as lambda_2 of WeekScreenSingletons and takes a ColumnScope that it does not read.
 */
package com.caltelix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QueryBuilder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object WeekLambda2 : @Composable (ColumnScope) -> Unit {
  @Composable
  public override fun invoke(columnScope: ColumnScope) {
      // The column is full width with 30dp of padding at the top and bottom. spacedBy puts 12dp
      // between each pair of its three children, which adds up to 24dp.
      Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // contentDescription is null, so accessibility services skip the icon, and the text below
        // carries the meaning.
        Icon(imageVector = Icons.Filled.QueryBuilder,
            contentDescription = null, modifier = Modifier.size(40.dp),
            tint = Theme.accent)
        Text(
          text = "Nothing measured yet",
          color = Theme.sheetText,
          fontSize = 19.sp,
          fontWeight = FontWeight.SemiBold,
        )
        Text(
          text = "Connect to a machine and do some work. Minutes you actually spend typing, tapping or scrolling get counted here.",
          color = Theme.sheetTextDim,
          fontSize = 14.sp,
          textAlign = TextAlign.Center,
        )
      }
  }
}
