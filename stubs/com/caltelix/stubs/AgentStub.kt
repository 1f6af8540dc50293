// Stand-in for the agent on the desktop machine: pairs with the app, streams its screen and takes
// its input over RVD on 127.0.0.1, built from the app's own net/ classes (agent side of each).
package com.caltelix.stubs

import com.caltelix.app.net.AuthMode
import com.caltelix.app.net.ByteReader
import com.caltelix.app.net.ByteWriter
import com.caltelix.app.net.CommonHeader
import com.caltelix.app.net.ControlType
import com.caltelix.app.net.DIR_AGENT_TO_CLIENT
import com.caltelix.app.net.DeviceIdentity
import com.caltelix.app.net.EphemeralKey
import com.caltelix.app.net.Flags
import com.caltelix.app.net.InputType
import com.caltelix.app.net.NalFlags
import com.caltelix.app.net.Rvd
import com.caltelix.app.net.RvdHandshake
import com.caltelix.app.net.SecureSession
import com.caltelix.app.net.SessionKeys
import com.caltelix.app.net.Stream
import com.caltelix.app.net.buildFrame
import com.caltelix.app.net.rng
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/** One input event as the agent decoded it; x/y in remote pixels. */
sealed class AgentInput {
    data class Move(val x: Double, val y: Double, val buttons: Int) : AgentInput()
    data class Button(val x: Double, val y: Double, val button: Int, val state: Int, val clicks: Int) : AgentInput()
    data class Key(val usage: Long, val state: Int, val modifiers: Int) : AgentInput()
    data class Scroll(val dx: Int, val dy: Int) : AgentInput()
    data class Text(val text: String) : AgentInput()
}

class AgentStub(val pairingCode: String = "246810", val screenW: Int = 1280, val screenH: Int = 800) : AutoCloseable {
    private val identity = DeviceIdentity.generate()
    private val deviceId = ByteArray(16).also { rng.nextBytes(it) }
    val roomId: String = hex(identity.publicKey.copyOfRange(0, 16))
    val inputs = LinkedBlockingQueue<AgentInput>()
    val commands = LinkedBlockingQueue<Int>()

    /** Wait before each PONG, standing in for the network's share of the round trip. */
    @Volatile var pongDelayMs = 0L

    // Client identity keys that proved the pairing code; they may use the device-key proof after.
    private val paired = ConcurrentHashMap.newKeySet<String>()
    private val open = CopyOnWriteArrayList<Closeable>()
    @Volatile private var current: Session? = null
    @Volatile private var videoPeer: SocketAddress? = null
    private var videoSock: DatagramSocket? = null

