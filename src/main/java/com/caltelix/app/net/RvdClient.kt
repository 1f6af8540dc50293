package com.caltelix.app.net

import android.content.Context
import android.util.Log
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caltelix.app.ui.Mods
import com.caltelix.app.ui.SettingsStore
import com.caltelix.app.ui.TimeTracker
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Connection manager for the Android receiver: the on-device demo (`startDemo`), the
 * direct LAN agent (`connect`, UDP video/input + TCP control) and the relay path
 * (`connectViaRelay`, everything over one TLS control stream).
 */
class RvdClient(context: Context) {
    var phase by mutableStateOf(Phase.DISCONNECTED); private set
    /** Whether the connected target is Windows. Drives Copy/Paste/Undo/Lock/search shortcuts. */
    var targetIsWindows: Boolean = false
    var latencyMs by mutableStateOf(0); private set
    var fps by mutableStateOf(0); private set
    var reconnecting by mutableStateOf(false)
    var rejectMessage by mutableStateOf<String?>(null); private set
    var remoteW by mutableStateOf(1470); private set
    var remoteH by mutableStateOf(956); private set
    var hasFirstFrame by mutableStateOf(false); private set

    /** Trackpad sensitivity multiplier. */
    val trackpadSensitivity: Float = 1.7f

    private val security = ClientSecurity(context)

    private val decoder = VideoDecoder()
    private val reasm = Reassembler()
    private var session: SecureSession? = null
    private var sessionId = 0L

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Network state ────────────────────────────────────────────────
    private var gen = 0
    private var host = "10.0.2.2"
    private var control: Socket? = null
    private var videoSock: DatagramSocket? = null
    private var inputSock: DatagramSocket? = null
    @Volatile private var peerAddr: InetAddress? = null
    private var controlSeq = 0L
    private var inputSeq = 0L

    // ── Handshake scratch ────────────────────────────────────────────
    private var eph: EphemeralKey? = null
    private var pendingKeys: SessionKeys? = null
    private var pendingChanbind: ByteArray? = null
    private var pendingTranscript: ByteArray? = null
    private var pendingAgentPub: ByteArray? = null
    private var enteredCode: String? = null

    // ── Watchdog / keyframe ──────────────────────────────────────────
    // Written from the video + ping coroutines, read from the send path — @Volatile so a
    // recovered session reads the right frame id / timestamps.
    @Volatile private var lastVideoFrameId = 0L
    @Volatile private var lastFrameAtMs = 0L
    @Volatile private var lastKeyframeReqAtMs = 0L
    private var framesThisSec = 0

    /**
     * State changes are posted to the main thread and happen later. Code on the IO threads that
     * reads phase right after calling this may still see the old value.
     */
    private fun ui(block: () -> Unit) {
        scope.launch(Dispatchers.Main) { block() }
    }

    // ── Public entry points ──────────────────────────────────────────

    fun setSurface(s: Surface?) {
        decoder.setSurface(s)
        // A new surface has no picture yet: ask for a fresh keyframe.
        if (s != null) requestKeyframe()
    }

    /** Pairing code typed by the user: finish a waiting handshake, or start a new connect when the
     *  machine asked for it. Otherwise the code is only staged for the connect that follows (as
     *  TetherApp does): a connect from here too would race that one for the shared sockets and keys. */
    fun submitPairingCode(code: String) {
        enteredCode = code
        security.pairingCode = code
        // A non-null transcript means HELLO_ACK was already handled on this connection, so the
        // code can answer it without reconnecting.
        if (pendingTranscript != null) {
            scope.launch { decideAuth() }
        } else if (phase == Phase.NEEDS_CODE) {
            connect(host)
        }
    }

    fun connect(host: String) {
        if (host.isBlank()) {
            // No stored address — never fall back to the emulator host.
            ui {
                phase = Phase.REJECTED
                rejectMessage = "No address for that machine. Pair it again while you're on the same Wi-Fi."
            }
            return
        }
        this.host = host
        isRelay = false
        // Every connect, stop or hard reject bumps gen. Loops compare it against their own g and
        // end once a newer attempt or a teardown has taken over.
        val g = ++gen
        ui { phase = Phase.CONNECTING; rejectMessage = null }
        scope.launch {
            var consecutiveFailures = 0
            while (g == gen) {
                val wasConnected = runConnection(g)
                if (g != gen) break
                if (wasConnected) { consecutiveFailures = 0; ui { reconnecting = true; phase = Phase.CONNECTING } }
                else if (++consecutiveFailures >= MAX_CONNECT_ATTEMPTS) break
                // After a failed attempt, the loop waits 1 s while fewer than 5 failures have
                // piled up, and 2 s after that. It gives up after 12 consecutive failures, and any
                // established session resets the count.
                kotlinx.coroutines.delay(if (consecutiveFailures < 5) 1000L else 2000L)
                if (g != gen) break
            }
            if (g == gen && session == null) {
                ui { phase = Phase.REJECTED; rejectMessage = "Couldn't reach $host. Check the machine is awake, on this network, and that TETHER\u00c6 is running on it." }
            }
        }
    }

