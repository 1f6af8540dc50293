// Stand-in for the TLS relay: takes the app's REGISTER (v1 or v2, whose token the account server
// stand-in checks) on a TLS socket with a certificate for "localhost", answers with a nonce or a
// redirect preamble when asked to, and carries the agent's session on that one stream.
package com.caltelix.stubs

import com.caltelix.app.net.ByteWriter
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class RelayStub(val agent: AgentStub, val accounts: AccountServerStub? = null) : AutoCloseable {
    private val server: ServerSocket = localhostTls().serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = CopyOnWriteArrayList<Closeable>(listOf(server))
    val port: Int = server.localPort
    val addr: String = "localhost:$port"
    /** The app sends HELLO only once the relay's first bytes have arrived, so a nonce opens by default. */
    @Volatile var sendNonce = true
    @Volatile var redirectTo: String? = null

    fun start(): RelayStub {
        thread(isDaemon = true) {
            try {
                while (true) {
                    val s = server.accept()
                    open += s
                    thread(isDaemon = true) { s.use { runCatching { carry(DataInputStream(it.getInputStream()), it.getOutputStream()) } } }
                }
            } catch (_: IOException) {}
        }
        return this
    }

    private fun carry(ins: DataInputStream, out: java.io.OutputStream) {
        val head = ByteArray(6).also { ins.readFully(it) } // "TRLY", version, role
        if (String(head, 0, 4, Charsets.UTF_8) != "TRLY") return
        fun str() = String(ByteArray(ins.readUnsignedShort()).also { ins.readFully(it) }, Charsets.UTF_8)
        val room = when (head[4].toInt()) {
            1 -> str()
            2 -> {
                val account = str(); val room = str(); val token = str()
                ins.readFully(ByteArray(ins.readUnsignedByte()))
                if (accounts?.accountFor(token) != account) return
                room
            }
            else -> return
        }
        redirectTo?.let {
            val a = it.toByteArray(Charsets.UTF_8)
            out.write(ByteWriter().apply { raw("TRLYR".toByteArray()); u16(a.size); raw(a) }.bytes())
            out.flush()
            return
        }
        if (room != agent.roomId) return
        if (sendNonce) out.write("TRLYN".toByteArray() + ByteArray(32).also { com.caltelix.app.net.rng.nextBytes(it) })
        agent.serve(ins, out, relayed = true)
    }

    override fun close() {
        open.forEach { runCatching { it.close() } }
    }
}

/** Server TLS for the stand-ins: the "localhost" key in stubs/localhost.p12, which the tests also trust. */
internal fun localhostTls(): SSLContext {
    val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, PASSWORD) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}

private val PASSWORD = "changeit".toCharArray()