    fun start(): AgentStub {
        val lo = InetAddress.getLoopbackAddress()
        val server = bound { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(lo, Rvd.CONTROL_PORT)) } }
        val video = bound { DatagramSocket(InetSocketAddress(lo, Rvd.VIDEO_PORT)) }.also { videoSock = it }
        val input = bound { DatagramSocket(InetSocketAddress(lo, Rvd.INPUT_PORT)) }
        loop {
            val s = server.accept()
            open += s
            thread(isDaemon = true) { s.use { serve(it.getInputStream(), it.getOutputStream(), relayed = false) } }
        }
        // The client's one-byte datagram names the socket video goes to.
        loop { DatagramPacket(ByteArray(1), 1).also { video.receive(it); videoPeer = it.socketAddress } }
        loop {
            val p = DatagramPacket(ByteArray(65_536), 65_536)
            input.receive(p)
            current?.onInput(p.data.copyOf(p.length))
        }
        return this
    }

    /** Runs one session on one stream: the direct control socket, or the relay's stream, where
     *  video goes out as stream 2 and input comes in beside control. */
    fun serve(ins: InputStream, out: OutputStream, relayed: Boolean) {
        try { Session(DataInputStream(ins), out, relayed).run() } catch (_: Exception) {}
    }

    override fun close() {
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    // A socket closed while a thread still waits on it (here or in the client just stopped) lets
    // go of its port a moment later.
    private fun <T : Closeable> bound(make: () -> T): T {
        val end = System.currentTimeMillis() + 3_000
        while (true) {
            try { return make().also { open += it } } catch (e: BindException) { if (System.currentTimeMillis() > end) throw e }
            Thread.sleep(50)
        }
    }

    private fun loop(body: () -> Unit) = thread(isDaemon = true) {
        try { while (true) body() } catch (_: IOException) {}
    }

    private inner class Session(val ins: DataInputStream, val out: OutputStream, val relayed: Boolean) {
        val sessionId = rng.nextInt().toLong() and 0xffffffffL
        lateinit var secure: SecureSession
        var controlSeq = 0L
        var videoSeq = 0L
        var frameId = 0L

        fun run() {
            val hello = ByteReader(cleartext(ControlType.HELLO))
            val reqId = hello.u16(); hello.u8(); hello.u8()
            val clientId = hello.take(16); val clientPub = hello.take(32); val clientEph = hello.take(32)
            val eph = EphemeralKey()
            val challenge = ByteArray(24).also { rng.nextBytes(it) }
            val chanbind = RvdHandshake.channelBinding(clientEph, eph.publicKey)
            send(buildFrame(Stream.CONTROL, ControlType.HELLO_ACK, 0, 0, ByteWriter().apply {
                u16(reqId); u8(Rvd.PROTOCOL_MAJOR); raw(deviceId); raw(identity.publicKey); raw(eph.publicKey)
                raw(challenge); u64(0); raw(chanbind)
            }.bytes()))
            val transcript = RvdHandshake.transcript(clientId, clientPub, identity.publicKey, challenge, clientEph, eph.publicKey)

            val auth = ByteReader(cleartext(ControlType.AUTH))
            val authReq = auth.u16(); val mode = auth.u8(); val proof = auth.take(64)
            val proven = when (mode) {
                AuthMode.PSK -> MessageDigest.isEqual(proof, RvdHandshake.pskProof(RvdHandshake.pairingPsk(pairingCode), transcript, chanbind))
                AuthMode.KEYPAIR -> hex(clientPub) in paired && DeviceIdentity.verify(proof, transcript + chanbind, clientPub)
                else -> false
            }
            if (!proven) {
                // Reason 3 would only make the client retry; a failed proof is final.
                send(buildFrame(Stream.CONTROL, ControlType.AUTH_FAIL, 0, 0, ByteWriter().apply { u16(authReq); u8(BAD_PROOF) }.bytes()))
                return
            }
            paired += hex(clientPub)
            secure = SecureSession(SessionKeys.derive(eph.sharedSecret(clientEph), clientEph, eph.publicKey), DIR_AGENT_TO_CLIENT)
            val agentProof = identity.sign(transcript + chanbind + "agent".toByteArray())
            send(buildFrame(Stream.CONTROL, ControlType.AUTH_OK, 0, 0, ByteWriter().apply { u16(authReq); u32(sessionId); raw(agentProof) }.bytes()))
            current = this
            while (true) {
                val frame = readFrame()
                if (CommonHeader.decode(frame)!!.stream == Stream.INPUT) onInput(frame) else onControl(frame)
            }
        }

        fun readFrame(): ByteArray {
            val head = ByteArray(CommonHeader.SIZE).also { ins.readFully(it) }
            val h = CommonHeader.decode(head) ?: throw IOException("bad header")
            val rest = ByteArray(h.length + if (h.flags and Flags.ENCRYPTED_APP != 0) 16 else 0)
            ins.readFully(rest)
            return head + rest
        }

        fun cleartext(type: Int): ByteArray {
            val f = readFrame()
            val h = CommonHeader.decode(f)!!
            if (h.msgType != type || h.flags and Flags.ENCRYPTED_APP != 0) throw IOException("expected $type, got ${h.msgType}")
            return f.copyOfRange(CommonHeader.SIZE, f.size)
        }

        fun send(frame: ByteArray) = synchronized(out) { out.write(frame); out.flush() }

        fun onControl(frame: ByteArray) {
            val (h, _, body) = secure.openFrame(frame) ?: return
            val r = ByteReader(body)
            when (h.msgType) {
                ControlType.PING -> {
                    Thread.sleep(pongDelayMs)
                    val pong = ByteWriter().apply { u16(r.u16()); u64(r.u64()); u64(System.nanoTime() / 1000) }.bytes()
                    send(secure.sealFrame(Stream.CONTROL, ControlType.PONG, sessionId, controlSeq++, 0, pong))
                }
                ControlType.KEYFRAME_REQUEST -> sendKeyframe()
                ControlType.SESSION_COMMAND -> { r.u16(); commands += r.u8() }
            }
        }

        fun onInput(frame: ByteArray) {
            val (h, _, body) = secure.openFrame(frame) ?: return
            if (h.stream != Stream.INPUT) return
            val r = ByteReader(body)
            fun q() = r.i32() / 65536.0
            repeat(r.u8()) {
                val type = r.u8(); r.u8()
                inputs += when (type) {
                    InputType.MOUSE_MOVE -> { r.u8(); AgentInput.Move(q(), q(), r.u8()) }
                    InputType.MOUSE_BUTTON -> { r.u8(); AgentInput.Button(q(), q(), r.u8(), r.u8(), r.u8()) }
                    InputType.KEY -> AgentInput.Key(r.u32(), r.u8(), r.u16())
                    InputType.SCROLL -> { r.u8(); r.i32(); r.i32(); AgentInput.Scroll(r.i16(), r.i16()).also { r.u8() } }
                    InputType.TEXT -> AgentInput.Text(String(r.take(r.u16()), Charsets.UTF_8))
                    else -> return // unknown event: its length is unknown, so the rest can't be read
                }
            }
        }

        /** One keyframe of the screen as a VIDEO_NAL payload, in FragmentHeader slices past the budget. */
        fun sendKeyframe() {
            val id = ++frameId
            val nals = greyKeyframe(screenW, screenH, id.toInt())
            val payload = ByteWriter().apply {
                u32(id * 16_667); u32(id); u8(0); u8(NalFlags.KEYFRAME or NalFlags.CONFIG or NalFlags.CODEC_H264)
                u16(screenW); u16(screenH); u32(0); u16(nals.size)
                nals.forEach { u32(it.size); raw(it) }
            }.bytes()
            val parts = (payload.indices step Rvd.FRAGMENT_BUDGET).map { payload.copyOfRange(it, minOf(it + Rvd.FRAGMENT_BUDGET, payload.size)) }
            parts.forEachIndexed { i, part ->
                val many = parts.size > 1
                val body = if (many) ByteWriter().apply { u32(id); u16(i); u16(parts.size); raw(part) }.bytes() else part
                val flags = if (!many) 0 else if (i == parts.lastIndex) Flags.FRAGMENT or Flags.END_FRAG else Flags.FRAGMENT
                val wire = secure.sealFrame(Stream.VIDEO, VIDEO_NAL, sessionId, videoSeq++, 0, body, flags)
                if (relayed) send(wire) else videoPeer?.let { videoSock?.send(DatagramPacket(wire, wire.size, it)) }
            }
        }
    }

    private companion object {
        const val BAD_PROOF = 1
        const val VIDEO_NAL = 1 // the client sorts video by stream, not by type
    }
}