    /** Reach the published machine `room` through the relay instead of the direct LAN path.
     *  Explicit [account]/[token] (with an optional [relayAddr]) override the signed-in
     *  [SettingsStore] state. */
    fun connectViaRelay(room: String, account: String? = null, token: String? = null, relayAddr: String? = null) {
        if (room.isBlank()) {
            ui { phase = Phase.REJECTED; rejectMessage = "That machine didn't publish an id to reach it by." }
            return
        }
        isRelay = true
        relayRoom = room
        // Explicit creds win; otherwise fall back to the signed-in SettingsStore state.
        val identity = if (!account.isNullOrEmpty() && !token.isNullOrEmpty()) {
            val (rh, rp) = RelayIdentity.parseAddr(relayAddr) ?: (RelayIdentity.DEFAULT_HOST to RelayIdentity.DEFAULT_PORT)
            RelayIdentity(account, token, rh, rp)
        } else {
            RelayIdentity(
                SettingsStore.relayAccount ?: "", SettingsStore.relayToken ?: "",
                SettingsStore.relayHost, SettingsStore.relayPort
            )
        }
        relayIdentity = identity
        val g = ++gen
        ui { phase = Phase.CONNECTING; rejectMessage = null }
        scope.launch {
            var consecutiveFailures = 0
            while (g == gen) {
                val wasConnected = runRelayConnection(g)
                if (g != gen) break
                if (wasConnected) { consecutiveFailures = 0; ui { reconnecting = true; phase = Phase.CONNECTING } }
                else if (++consecutiveFailures >= MAX_CONNECT_ATTEMPTS) break
                // Same schedule as the direct path: 1 s for the early failures, then 2 s, and it
                // stops after 12 failures in a row.
                kotlinx.coroutines.delay(if (consecutiveFailures < 5) 1000L else 2000L)
                if (g != gen) break
            }
            if (g == gen && session == null) {
                ui { phase = Phase.REJECTED; rejectMessage = "Couldn't reach that machine through the relay. Check it's awake and online, and that TETHER\u00c6 is running on it." }
            }
        }
    }

    // ── Relay path state ────────────────────────────────────────────
    /** Whether the active connection is the relay path (suppresses direct-LAN UDP). */
    @Volatile private var isRelay = false
    /** The room we registered (the published machine id). */
    private var relayRoom = ""
    /** The relay identity for THIS connect. `host`/`port` are mutable so a REDIRECT can
     *  re-point a reconnect attempt at a different relay. */
    private var relayIdentity = RelayIdentity()

    /** Trust-pin key: the room on the relay path, the host on the LAN path. */
    private val trustKey get() = if (isRelay && relayRoom.isNotBlank()) relayRoom.lowercase() else host

    /** Edit-shortcut modifier: Windows uses Ctrl (2), Apple uses Command (8), by the target OS. */
    private val editMod get() = if (targetIsWindows) Mods.CTRL else Mods.CMD

    /** Connect the relay control socket + run the session. Returns whether it established. */
    private suspend fun runRelayConnection(g: Int): Boolean {
        var established = false
        var sock: SSLSocket? = null
        try {
            val id = relayIdentity
            val raw = Socket()
            raw.tcpNoDelay = true
            raw.connect(InetSocketAddress(id.host, id.port), 8_000)
            // Client-side TLS to the relay endpoint; verify the hostname so an arbitrary
            // certificate can't stand in for the relay.
            val ctx = SSLContext.getInstance("TLS").apply { init(null, null, null) }
            sock = ctx.socketFactory.createSocket(raw, id.host, id.port, true) as SSLSocket
            sock.sslParameters = sock.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            sock.startHandshake()

            // On the relay path the UDP sockets are null. Video arrives on the control stream and
            // input is written to it.
            control = sock; videoSock = null; inputSock = null; session = null
            controlSeq = 0; inputSeq = 0
            ui { phase = Phase.HANDSHAKING }

            // Register the room with the relay: account-scoped (v2) when the identity carries
            // an account, else v1.
            val reg = if (id.isAccountScoped()) RelayRegister.encodeV2(RelayRole.CLIENT, id.account, relayRoom, id.token, ByteArray(0))
                      else RelayRegister.encodeV1(RelayRole.CLIENT, relayRoom)
            val out = sock.getOutputStream()
            out.write(reg); out.flush()

            // Read the relay preamble (pairing nonce or REDIRECT), then the control stream.
            // A REDIRECT re-points the NEXT attempt at another relay.
            val redirect = readRelayPreambleThenControl(g, sock)
            established = session != null
            if (redirect != null && g == gen) {
                // id is the same object as relayIdentity, so changing its host and port re-points
                // the next retry in the connectViaRelay loop.
                RelayIdentity.parseAddr(redirect)?.let { (h, p) ->
                    id.host = h; id.port = p
                    Log.i("RvdClient", "relay redirect → $h:$p")
                }
            }
        } catch (e: Exception) {
            Log.e("RvdClient", "relay connection failed: $e", e)
            established = session != null
            if (g == gen) markReconnecting()
        } finally {
            try { sock?.close() } catch (_: Exception) {}
            if (g == gen) { session = null; hasFirstFrame = false; lastVideoFrameId = 0 }
        }
        return established
    }

