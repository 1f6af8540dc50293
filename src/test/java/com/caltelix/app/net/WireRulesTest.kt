package com.caltelix.app.net

import android.util.Rational
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.RemotePip
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.ui.SettingsStore
import org.junit.Assert.assertArrayEquals
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire and storage rules under net/ and model/ that the connection and deck jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    // Apply the singletons' state writes, which no composition applies here, so a later Compose
    // test in this JVM does not wait on them forever.
    @After
    fun applyStateWrites() = Snapshot.sendApplyNotifications()

    @Test
    fun commonHeaderChecksMagicVersionAndCrc() {
        // CRC-8/SMBUS check value: poly 0x07, init 0, no reflection.
        assertEquals(0xF4, Crc8.compute("123456789".toByteArray(), 0, 9))
        val h = CommonHeader(stream = 2, msgType = 7, sessionId = 0xDEADBEEFL, length = 300, flags = 1)
        val wire = h.encoded()
        assertEquals(h, CommonHeader.decode(wire + byteArrayOf(9, 9)))
        for (i in 0 until CommonHeader.SIZE) {
            val bad = wire.copyOf().also { it[i] = (it[i].toInt() xor 0x10).toByte() }
            assertNull("byte $i altered", CommonHeader.decode(bad))
        }
        assertNull(CommonHeader.decode(wire.copyOf(11)))
    }

    @Test
    fun secureSessionOpensOnlyUntamperedFramesFromThePeer() {
        val keys = SessionKeys(ByteArray(32) { 1 }, ByteArray(32) { 2 })
        val client = SecureSession(keys, 0)
        val agent = SecureSession(keys, 1)
        val frame = client.sealFrame(1, 3, 77L, 5L, 9L, "hello".toByteArray())
        val (header, seq, body) = agent.openFrame(frame)!!
        assertEquals(77L, header.sessionId)
        assertEquals(5L, seq)
        assertEquals("hello", String(body))
        // Seq/timing (authenticated), ciphertext and tag: any flipped bit opens to null.
        for (i in listOf(15, 20, frame.size - 1)) {
            val bad = frame.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertNull("byte $i altered", agent.openFrame(bad))
        }
        assertNull(agent.openFrame(frame.copyOf(frame.size - 1)))
        // A frame only opens with the opposite direction's key.
        assertNull(client.openFrame(frame))
    }

    @Test
    fun reassemblerDedupesDropsOutOfRangeAndBoundsInflight() {
        val r = Reassembler()
        assertArrayEquals(byteArrayOf(1), r.add(null, byteArrayOf(1)))
        assertArrayEquals(byteArrayOf(2), r.add(FragmentHeader(1, 0, 1), byteArrayOf(2)))
        fun add(id: Long, i: Int, s: String) = r.add(FragmentHeader(id, i, 3), s.toByteArray())?.let { String(it) }
        assertNull(add(1, 0, "ab"))
        assertNull(add(1, 0, "XX"))
        assertNull(add(1, 3, "zz"))
        assertNull(add(1, -1, "zz"))
        assertNull(add(1, 2, "ef"))
        assertEquals("abcdef", add(1, 1, "cd"))
        // 25 partials: the stalest (10) is evicted, so its late slices start over.
        for (id in 10L..34L) assertNull(add(id, 0, "a"))
        assertNull(add(10, 1, "b"))
        assertNull(add(10, 2, "c"))
        assertNull(add(11, 1, "b"))
        assertEquals("abc", add(11, 2, "c"))
        // Once a newer frame completes, older partials are dropped.
        val q = Reassembler()
        fun two(id: Long, i: Int) = q.add(FragmentHeader(id, i, 2), byteArrayOf(i.toByte()))
        assertNull(two(5, 0))
        assertNull(two(6, 0))
        assertArrayEquals(byteArrayOf(0, 1), two(6, 1))
        assertNull(two(5, 1))
    }

    @Test
    fun relayPreambleIsSplitFromTheFirstBytes() {
        val p = RelayRegister::parsePreamble
        fun b(s: String) = s.toByteArray()
        assertEquals(RelayRegister.Preamble.NeedMore, p(b("TRL"), 3))
        assertEquals(RelayRegister.Preamble.NeedMore, p(b("TRLYNxxxx"), 4))
        assertEquals(RelayRegister.Preamble.Passthrough, p(b("TRX"), 3))
        assertEquals(RelayRegister.Preamble.Passthrough, p(b("TRLYX12345"), 10))
        val nonce = ByteArray(32) { it.toByte() }
        assertEquals(RelayRegister.Preamble.NeedMore, p(b("TRLYN") + nonce, 36))
        val n = p(b("TRLYN") + nonce + b("rest"), 41) as RelayRegister.Preamble.Nonce
        assertArrayEquals(nonce, n.nonce)
        assertEquals(37, n.consumed)
        val redirect = b("TRLYR") + byteArrayOf(0, 14) + b("localhost:8443rest")
        assertEquals(RelayRegister.Preamble.NeedMore, p(redirect, 6))
        assertEquals(RelayRegister.Preamble.NeedMore, p(redirect, 20))
        assertEquals(RelayRegister.Preamble.Redirect("localhost:8443", 21), p(redirect, redirect.size))
    }

    @Test
    fun pairPayloadNeedsCodeAndHostOrId() {
        val a = PairPayload.parse(" tether://pair?host=127.0.0.1&code=246810&name=Desk&mac=aa:bb&kind=Windows ")!!
        assertEquals(PairPayload("127.0.0.1", "246810", "Desk", "aa:bb", null, DeviceKind.WINDOWS), a)
        val b = PairPayload.parse("TETHER://PAIR?id=ab12&code=1&account=acct&token=tok&relay=localhost:9000&host=")!!
        assertEquals(PairPayload("", "1", "device", null, "ab12", DeviceKind.MAC, "acct", "tok", "localhost:9000"), b)
        assertEquals("Linux PC", PairPayload.parse("tether://pair?host=h&code=1&kind=linux")!!.name)
        assertEquals(DeviceKind.MAC, PairPayload.parse("tether://pair?host=h&code=1&kind=amiga")!!.kind)
        for (bad in listOf(
            "tether://pair?host=h", "tether://pair?host=h&code=", "tether://pair?code=1&host=",
            "https://pair?host=h&code=1", "tether://join?host=h&code=1", "tether:pair?host=h&code=1", "",
        )) assertNull(bad, PairPayload.parse(bad))
    }

    @Test
    fun relayAddrAndMacParsing() {
        assertEquals("localhost" to 8443, RelayIdentity.parseAddr("localhost:8443"))
        assertEquals("a:b" to 443, RelayIdentity.parseAddr("a:b:443"))
        for (bad in listOf(null, "", "  ", "localhost", ":443", "localhost:", "localhost:https")) {
            assertNull(bad, RelayIdentity.parseAddr(bad))
        }
        val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x0F)
        for (ok in listOf("AA:BB:CC:DD:EE:0F", "aabbccddee0f", "aa-bb-cc-dd-ee-0f")) {
            assertArrayEquals(ok, mac, WakeOnLan.parse(ok))
        }
        for (bad in listOf("AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:0F:11", "GG:BB:CC:DD:EE:0F")) {
            assertNull(bad, WakeOnLan.parse(bad))
        }
    }

    @Test
    fun rememberMergesIntoTheMatchingEntryAndKeepsIt() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        DeviceStore.init(ctx, false)
        DeviceStore.remember("Desk", DeviceKind.MAC, "127.0.0.1", "aa:bb", "dev1", "acct", "tok", "localhost:9000")
        DeviceStore.remember("Laptop", DeviceKind.WINDOWS, "127.0.0.2")
        val deskId = DeviceStore.devices[1].id
        // Same name in other case, no host or mac: relay identity, host and mac are kept.
        DeviceStore.remember("DESK", DeviceKind.LINUX, "", mac = "")
        // Same host, other name: updated in place, not added.
        DeviceStore.remember("Den", DeviceKind.WINDOWS, "127.0.0.2")
        DeviceStore.init(ctx, false)
        val (den, desk) = DeviceStore.devices.also { assertEquals(2, it.size) }
        assertEquals("Den", den.name)
        assertEquals(deskId, desk.id)
        assertEquals(
            listOf("DESK", DeviceKind.LINUX, "127.0.0.1", "aa:bb", "dev1", "acct", "tok", "localhost:9000"),
            listOf(desk.name, desk.kind, desk.host, desk.mac, desk.deviceId, desk.relayAccount, desk.relayToken, desk.relayHost),
        )
    }

    @Test
    fun settingsInitNormalisesTheStoredAccount() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prefs = ctx.getSharedPreferences("caltelix", 0)
        prefs.edit().putString("account.name", "  Alice ").commit()
        SettingsStore.init(ctx)
        assertEquals("alice", SettingsStore.account)
        assertEquals("alice", prefs.getString("account.name", null))
        prefs.edit().putString("account.name", "   ").commit()
        SettingsStore.init(ctx)
        assertNull(SettingsStore.account)
    }

    @Test
    fun pipAspectStaysWithinThePlatformLimits() {
        assertEquals(Rational(1777, 1000), RemotePip.safeAspect(1920, 1080))
        assertEquals(Rational(16, 9), RemotePip.safeAspect(0, 1080))
        assertEquals(Rational(16, 9), RemotePip.safeAspect(1920, -1))
        assertEquals(Rational(239, 100), RemotePip.safeAspect(3000, 1000))
        // Android refuses ratios under 1/2.39; truncating the clamped value must not cross it.
        val tall = RemotePip.safeAspect(1000, 3000)
        assertTrue("$tall", tall.toFloat() >= 1f / 2.39f && tall.toFloat() < 0.42f)
    }
}
