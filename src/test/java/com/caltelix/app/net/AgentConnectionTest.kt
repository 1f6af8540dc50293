package com.caltelix.app.net

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.model.UsageMeter
import com.caltelix.stubs.AgentStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Polls [done] while running what RvdClient posted to the main looper. */
internal fun pollMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class AgentConnectionTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val clients = mutableListOf<RvdClient>()
    private val agents = mutableListOf<AgentStub>()

    private fun agent(a: AgentStub = AgentStub()) = a.start().also { agents += it }
    private fun client() = RvdClient(ctx).also { clients += it }

    @After
    fun tearDown() {
        clients.forEach { it.stop() }
        agents.forEach { it.close() }
    }

    /** First contact asks for the code, which pairs; the pinned agent then takes the device key alone. */
    private fun pair(agent: AgentStub, code: String = agent.pairingCode): RvdClient = client().apply {
        connect("127.0.0.1")
        pollMain { phase == Phase.NEEDS_CODE }
        submitPairingCode(code)
    }

    @Test
    fun pairingPinsTheAgentAndAChangedIdentityIsRefused() {
        val first = pair(agent())
        pollMain { first.phase == Phase.CONNECTED }
        first.stop()

        val again = client().apply { connect("127.0.0.1") }
        pollMain { again.phase == Phase.CONNECTED }
        again.stop()
        agents.removeFirst().close()

        agent()
        val third = client().apply { connect("127.0.0.1") }
        pollMain { third.phase == Phase.REJECTED }
        assertTrue(third.rejectMessage!!.startsWith("This machine's identity has changed."))
    }

    @Test
    fun aMachineNeverPairedAfterASessionAsksForItsCode() {
        val c = pair(agent())
        pollMain { c.phase == Phase.CONNECTED }
        c.stop()
        agents.removeFirst().close()

        // Another key and another trust key: the last machine's code must not be proved to it.
        agent(AgentStub(pairingCode = "135790"))
        c.connect("localhost")
        pollMain { c.phase == Phase.NEEDS_CODE || c.phase == Phase.REJECTED }
        assertEquals(Phase.NEEDS_CODE, c.phase)
    }

    @Test
    fun aWrongCodeIsRejectedAndTheRightOneThenPairs() {
        val a = agent()
        val c = pair(a, "111111")
        pollMain { c.phase == Phase.REJECTED }
        assertEquals("That pairing code didn't match.", c.rejectMessage)

        // Pairing again as the pairing screen does: the code first, then the connect.
        c.submitPairingCode(a.pairingCode)
        c.connect("127.0.0.1")
        shadowOf(Looper.getMainLooper()).idle()   // the connect's CONNECTING replaces the last REJECTED
        pollMain { c.phase == Phase.CONNECTED || c.phase == Phase.REJECTED }
        assertEquals(Phase.CONNECTED, c.phase)
    }

    @Test
    fun videoAndPingFeedTheStatus() {
        UsageMeter.init(ctx)
        val before = UsageMeter.bytes
        val a = agent(AgentStub(screenW = 1920, screenH = 1080)).apply { pongDelayMs = 40 }
        val c = pair(a)
        pollMain { c.hasFirstFrame && c.latencyMs > 0 }
        // The agent sends frames when asked for a keyframe, so fps is counted in bursts.
        pollMain { c.fps > 0 }
        assertEquals(1920 to 1080, c.remoteW to c.remoteH)
        assertTrue(c.latencyMs >= 40)
        assertTrue(UsageMeter.bytes > before)
    }

    @Test
    fun anUnreachableMachineEndsInItsMessage() {
        // Nothing listens: each attempt is refused at once, but the retry schedule still takes ~18 s.
        val c = client().apply { connect("127.0.0.1") }
        pollMain(30_000) { c.phase == Phase.REJECTED }
        assertTrue(c.rejectMessage!!.startsWith("Couldn't reach 127.0.0.1."))
    }
}