    /** Consume a leading pairing nonce or a REDIRECT to another relay. Accumulate until we
     *  can decide, then send HELLO and read the control stream. Returns a `"host:port"` if a
     *  REDIRECT arrived this attempt, else null. */
    private fun readRelayPreambleThenControl(g: Int, s: Socket): String? {
        val ins = s.getInputStream()
        var acc = ByteArray(16_384); var have = 0
        val buf = ByteArray(65_536)
        var resolved = false; var helloSent = false
        while (g == gen) {
            val n = ins.read(buf); if (n < 0) break
            // The buffer doubles, or grows to exactly what is needed if that is larger. For
            // example, with a size of 16,384, have 10,000 and n 65,536, it grows to 75,536. Past
            // 16 MiB the read loop ends.
            if (have + n > acc.size) {
                if (have + n > MAX_CONTROL_BUFFER) break
                acc = acc.copyOf(maxOf(acc.size * 2, have + n))
            }
            System.arraycopy(buf, 0, acc, have, n); have += n
            while (true) {
                if (!resolved) {
                    // The preamble is parsed only once per attempt. After that, the loop goes
                    // straight to draining control frames.
                    when (val p = RelayRegister.parsePreamble(acc, have)) {
                        is RelayRegister.Preamble.NeedMore -> break              // wait for more bytes
                        is RelayRegister.Preamble.Redirect -> return p.addr      // re-homed relay
                        is RelayRegister.Preamble.Nonce -> {
                            // Drop the nonce; any post-nonce control bytes stay to be drained.
                            val rest = have - p.consumed
                            // Bytes after the nonce are shifted to the front so the first control
                            // frame lines up at offset 0.
                            System.arraycopy(acc, p.consumed, acc, 0, rest)
                            have = rest
                        }
                        is RelayRegister.Preamble.Passthrough -> {}
                    }
                    resolved = true
                }
                // HELLO goes out only after the preamble is resolved, so a REDIRECT returns before
                // any handshake starts on this relay.
                if (!helloSent) { helloSent = true; sendHello() }  // send HELLO exactly once
                val drained = drainControl(acc, have)
                if (drained > 0) {
                    val rest = have - drained
                    System.arraycopy(acc, drained, acc, 0, rest)
                    have = rest
                    continue
                }
                break
            }
        }
        // The stream ended before HELLO went out: still send it on a current attempt.
        if (!helloSent && g == gen) sendHello()
        return null
    }

    /** Offline preview shown when no real machine is reachable yet. */
    fun startDemo() {
        ui { phase = Phase.CONNECTED; latencyMs = 22; fps = 60; reconnecting = false }
        var i = 0
        val lats = intArrayOf(22, 24, 19, 27, 21, 23)
        // Launched from the main thread once the posted CONNECTED has landed, which the loop reads.
        ui { scope.launch {
            // This runs only until a real session appears or the phase leaves CONNECTED. Latency
            // cycles through lats, for example i = 1 shows 24 and i = 6 wraps back to 22.
            while (phase == Phase.CONNECTED && session == null) {
                kotlinx.coroutines.delay(2000)
                i++
                ui { latencyMs = lats[i % lats.size]; fps = 60 }
            }
        } }
    }

    fun stop() {
        TimeTracker.sessionEnded()   // disconnects close the open time slice
        // Bumping gen ends every loop tagged with the old value. Closing the sockets unblocks
        // reads that are waiting.
        gen++
        try { control?.close() } catch (_: Exception) {}
        try { videoSock?.close() } catch (_: Exception) {}
        try { inputSock?.close() } catch (_: Exception) {}
        control = null; videoSock = null; inputSock = null; session = null; pendingTranscript = null
        isRelay = false; relayRoom = ""   // tear the relay path down; the next connect picks direct/relay fresh
        decoder.stop()
        ui { phase = Phase.DISCONNECTED; reconnecting = false }
    }

    // ── Connection ───────────────────────────────────────────────────

    private suspend fun runConnection(g: Int): Boolean {
        var established = false
        try {
            Log.i("RvdClient", "connect → $host:${Rvd.CONTROL_PORT}")
            // Fresh sockets per attempt; close the old ones first.
            try { control?.close() } catch (_: Exception) {}
            try { videoSock?.close() } catch (_: Exception) {}
            try { inputSock?.close() } catch (_: Exception) {}
            val addr = InetAddress.getByName(host); peerAddr = addr
            inputSock = DatagramSocket()
            // The video socket tries a fixed local port first and falls back to any free port if
            // binding fails.
            try { videoSock = DatagramSocket(Rvd.VIDEO_PORT) }
            catch (e: Exception) { Log.w("RvdClient", "video bind ${Rvd.VIDEO_PORT} failed: $e"); videoSock = DatagramSocket() }
            // The receive loop starts before the TCP connect so video datagrams arriving early are
            // read.
            startVideoLoop(g)

            val sock = Socket()
            sock.tcpNoDelay = true
            sock.connect(InetSocketAddress(addr, Rvd.CONTROL_PORT), 5000)
            control = sock
            Log.i("RvdClient", "TCP connected; sending HELLO")
            ui { phase = Phase.HANDSHAKING }
            session = null; controlSeq = 0

            // One-byte datagram from the video socket to the agent's video port.
            try { videoSock?.send(DatagramPacket(byteArrayOf(0), 1, addr, Rvd.VIDEO_PORT)) } catch (_: Exception) {}
            sendHello()
            readControlLoop(g, sock)
            established = session != null
        } catch (e: Exception) {
            Log.e("RvdClient", "connection failed: $e", e)
            established = session != null
            if (g == gen) markReconnecting()
        } finally {
            // Clear transient session state.
            if (g == gen) { session = null; hasFirstFrame = false; lastVideoFrameId = 0 }
        }
        return established
    }

