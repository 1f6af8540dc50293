package com.caltelix.app.ui

import androidx.compose.runtime.Composable
import com.caltelix.app.model.InteractionModel
import com.caltelix.app.net.RvdClient

/** PLACEHOLDER: to be written (issue "Session screen"). */
@Composable
fun SessionScreen(
    client: RvdClient,
    model: InteractionModel,
    activeName: String,
    demoMode: Boolean,
    onStopSession: () -> Unit,
    onRested: (String) -> Unit,
) {
}
