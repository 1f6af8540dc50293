package com.caltelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltelix.app.net.AccountApi
import com.caltelix.app.net.PairPayload
import com.caltelix.app.net.Phase
import com.caltelix.app.net.RvdClient
import kotlinx.coroutines.launch

/**
 * Share codes carry no stated length; they are read as six letters or digits, like the machine's
 * own pairing codes. Separators typed between them do not count (AccountApi.shareCodeLength).
 */
private const val SHARE_CODE_LENGTH = 6

/**
 * Pairs a machine from a tether://pair link or a share code, and takes the pairing code a machine
 * asks for (phase NEEDS_CODE). Connecting itself is the caller's job, in onSubmit.
 */
@Composable
fun PairingScreen(
    client: RvdClient,
    demoMode: Boolean,
    onSubmit: (PairPayload) -> Unit,
    onBackToSignIn: () -> Unit,
    onExit: () -> Unit,
) {
    var link by remember { mutableStateOf("") }
    var shareCode by remember { mutableStateOf("") }
    var pairingCode by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // TetherApp shows no "Reaching…" veil on this route, so the progress is shown here.
    if (client.phase == Phase.CONNECTING || client.phase == Phase.HANDSHAKING) {
        LoadingScreen(
            progress = if (client.phase == Phase.HANDSHAKING) 0.75f else 0.35f,
            message = "Pairing\u2026",
            onCancel = onExit,
        )
        return
    }
    // Nor does it raise a dialog for a rejection here: its reason is shown in the banner.
    val banner = error ?: client.rejectMessage.takeIf { client.phase == Phase.REJECTED }

    Box(Modifier.fillMaxSize().background(Theme.brandGround)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(48.dp))
            TetherMark(Modifier.size(96.dp), Theme.brandAccent)

            if (client.phase == Phase.NEEDS_CODE) {
                // A machine that has never seen this phone waits for the code it shows.
                Note("Enter the pairing code shown on the machine.")
                Field("Pairing code", pairingCode) { pairingCode = it; error = null }
                Primary("Pair") { if (pairingCode.isNotEmpty()) client.submitPairingCode(pairingCode) }
            } else {
                Note("Paste the pairing link from the machine.")
                Field("tether://pair?\u2026", link) { link = it; error = null }
                Primary("Pair") {
                    PairPayload.parse(link)?.let(onSubmit)
                        ?: run { error = "That isn't a pairing link." }
                }
                // Demo has no account server to claim a code from.
                if (!demoMode) {
                    Note("Or type the share code it shows.")
                    Field("Share code", shareCode) { typed ->
                        shareCode = typed
                        error = null
                        // Claimed as soon as the code is complete; the busy flag stops a second
                        // claim while one is in flight.
                        if (!busy && AccountApi.shareCodeLength(typed) == SHARE_CODE_LENGTH) {
                            busy = true
                            scope.launch {
                                try {
                                    val p = PairPayload.parse(AccountApi.claim(typed.filter { it.isLetterOrDigit() }))
                                    busy = false
                                    if (p != null) onSubmit(p) else error = "That code didn't return a machine."
                                } catch (e: Exception) {
                                    busy = false
                                    // Failure messages are written for the screen; others may carry none.
                                    error = e.message ?: "Could not reach the relay."
                                }
                            }
                        }
                    }
                    if (busy) Note("Checking the code\u2026")
                }
            }

            banner?.let {
                Text(
                    text = it,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Theme.brandCardHi)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Theme.onBrand,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                Quiet("Back to sign-in", onBackToSignIn)
                Quiet("Not now", onExit)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun Note(text: String) {
    Text(text = text, color = Theme.onBrand.copy(alpha = 0.75f), fontSize = 14.sp, textAlign = TextAlign.Center)
}

/** The accent button of the sign-in screen. */
@Composable
private fun Primary(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.brandAccent)
            .clickable(onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = Theme.onBrandAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Quiet(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier.clickable(onClick = onClick).padding(10.dp),
        color = Theme.onBrand,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