    private fun sendHello() {
        val e = EphemeralKey(); eph = e
        val hello = Hello(
            1,
            security.deviceId,
            security.identity.publicKey,
            e.publicKey,
            1,
            "Android",
        )
        sendControlCleartext(hello.encode(), ControlType.HELLO)
    }

    private fun readControlLoop(g: Int, sock: Socket) {
        val ins = sock.getInputStream()
        val buf = ByteArray(65536)
        var acc = ByteArray(16384); var have = 0
        while (g == gen) {
            val n = ins.read(buf); if (n < 0) break
            if (have + n > acc.size) {
                if (have + n > MAX_CONTROL_BUFFER) { Log.e("RvdClient", "control buffer overrun"); break }
                acc = acc.copyOf(maxOf(acc.size * 2, have + n))
            }
            System.arraycopy(buf, 0, acc, have, n); have += n
            val drained = drainControl(acc, have)
            if (drained > 0) {
                val rest = have - drained
                System.arraycopy(acc, drained, acc, 0, rest)
                have = rest
            }
        }
        if (g == gen) markReconnecting()
    }

    /** Flag a dropped session as reconnecting, if it was live. */
    private fun markReconnecting() = ui {
        if (phase == Phase.CONNECTED) reconnecting = true
    }

    // ── Frame parsing: 12-byte common header, plus a 16-byte tag when sealed. ──
    private fun drainControl(buf: ByteArray, len: Int): Int {
        var off = 0
        while (len - off >= CommonHeader.SIZE) {
            // Each candidate frame starts with a 12-byte header. If it doesn't decode, the scan
            // moves one byte forward to resynchronise rather than dropping the buffer.
            val h = CommonHeader.decode(buf.copyOfRange(off, off + CommonHeader.SIZE))
            if (h == null) { off++; continue }
            val encrypted = (h.flags and Flags.ENCRYPTED_APP) != 0
            val tag = if (encrypted) 16 else 0
            // For example, a sealed frame with length 100 takes 12 + 100 + 16 = 128 bytes. The
            // total <= 0 check catches a length large enough to wrap the Int sum negative.
            val total = CommonHeader.SIZE + h.length + tag
            if (total <= 0 || total > MAX_CONTROL_FRAME) { off++; continue }
            // A partial frame stops the scan. The caller keeps those bytes and retries once more
            // data arrives.
            if (len - off < total) break
            val frame = buf.copyOfRange(off, off + total)
            if (isRelay && h.stream == Stream.VIDEO) {
                // Over the relay, video frames share the control stream.
                onVideoDatagram(frame)
            } else {
                // Sealed frames are only opened with a live session; before it, only the
                // handshake types may arrive in cleartext. Anything else is dropped.
                val s = session
                if (encrypted) {
                    if (s != null) {
                        val opened = s.openFrame(frame)
                        if (opened != null) handleControl(opened.first.msgType, opened.third)
                    }
                } else if (s == null && h.msgType in HANDSHAKE_TYPES) {
                    handleControl(h.msgType, frame.copyOfRange(CommonHeader.SIZE, CommonHeader.SIZE + h.length))
                } else {
                    Log.w("RvdClient", "dropped unauthenticated control frame type=${h.msgType}")
                }
            }
            off += total
        }
        // This returns the number of bytes consumed, which the caller shifts off the front of its
        // buffer. Anything past that is an incomplete frame.
        return off
    }

    private fun handleControl(msgType: Int, payload: ByteArray) {
        when (msgType) {
            ControlType.HELLO_ACK -> handleHelloAck(payload)
            ControlType.AUTH_OK -> handleAuthOk(payload)
            ControlType.AUTH_FAIL -> {
                val f = AuthFail.decode(payload)
                enteredCode = null; security.pairingCode = null
                // For reason 3 the code is cleared and the handshake starts again from HELLO.
                // Every other reason bumps gen so the retry loop stops too.
                if (f.reason == 3) {
                    // Reason 3: connect again the same way (through the relay on the relay path)
                    // and redo the handshake.
                    if (isRelay) connectViaRelay(relayRoom, relayIdentity.account, relayIdentity.token, "${relayIdentity.host}:${relayIdentity.port}")
                    else connect(host)
                } else {
                    // Any other reason is a hard reject: the receiver has to re-pair.
                    gen++
                    try { control?.close() } catch (_: Exception) {}
                    pendingTranscript = null   // as stop(): a code typed next starts a new handshake
                    ui {
                        phase = Phase.REJECTED
                        rejectMessage = "That pairing code didn't match."
                    }
                }
            }
            ControlType.PONG -> {
                // The pong echoes our send time (nanoTime) → round-trip latency for the HUD.
                val (_, tClientNs) = Pong.decode(payload)
                if (tClientNs != 0L) {
                    // The pong carries our own nanoTime back. For example, a 23,400,000 ns
                    // difference gives 23 ms, clamped to 0..9999. A zero timestamp is ignored.
                    val ms = ((System.nanoTime() - tClientNs) / 1_000_000).toInt()
                    ui { latencyMs = ms.coerceIn(0, 9999) }
                }
            }
        }
    }