private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

/** SPS, PPS and an IDR slice of a mid-grey w×h picture: H.264 Baseline, CAVLC, every macroblock
 *  I_16x16 with DC prediction and no residual (one byte each). */
private fun greyKeyframe(w: Int, h: Int, idrId: Int): List<ByteArray> {
    val mbW = (w + 15) / 16
    val mbH = (h + 15) / 16
    val crop = mbW * 16 != w || mbH * 16 != h
    val sps = Bits().apply {
        u(66, 8); u(0xC0, 8); u(51, 8); ue(0)      // Baseline, constraint_set0/1, level 5.1, sps 0
        ue(0); ue(2); ue(1); u(0, 1)               // frame_num 4 bits, poc type 2, one ref frame
        ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1) // size in macroblocks, frames only, direct 8x8
        u(if (crop) 1 else 0, 1)
        if (crop) { ue(0); ue((mbW * 16 - w) / 2); ue(0); ue((mbH * 16 - h) / 2) }
        u(0, 1)                                    // no VUI
    }
    val pps = Bits().apply { ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2); se(0); se(0); se(0); u(0, 3) }
    val idr = Bits().apply {
        ue(0); ue(7); ue(0); u(0, 4); ue(idrId and 0xffff) // first mb, I slices, pps 0, frame_num, idr_pic_id
        u(0, 1); u(0, 1); se(0)                            // ref pic marking, slice_qp_delta
        repeat(mbW * mbH) { u(0x27, 8) }                   // mb_type 3, chroma DC, qp delta 0, no DC coeffs
    }
    return listOf(nal(0x67, sps), nal(0x68, pps), nal(0x65, idr))
}

private class Bits {
    val out = ByteArrayOutputStream()
    var acc = 0
    var n = 0
    fun u(v: Int, bits: Int) {
        for (i in bits - 1 downTo 0) {
            acc = (acc shl 1) or ((v ushr i) and 1)
            if (++n == 8) { out.write(acc); acc = 0; n = 0 }
        }
    }
    fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(0, len - 1); u(x, len) }
    fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
}

/** Header byte, then the RBSP with its stop bit and emulation-prevention bytes. */
private fun nal(header: Int, rbsp: Bits): ByteArray {
    rbsp.u(1, 1)
    while (rbsp.n != 0) rbsp.u(0, 1)
    val out = ByteArrayOutputStream().apply { write(header) }
    var zeros = 0
    for (b in rbsp.out.toByteArray()) {
        val v = b.toInt() and 0xff
        if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
        out.write(v)
        zeros = if (v == 0) zeros + 1 else 0
    }
    return out.toByteArray()
}
