package com.caltelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.caltelix.app.model.InteractionModel
import com.caltelix.app.net.RvdClient
import com.caltelix.app.ui.SignInScreen

@Composable
fun TetherApp(startInDemo: Boolean, realHost: String?, realCode: String?) {
    val context = LocalContext.current
    // Built on the application context so the client does not hold this Activity. It is remembered
    // so recomposition reuses one instance.
    val client = remember { RvdClient(context.applicationContext) }
    // The client is stopped when the composable leaves, so a session does not outlive the UI.
    DisposableEffect(client) { onDispose { client.stop() } }

    val model = remember { InteractionModel() }
    // This starts from the launch flag but changes later through the demo entry on sign-in and the
    // leave-demo action in settings.
    var demoMode by remember { mutableStateOf(startInDemo) }
    var route by remember { mutableStateOf(Route.DECK) }

    // Feed Picture-in-Picture what it needs to auto-enter: whether a session is
    // up, and the remote frame's size. Demo always has something to show; a
    // live session needs its first frame.
    val pipActivity = LocalContext.current as? android.app.Activity
    // PiP is only offered on the session route. This checks the launch flag startInDemo, not
    // demoMode, so entering demo from sign-in does not count as a demo session here.
    val pipAvailable = route == Route.SESSION && (startInDemo || (client.phase == com.caltelix.app.net.Phase.CONNECTED && client.hasFirstFrame))
    LaunchedEffect(pipAvailable, client.remoteW, client.remoteH) {
        RemotePip.wantsPip.value = pipAvailable
        RemotePip.remoteW.value = client.remoteW
        RemotePip.remoteH.value = client.remoteH
        pipActivity?.let { RemotePip.setAutoEnter(it, pipAvailable, client.remoteW, client.remoteH) }
    }

    // Name of the machine the current session is with — shown in the
    // "Reaching …" veil, in the session and on the watch.
    var activeName by remember { mutableStateOf("your Mac") }

    // Phone→watch bridge, started with the composition and stopped when it leaves.
    val wearLink = remember(client) { com.caltelix.app.wear.PhoneWearLink(context.applicationContext, client) }
    // Started with the composition and stopped on dispose, so each start has a matching stop.
    DisposableEffect(wearLink) { wearLink.start(); onDispose { wearLink.stop() } }
    // Keyed on phase and name, so the watch gets a push on each change. The name is set before the
    // push so the pushed state carries it.
    LaunchedEffect(client.phase, activeName) {
        wearLink.machineName = activeName
        wearLink.pushState()
    }

    // Account held → past the sign-in gate.
    var account by remember { mutableStateOf(com.caltelix.app.ui.SettingsStore.account) }

    // The Unit key runs this once, when the composable enters. Recomposition never redials the
    // launch host.
    LaunchedEffect(Unit) {
        if (realHost != null) {
            // Launched with a host (and optionally a pairing code): the code is
            // pre-staged before connecting straight away.
            activeName = "Mac"
            // A null or empty code is skipped, so the connection starts without a staged code.
            if (!realCode.isNullOrEmpty()) client.submitPairingCode(realCode)
            client.connect(realHost)
        }
    }

    // A null value means no dialog is shown. Dismissing either dialog sets its value back to null.
    var linkError by remember { mutableStateOf<String?>(null) }
    var restedNote by remember { mutableStateOf<String?>(null) }

    // This reacts only when the phase changes. A REJECTED phase while on the pairing route leaves
    // the route unchanged and raises no dialog.
    LaunchedEffect(client.phase) {
        when (client.phase) {
            // Connected — onto the session.
            com.caltelix.app.net.Phase.CONNECTED ->
                if (route != Route.SESSION) route = Route.SESSION
            // A never-seen machine: stage the code prompt.
            com.caltelix.app.net.Phase.NEEDS_CODE -> route = Route.PAIRING
            com.caltelix.app.net.Phase.REJECTED -> if (route != Route.PAIRING) {
                // If the client gives no reason for the rejection, this fixed sentence is shown
                // instead.
                linkError = client.rejectMessage ?: "That machine turned the connection away."
                route = Route.DECK
            }
            else -> {}
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {

        // Picture-in-Picture: show only the bare live remote screen.
        if (RemotePip.inPip.value) {
            // Demo has no live remote, so show the demo desktop instead.
            if (startInDemo) com.caltelix.app.ui.DemoDesktop()
            else RemoteScreenOnly(client)
            // Leaving the Box early skips the sign-in gate, the loading veil, the routes and both
            // dialogs, so Picture-in-Picture never shows them.
            return@Box
        }

        when {
            // Sign-in gates all routes. Demo needs no account; a held account skips past it.
            !demoMode && account == null -> {
                SignInScreen(
                    onDone = { account = it },
                    onDemo = {
                        com.caltelix.app.model.DeviceStore.enterDemo()
                        demoMode = true
                    },
                )
            }

            // Connecting or handshaking outside the session and pairing routes:
            // show the "Reaching…" load. Stopping drops to the deck.
            (client.phase == com.caltelix.app.net.Phase.CONNECTING ||
             client.phase == com.caltelix.app.net.Phase.HANDSHAKING) &&
                route != Route.SESSION && route != Route.PAIRING -> {
                // Back has to stop the client as well as change route. Otherwise a later CONNECTED
                // phase would jump straight to the session.
                androidx.activity.compose.BackHandler { client.stop(); route = Route.DECK }
                // These progress values are fixed steps, not measured progress: 0.35 while
                // connecting and 0.75 while handshaking.
                com.caltelix.app.ui.LoadingScreen(
                    progress = if (client.phase == com.caltelix.app.net.Phase.HANDSHAKING) 0.75f else 0.35f,
                    message = "Reaching $activeName…",
                    onCancel = { client.stop(); route = Route.DECK },
                )
            }

            else -> {
            // Routes are only reached once the sign-in gate is passed and no connection is loading
            // outside session or pairing.
            when (route) {
                Route.DECK -> com.caltelix.app.ui.DeviceDeckScreen(
                    devices = com.caltelix.app.model.DeviceStore.devices,
                    onConnect = { d ->
                        activeName = d.name
                        client.targetIsWindows = d.kind == com.caltelix.app.model.DeviceKind.WINDOWS
                        if (demoMode) { client.startDemo(); route = Route.SESSION }
                        else if (!d.deviceId.isNullOrEmpty())
                            // A record with a device id dials through the relay;
                            // otherwise connect to the host directly.
                            client.connectViaRelay(d.deviceId, d.relayAccount, d.relayToken, d.relayHost)
                        else client.connect(d.host)
                    },
                    onPair = { route = Route.PAIRING },
                    onFrost = { d -> com.caltelix.app.model.DeviceStore.toggleFrost(d.id) },
                    onRename = { d, name -> com.caltelix.app.model.DeviceStore.rename(d.id, name) },
                    onForget = { d -> com.caltelix.app.model.DeviceStore.forget(d.id) },
                    onSettings = { route = Route.SETTINGS },
                )
                Route.PAIRING -> {
                    androidx.activity.compose.BackHandler { client.stop(); route = Route.DECK }
                    com.caltelix.app.ui.PairingScreen(
                        client = client,
                        demoMode = demoMode,
                        onSubmit = { p ->
                            activeName = p.name
                            client.targetIsWindows = p.kind == com.caltelix.app.model.DeviceKind.WINDOWS
                            com.caltelix.app.model.DeviceStore.remember(p.name, p.kind, p.host, p.mac, p.deviceId, p.relayAccount, p.relayToken, p.relayHost)
                            if (demoMode) { client.startDemo(); route = Route.SESSION }
                            else {
                                // An empty code is not submitted. The connection still starts.
                                if (p.code.isNotEmpty()) client.submitPairingCode(p.code)
                                // A payload with a device id dials through the
                                // relay; otherwise connect to the host directly.
                                if (!p.deviceId.isNullOrEmpty())
                                    client.connectViaRelay(p.deviceId, p.relayAccount, p.relayToken, p.relayHost)
                                else client.connect(p.host)
                            }
                        },
                        onBackToSignIn = { account = null },
                        onExit = { client.stop(); route = Route.DECK },
                    )
                }
                Route.SESSION -> {
                    androidx.activity.compose.BackHandler { client.stop(); route = Route.DECK }
                    com.caltelix.app.ui.SessionScreen(
                        client = client,
                        model = model,
                        activeName = activeName,
                        demoMode = demoMode,
                        onStopSession = { client.stop(); route = Route.DECK },
                        onRested = { restedNote = it },
                    )
                }
                Route.SETTINGS -> {
                    // Back from settings changes the route only. It leaves the client as it is.
                    androidx.activity.compose.BackHandler { route = Route.DECK }
                    // onClose only returns to the deck and keeps the account. onSignedOut clears
                    // it, which brings the sign-in gate back.
                    com.caltelix.app.ui.SettingsScreen(
                        onClose = { route = Route.DECK },
                        onSignedOut = { account = null; route = Route.DECK },
                        onDemo = {
                            com.caltelix.app.model.DeviceStore.leaveDemo()
                            demoMode = false
                            route = Route.DECK
                        },
                    )
                }
            }

            // Shown when a machine turns the connection away.
            linkError?.let { msg ->
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { linkError = null },
                    confirmButton = { androidx.compose.material3.TextButton(onClick = { linkError = null }) { androidx.compose.material3.Text("OK") } },
                    title = { androidx.compose.material3.Text("Can't connect") },
                    text = { androidx.compose.material3.Text(msg) },
                )
            }
            // Note handed up by the session screen.
            restedNote?.let { note ->
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { restedNote = null },
                    confirmButton = { androidx.compose.material3.TextButton(onClick = { restedNote = null }) { androidx.compose.material3.Text("OK") } },
                    title = { androidx.compose.material3.Text("Taking a breath") },
                    text = { androidx.compose.material3.Text(note) },
                )
            }
            } // end else (authed + not-loading)
        }
    }
}

/** The bare live remote screen, shown alone in Picture-in-Picture. */
@Composable
private fun RemoteScreenOnly(client: com.caltelix.app.net.RvdClient) {
    // The factory runs once per view. Surface changes reach the client through the holder callback
    // rather than through recomposition.
    androidx.compose.ui.viewinterop.AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            android.view.SurfaceView(ctx).apply {
                holder.addCallback(object : android.view.SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: android.view.SurfaceHolder) {
                        // The client is handed the surface only once it exists.
                        client.setSurface(holder.surface)
                    }
                    // Size changes are ignored, so the client keeps the same surface.
                    override fun surfaceChanged(holder: android.view.SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(holder: android.view.SurfaceHolder) {
                        // The client's surface is cleared when the surface is destroyed, so it
                        // never keeps one that has been released.
                        client.setSurface(null)
                    }
                })
            }
        },
    )
}