    // ── Handshake ────────────────────────────────────────────────────
    private fun handleHelloAck(payload: ByteArray) {
        // The agent's identity is checked before any key derivation, so a mismatched peer is
        // refused before a shared secret is computed or the pairing code is used. The room check
        // comes first, then the trust-on-first-use pin.
        val ack = HelloAck.decode(payload)
        val e = eph ?: return
        // On the relay path the room id is the hex of the first 16 bytes of the agent's
        // static key: refuse any other peer before the key exchange.
        val keyId = ack.staticPub.copyOfRange(0, 16).joinToString("") { "%02x".format(it) }
        if (isRelay && relayRoom.isNotBlank() && keyId != relayRoom.lowercase()) {
            // Posted after stop()'s DISCONNECTED, so the rejection is what stays on screen.
            gen++; stop()
            ui { phase = Phase.REJECTED; rejectMessage = "Something else answered for this machine. Do not enter your pairing code. Try again, and if it repeats, pair again in person." }
            return
        }
        // Trust-on-first-use pin check. `trustKey` is the host on the LAN path and the
        // room on the relay path. Refuse a CHANGED identity before the key exchange.
        val pinned = security.trustedAgent(trustKey)
        // MessageDigest.isEqual compares the whole array in time independent of where the first
        // difference lies. A missing pin (first contact) skips this check.
        if (pinned != null && !MessageDigest.isEqual(pinned, ack.staticPub)) {
            ui { phase = Phase.REJECTED; rejectMessage = "This machine's identity has changed. That is either a re-install or someone else answering on its address — unpair it and pair again in person." }
            gen++
            try { control?.close() } catch (_: Exception) {}
            return
        }
        // Derive the pending keys and transcript, then check the channel binding.
        val shared = e.sharedSecret(ack.ephPub)
        pendingKeys = SessionKeys.derive(shared, e.publicKey, ack.ephPub)
        pendingAgentPub = ack.staticPub
        pendingTranscript = RvdHandshake.transcript(
            security.deviceId,
            security.identity.publicKey, ack.staticPub,
            ack.challenge, e.publicKey, ack.ephPub
        )
        val chanbind = RvdHandshake.channelBinding(e.publicKey, ack.ephPub)
        if (!MessageDigest.isEqual(chanbind, ack.chanbind)) {
            stop()
            ui { phase = Phase.REJECTED; rejectMessage = "This connection is being tampered with - refusing to continue." }
            return
        }
        pendingChanbind = chanbind

        decideAuth()
    }

    private fun decideAuth() {
        val transcript = pendingTranscript ?: return
        val chanbind = pendingChanbind ?: return
        ui { phase = Phase.HANDSHAKING }
        // Fresh random nonce for the AUTH message.
        val nonce = ByteArray(24).also { java.security.SecureRandom().nextBytes(it) }
        val pinned = security.trustedAgent(trustKey)
        val code = enteredCode ?: security.pairingCode
        // A pin takes priority over a typed code. With neither, the pending handshake state stays
        // in place so submitPairingCode can finish it through decideAuth.
        when {
            // Known agent: prove our identity key (method 1).
            pinned != null -> {
                val proof = RvdHandshake.clientProof(security.identity, transcript, chanbind)
                sendControlCleartext(Auth(1, AuthMode.KEYPAIR, proof, nonce).encode(), ControlType.AUTH)
            }
            // First contact: prove the pairing code (method 2).
            code != null -> {
                val proof = RvdHandshake.pskProof(RvdHandshake.pairingPsk(code), transcript, chanbind)
                sendControlCleartext(Auth(1, AuthMode.PSK, proof, nonce).encode(), ControlType.AUTH)
            }
            else -> ui { phase = Phase.NEEDS_CODE }
        }
    }

