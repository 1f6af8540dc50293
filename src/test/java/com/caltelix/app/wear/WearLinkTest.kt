package com.caltelix.app.wear

import android.os.Looper
import com.caltelix.app.net.ByteWriter
import com.caltelix.app.net.Phase
import com.caltelix.app.net.RvdClient
import com.caltelix.link.WatchInputIntent
import com.caltelix.stubs.AgentInput
import com.caltelix.stubs.AgentStub
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WearLinkTest {
    private val client = RvdClient(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = client.stop()

    private fun message(path: String, data: ByteArray = ByteArray(0)) = object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getData() = data
        override fun getSourceNodeId() = "watch-node"
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun watchInputReachesTheAgentThroughTheLink() = AgentStub().start().use { agent ->
        fun nextInput() = agent.inputs.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no input reached the agent")
        // First contact the way the app does it: the agent asks for its code, the code finishes it.
        client.connect("127.0.0.1")
        waitFor("NEEDS_CODE") { client.phase == Phase.NEEDS_CODE }
        client.submitPairingCode(agent.pairingCode)
        waitFor("CONNECTED") { client.phase == Phase.CONNECTED }

        // Built per IntentCodec's documented wire form: u8 count, then u8 tag + big-endian fields.
        val w = ByteWriter()
        w.u8(4)
        w.u8(1); w.u64(144.0.toRawBits()); w.u64(0.0.toRawBits())    // Move(dx, dy)
        w.u8(3); w.u32(1); w.u32(1)                                   // Click(button 1, once)
        val hi = "hi ✓".toByteArray()
        w.u8(9); w.u16(hi.size); w.raw(hi)                             // Text
        w.u8(10); w.u8(WatchInputIntent.Macro.COPY.ordinal)            // MacroIntent(COPY)

        val link = PhoneWearLink(RuntimeEnvironment.getApplication(), client)
        link.start()
        val listener = PhoneWearLink::class.java.getDeclaredField("listener")
            .apply { isAccessible = true }.get(link) as MessageClient.OnMessageReceivedListener
        listener.onMessageReceived(message(PhoneWearLink.PATH_INPUT, w.bytes()))

        // A watch move is scaled from its 1440-wide reference to the remote width.
        val move = nextInput() as AgentInput.Move
        assertEquals(640.0 + client.remoteW / 10.0, move.x, 0.01)
        assertEquals(360.0, move.y, 0.01)
        assertEquals(listOf(1 to 1, 1 to 0), List(2) { (nextInput() as AgentInput.Button).let { it.button to it.state } })
        assertEquals(AgentInput.Text("hi ✓"), nextInput())
        // Apple target: copy carries gui (8).
        assertEquals(AgentInput.Key(0x70006L, 1, 8), nextInput())
        assertEquals(AgentInput.Key(0x70006L, 0, 8), nextInput())

        // Windows target: the same macro carries ctrl (2).
        client.targetIsWindows = true
        listener.onMessageReceived(message(PhoneWearLink.PATH_INPUT, byteArrayOf(1, 10, WatchInputIntent.Macro.COPY.ordinal.toByte())))
        assertEquals(AgentInput.Key(0x70006L, 1, 2), nextInput())
        assertEquals(AgentInput.Key(0x70006L, 0, 2), nextInput())
        // ...and back is the browser's Alt+Left there, not Ctrl+Left's word jump.
        listener.onMessageReceived(message(PhoneWearLink.PATH_INPUT, byteArrayOf(1, 10, WatchInputIntent.Macro.BACK.ordinal.toByte())))
        assertEquals(AgentInput.Key(0x70050L, 1, 4), nextInput())

        // A probe makes the link push its state (no Play services here: it must not throw).
        listener.onMessageReceived(message(PhoneWearLink.PATH_PROBE))
        link.stop()
    }

    @Test
    fun probeServiceAnswersNotConnected() {
        // The not-connected answer: connected 0, no name (length 0xFFFF).
        assertArrayEquals(byteArrayOf(0, -1, -1), WearState(false, null).encode())
        val service = Robolectric.buildService(WearProbeService::class.java).create().get()
        service.onMessageReceived(message(PhoneWearLink.PATH_PROBE))
        // Without Play services the reply's send fails inside the real Wearable API; its log shows
        // the service reached it.
        waitFor("the reply's send attempt") {
            ShadowLog.getLogs().any { it.tag == "GoogleApiManager" && "not available" in it.msg }
        }
    }
}
