package com.caltelix.app.ui

import androidx.compose.runtime.Composable
import com.caltelix.app.net.PairPayload
import com.caltelix.app.net.RvdClient

/** PLACEHOLDER: to be written (issue "Pairing screen"). */
@Composable
fun PairingScreen(
    client: RvdClient,
    demoAllowed: Boolean,
    onSubmit: (PairPayload) -> Unit,
    onBackToSignIn: () -> Unit,
    onExit: () -> Unit,
) {
}