    private fun handleAuthOk(payload: ByteArray) {
        val ok = AuthOk.decode(payload)
        val keys = pendingKeys ?: return
        val agentPub = pendingAgentPub ?: return
        val transcript = pendingTranscript ?: return
        val chanbind = pendingChanbind ?: return
        // The agent must prove its key over the same transcript and channel binding before the
        // session exists. On failure nothing is pinned and no session is created.
        if (!RvdHandshake.verifyAgentProof(ok.agentProof, agentPub, transcript, chanbind)) {
            Log.e("RvdClient", "AUTH_OK agent proof INVALID")
            return
        }
        Log.i("RvdClient", "AUTH OK — session ${ok.sessionId} established, encrypted")
        // The session must exist before the keyframe request below, because sendControlSecure
        // drops anything sent without a session.
        session = SecureSession(keys, DIR_CLIENT_TO_AGENT)
        sessionId = ok.sessionId
        // The pin is written only after a verified agent proof, so a later HELLO_ACK with a
        // different static key is refused.
        security.trustAgent(agentPub, trustKey)
        enteredCode = null; security.pairingCode = null
        ui { reconnecting = false; phase = Phase.CONNECTED }
        // The authenticated session opens a time slice, attributed to the room.
        TimeTracker.sessionStarted(relayRoom)

        // Force a first keyframe + start heartbeat. The heartbeat loop runs while the phase reads
        // CONNECTED, so it starts from the main thread once the posted CONNECTED has landed.
        sendControlSecure(KeyframeRequest.encode(1, 0), ControlType.KEYFRAME_REQUEST)
        ui { startPing() }
    }

    // ── Control send ─────────────────────────────────────────────────

    /** Cleartext control message (handshake rounds only). */
    private fun sendControlCleartext(payload: ByteArray, msgType: Int) {
        // Handshake frames are written straight from the calling thread with sequence 0, without
        // going through the send worker.
        val frame = buildFrame(Stream.CONTROL, msgType, 0, 0, payload)
        try { val os = control?.outputStream ?: return; os.write(frame); os.flush() } catch (_: Exception) {}
    }

    /** Routes through the single send worker so control/input stay ordered. */
    private val sendExec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rvd-send").apply { isDaemon = true }
    }
    private val sendScope = CoroutineScope(sendExec.asCoroutineDispatcher() + SupervisorJob())

    /** Sealed control message, sent on the send worker so the control sequence stays
     *  ordered. Without a session it is dropped — nothing goes out unsealed here. */
    private fun sendControlSecure(payload: ByteArray, msgType: Int) {
        val s = session ?: return       // before auth there is no session; never send cleartext here
        sendScope.launch {
            val os = try { control?.outputStream } catch (_: Exception) { null } ?: return@launch   // closed by a stop meanwhile
            // The sequence number is taken on the single send worker, so numbers always follow
            // write order. The session is captured when the message is queued.
            val seq = controlSeq++
            val frame = s.sealFrame(Stream.CONTROL, msgType, sessionId, seq, 0, payload)
            try {
                os.write(frame); os.flush()
            } catch (_: Exception) {}
        }
    }

    // ── Ping + FPS watchdog (~1/s) ───────────────────────────────────
    private fun startPing() {
        val g = gen
        scope.launch {
            var idleSeconds = 0
            while (g == gen && phase == Phase.CONNECTED && session != null) {
                // The pong echoes the send time → round-trip latency.
                sendControlSecure(Ping.encode(0, System.nanoTime()), ControlType.PING)
                // This count was added up by the video path over roughly the last second and is
                // then reset. Two zero counts in a row trigger a keyframe request.
                val decoded = framesThisSec
                framesThisSec = 0
                // Publish the frames received in the last second.
                ui { fps = decoded.coerceAtLeast(0) }

                if (decoded == 0) {
                    idleSeconds++
                } else {
                    idleSeconds = 0
                }
                // Two idle seconds in a row: ask for a keyframe.
                if (idleSeconds >= 2) {
                    requestKeyframe()
                    idleSeconds = 0
                }
                kotlinx.coroutines.delay(1000)
            }
        }
    }

    // ── Video ingest (decrypt → reassemble → decode) ─────────────────
    private fun startVideoLoop(g: Int) {
        scope.launch {
            val sock = videoSock ?: return@launch
            val buf = ByteArray(65536)
            while (g == gen) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    val bytes = buf.copyOfRange(0, pkt.length)
                    onVideoDatagram(bytes)
                } catch (e: Exception) {
                    // Tear-down closes the socket; the receive then throws and the loop ends.
                    if (g != gen || sock.isClosed) break
                }
            }
        }
    }

    /**
     * The meter counts every datagram received, including ones that later fail to open or are
     * dropped.
     */
    private fun onVideoDatagram(bytes: ByteArray) {
        com.caltelix.app.model.UsageMeter.addVideoBytes(bytes.size)   // data meter (this = video ingest)
        val s = session ?: return
        val opened = s.openFrame(bytes) ?: return         // decrypt before reassembly
        val (hdr, _, payload) = opened
        if (hdr.stream != Stream.VIDEO) return                        // video stream only
        // Flag bit 4 marks a fragment. Its header is read from the front of the opened payload,
        // and the reassembler returns null until the frame is complete.
        val fragmented = (hdr.flags and Flags.FRAGMENT) != 0
        val fragHdr: FragmentHeader?
        val body: ByteArray
        if (fragmented) {
            val r = ByteReader(payload)
            fragHdr = FragmentHeader.decode(r)
            body = payload.copyOfRange(r.offset, payload.size)
        } else { fragHdr = null; body = payload }
        val assembled = reasm.add(fragHdr, body) ?: return

        try {
            val (nalFrame, nals) = decodeVideoNALPayload(assembled)
            if (nalFrame.width > 0 && nalFrame.height > 0 && (remoteW != nalFrame.width || remoteH != nalFrame.height)) {
                ui { remoteW = nalFrame.width; remoteH = nalFrame.height }
            }
            // A gap in frame ids means lost frames: ask for a keyframe.
            if (nalFrame.frameId != 0L && lastVideoFrameId != 0L && nalFrame.frameId > lastVideoFrameId + 1) {
                requestKeyframe()
            }
            lastVideoFrameId = nalFrame.frameId
            lastFrameAtMs = System.currentTimeMillis()
            framesThisSec++
            decoder.handle(nalFrame, nals)
            if (!hasFirstFrame) ui { hasFirstFrame = true }
        } catch (e: Exception) {
            Log.w("RvdClient", "video decode failed: $e")
            requestKeyframe()
        }
    }

    // ── Input (whole batch in one encrypted datagram) ────────────────
    private fun sendInput(events: List<InputEvent>) {
        TimeTracker.noteInput()   // activity pulse
        val payload = InputBatch.encode(events)
        sendScope.launch { sendPayloadOnSendThread(payload) }
    }

    /** Sends inline — call only from a task already running on the send worker
     *  (e.g. the key-up after a tap). */
    private fun sendInputNow(events: List<InputEvent>) {
        sendPayloadOnSendThread(InputBatch.encode(events))
    }

    /** Seal on the worker thread, keeping the per-stream counter ordered. */
    private fun sendPayloadOnSendThread(payload: ByteArray) {
        val s = session ?: return
        val frame = s.sealFrame(Stream.INPUT, InputMsgType.BATCH, sessionId, inputSeq++, 0, payload)
        // On the relay path input is written from the send worker, the same thread as sealed
        // control writes, so the two never interleave on the stream.
        if (isRelay) {
            // Over the relay the agent reads input off the single control stream, so send
            // via TCP — serialized with control.
            val os = try { control?.outputStream } catch (_: Exception) { null }
            if (os != null) {
                try { os.write(frame); os.flush() } catch (_: Exception) {}
            }
            return
        }
        // Direct LAN: input datagram to the agent's input port.
        val sock = inputSock ?: return
        val peer = peerAddr ?: return
        try { sock.send(DatagramPacket(frame, frame.size, peer, Rvd.INPUT_PORT)) } catch (_: Exception) {}
    }

    // ── Cursor + pointer/key API ─────────────────────────────────────
    private var curX = 640.0; private var curY = 360.0
    fun moveAbsolute(x: Float, y: Float) { curX = x.toDouble().coerceIn(0.0, remoteW - 1.0); curY = y.toDouble().coerceIn(0.0, remoteH - 1.0)
        sendInput(listOf(InputEvent.MouseMove(Q1616.encode(curX), Q1616.encode(curY), heldButtons))) }

    /** Click at the current cursor (action 1=down, 0=up). [count] 1=single,
     *  2=double-click, 3=triple. */
    fun click(button: Int = 1, count: Int = 1) {
        val x = Q1616.encode(curX); val y = Q1616.encode(curY)
        sendInput(listOf(
            InputEvent.MouseButton(x, y, button, 1, count),   // down
            InputEvent.MouseButton(x, y, button, 0, count),   // up
        ))
    }

    // ── Long-press drag: hold (button down) while scrubbing, release to drop. ──
    // Held buttons as bits (1=left) so MouseMove carries the button mid-move.
    private var heldButtons = 0
    fun mouseDown(button: Int = 1) {
        // Button 1 sets bit 1, button 2 sets bit 2, button 3 sets bit 4. Buttons at or below 1 all
        // map to bit 1.
        heldButtons = heldButtons or (1 shl (button - 1).coerceAtLeast(0))
        sendInput(listOf(InputEvent.MouseButton(Q1616.encode(curX), Q1616.encode(curY), button, 1, 1)))
    }
    fun mouseUp(button: Int = 1) {
        heldButtons = heldButtons and (1 shl (button - 1).coerceAtLeast(0)).inv()
        sendInput(listOf(InputEvent.MouseButton(Q1616.encode(curX), Q1616.encode(curY), button, 0, 1)))
    }
    /**
     * The deltas are multiplied by 8 and truncated toward zero, so a value below 0.125 in size
     * sends 0.
     */
    fun scroll(dx: Float, dy: Float) { sendInput(listOf(InputEvent.Scroll((dx * 8).toInt(), (dy * 8).toInt()))) }

    /** Reference width that relative trackpad deltas are scaled against. */
    private val WATCH_REFERENCE_WIDTH = 1440.0

    /** Trackpad: relative → absolute using the current position. */
    fun moveRelative(dx: Double, dy: Double) {
        // For example, with remoteW 1470 the scale is about 1.021, so a 10-unit swipe moves the
        // cursor about 10.2 px. The cursor is clamped to the screen.
        val scale = remoteW / WATCH_REFERENCE_WIDTH
        curX = (curX + dx * scale).coerceIn(0.0, remoteW - 1.0)
        curY = (curY + dy * scale).coerceIn(0.0, remoteH - 1.0)
        sendInput(listOf(InputEvent.MouseMove(Q1616.encode(curX), Q1616.encode(curY), heldButtons)))     // w/ held flag for drag
    }

    /** Absolute mapping from fractions (0..1) of the remote screen. */
    fun moveToFraction(nx: Double, ny: Double) {
        // For example, nx 0.5 on a 1470-wide screen gives x = 734.5. Inputs outside 0..1 are
        // clamped first.
        curX = nx.coerceIn(0.0, 1.0) * (remoteW - 1.0)
        curY = ny.coerceIn(0.0, 1.0) * (remoteH - 1.0)
        sendInput(listOf(InputEvent.MouseMove(Q1616.encode(curX), Q1616.encode(curY), heldButtons)))
    }

    private companion object {
        const val MAX_CONNECT_ATTEMPTS = 12
        const val MAX_CONTROL_BUFFER = 16 * 1024 * 1024
        const val MAX_CONTROL_FRAME = 8 * 1024 * 1024
        /** Message types accepted in cleartext before a session exists. */
        val HANDSHAKE_TYPES = setOf(ControlType.HELLO_ACK, ControlType.AUTH_OK, ControlType.AUTH_FAIL)
    }

    /** Press or release any key by HID usage (keyboard page 7), e.g. to hold a key. */
    fun setKey(hid: Int, down: Boolean) {
        // This sets the keyboard usage page in the upper bits. For example, hid 0x28 becomes usage
        // 0x70028.
        sendInput(listOf(InputEvent.Key(0x70000L or hid.toLong(), if (down) 1 else 0, 0)))
    }

    /** Type literal text: one Text event per line. Split on newlines so Return still submits. */
    fun typeText(s: String) {
        if ('\n' !in s) { if (s.isNotEmpty()) sendInput(listOf(InputEvent.Text(s))); return }
        val parts = s.split('\n')
        parts.forEachIndexed { i, part ->
            if (part.isNotEmpty()) sendInput(listOf(InputEvent.Text(part)))
            // For example, "ab\ncd" sends Text("ab"), Return, Text("cd"). "ab\n" sends Text("ab")
            // then Return, because the empty last part is skipped.
            if (i < parts.lastIndex) sendKey(0x28, 0)   // Return
        }
    }

    /** Tap a key (press → release). */
    fun sendKey(hid: Int, modifiers: Int = 0) {
        val usage = 0x70000L or hid.toLong()
        sendInput(listOf(InputEvent.Key(usage, 1, modifiers)))
        // The key-up is queued after the key-down on the same worker, then delayed 45 ms.
        // sendInputNow is used because this task already runs on that worker.
        sendScope.launch { kotlinx.coroutines.delay(45); sendInputNow(listOf(InputEvent.Key(usage, 0, modifiers))) }
    }

    /** Copy the remote selection (⌘C / Ctrl+C). */
    fun copySelection() = sendKey(6, editMod)
    /** Paste on the remote machine (⌘V / Ctrl+V). */
    fun pasteClipboard() = sendKey(25, editMod)
    /** Undo the last remote edit (⌘Z / Ctrl+Z). */
    fun undo() = sendKey(29, editMod)
    fun sendEnter() = sendKey(0x28, 0)
    /** Secure-attention sequence (Ctrl+Alt+Del) via a session command to the agent. */
    fun sendCtrlAltDel() = sendControlSecure(SessionCommand.encode(0, SessionCommand.CTRL_ALT_DEL), ControlType.SESSION_COMMAND)

    /** Ask the agent to put the connected PC into (or take it out of) its rest state. */
    fun sendRest(on: Boolean) =
        sendControlSecure(SessionCommand.encode(0, if (on) SessionCommand.REST_ON else SessionCommand.REST_OFF), ControlType.SESSION_COMMAND)
    /** Alt+Tab — switch to the previous/next window. */
    fun sendAltTab() = sendKey(0x2B, Mods.ALT)

    // ── Modifier keys and chords ─────────────────────────────────────

    /** Super/Meta key tap (0xE3). */
    fun sendMeta() = sendKey(0xE3)
    /** Search: Cmd+Space on Apple targets, Win+S on Windows. */
    fun sendCmdSpace() = sendKey(if (targetIsWindows) 0x16 else 0x2C, Mods.CMD)
    /** Lock-screen chord (Ctrl+Cmd+Q) — an Apple chord by nature; no-op on Windows. */
    fun sendLock() { if (!targetIsWindows) sendKey(0x14, Mods.CTRL or Mods.CMD) }

    /** Ask the agent for a keyframe, at most once every 250 ms. */
    fun requestKeyframe() {
        if (session == null) { return }
        val nowMs = System.currentTimeMillis()
        // Requests closer than 250 ms to the previous one are dropped. The watchdog, the frame-gap
        // check, decode failures and surface changes all funnel through here.
        if (nowMs - lastKeyframeReqAtMs < 250) return
        lastKeyframeReqAtMs = nowMs
        val writer = ByteWriter(4)
        writer.u16(1)
        writer.u8(0)
        sendControlSecure(writer.bytes(), ControlType.KEYFRAME_REQUEST)
    }
}
