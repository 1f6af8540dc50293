/*
 * Robolectric checks of the rules under net/ and model/: header encoding and its CRC, sealed
 * frames, fragment reassembly, relay preamble parsing, pairing links, relay address and MAC
 * parsing, DeviceStore merging, SettingsStore account normalising, UsageMeter persistence and PiP
 * aspect clamping. Most tests feed exact bytes or strings and assert the decoded result or null.
 * flip makes single-bit tampering of a copied array easy to express.
 */
package com.caltelix.app.net

import android.content.Context
import android.util.Rational
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.RemotePip
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.model.UsageMeter
import com.caltelix.app.net.RelayRegister.Preamble
import com.caltelix.app.ui.SettingsStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under net/ and model/ that the connection, deck and usage jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class WireRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The copy leaves the original intact, and the xor toggles only the lowest bit of byte i.
     */
    private fun ByteArray.flip(i: Int) = copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }

    @Test
    fun commonHeaderChecksMagicVersionAndCrc() {
        // CRC-8/SMBUS check value: poly 0x07, init 0, no reflection.
        assertEquals(0xF4, Crc8.compute("123456789".toByteArray(), 0, 9))
        val h = CommonHeader(stream = 2, msgType = 7, sessionId = 0xDEADBEEFL, length = 300, flags = 1)
        val wire = h.encoded()
        // Bytes after the header are ignored when decoding.
        assertEquals(h, CommonHeader.decode(wire + byteArrayOf(9, 9)))
        // The header is 12 bytes: a one-bit change in any of them, or an 11-byte prefix, decodes
        // to null.
        for (i in 0 until 12) assertNull("byte $i", CommonHeader.decode(wire.flip(i)))
        assertNull(CommonHeader.decode(wire.copyOf(11)))
    }

    @Test
    fun secureSessionOpensOnlyUntamperedFramesFromThePeer() {
        // Both ends share the keys but take a different second argument, so a frame opens only at
        // the other end.
        val keys = SessionKeys(ByteArray(32) { 1 }, ByteArray(32) { 2 })
        val client = SecureSession(keys, 0)
        val frame = client.sealFrame(1, 3, 77L, 5L, 9L, "hello".toByteArray())
        val agent = SecureSession(keys, 1)
        val (header, seq, body) = agent.openFrame(frame)!!
        assertEquals(listOf(77L, 5L, "hello"), listOf(header.sessionId, seq, String(body)))
        // Seq (authenticated), ciphertext, tag, a cut frame, the sender's own key: all null.
        for (i in listOf(15, 20, frame.size - 1)) assertNull("byte $i", agent.openFrame(frame.flip(i)))
        assertNull(agent.openFrame(frame.copyOf(frame.size - 1)))
        assertNull(client.openFrame(frame))
    }

    @Test
    fun reassemblerDedupesDropsOutOfRangeAndBoundsInflight() {
        val r = Reassembler()
        // A one-slice fragment completes at once.
        assertArrayEquals(byteArrayOf(2), r.add(FragmentHeader(1, 0, 1), byteArrayOf(2)))
        fun add(id: Long, i: Int, s: String) = r.add(FragmentHeader(id, i, 3), s.toByteArray())?.let { String(it) }
        // In order: the first slice is kept, a duplicate index is ignored, indexes 3 and −1 fall
        // outside a total of 3, and slice 2 is stored, so none of these completes.
        assertEquals(listOf(null, null, null, null, null), listOf(add(1, 0, "ab"), add(1, 0, "XX"), add(1, 3, "z"), add(1, -1, "z"), add(1, 2, "ef")))
        // The completed frame uses the first copy of slice 0, not the duplicate.
        assertEquals("abcdef", add(1, 1, "cd"))
        // 25 partials: the stalest (10) is evicted, so its late slices start over.
        for (id in 10L..34L) add(id, 0, "a")
        // Id 10 restarted without slice 0, so two slices leave it incomplete, while id 11 still
        // has its slice 0 and completes.
        assertEquals(listOf(null, null, null, "abc"), listOf(add(10, 1, "b"), add(10, 2, "c"), add(11, 1, "b"), add(11, 2, "c")))
        // Once a newer frame completes, older partials are dropped.
        fun two(id: Long, i: Int) = r.add(FragmentHeader(id, i, 2), byteArrayOf(i.toByte()))
        // Both ids hold slice 0. Completing 41 drops 40, so 40's last slice returns null.
        two(40, 0)
        two(41, 0)
        assertArrayEquals(byteArrayOf(0, 1), two(41, 1))
        assertNull(two(40, 1))
    }

    @Test
    fun relayPreambleIsSplitFromTheFirstBytes() {
        // len sets how many leading bytes of the array count as received.
        fun p(s: ByteArray, len: Int = s.size) = RelayRegister.parsePreamble(s, len)
        val nonce = ByteArray(32) { it.toByte() }
        val redirect = "TRLYR".toByteArray() + byteArrayOf(0, 14) + "localhost:8443rest".toByteArray()
        assertEquals(Preamble.NeedMore, p("TRLYN".toByteArray(), 4))
        // A nonce preamble needs the 5-byte tag plus a 32-byte nonce, 37 bytes, and 36 is one
        // short.
        assertEquals(Preamble.NeedMore, p("TRLYN".toByteArray() + nonce, 36))
        // A redirect needs the tag, a 2-byte length of 14 and the 14-byte address, 21 bytes, so 6
        // and 20 both wait for more.
        assertEquals(Preamble.NeedMore, p(redirect, 6))
        assertEquals(Preamble.NeedMore, p(redirect, 20))
        // A prefix that is not the tag, or the tag with an unknown fifth letter, passes through
        // untouched.
        assertEquals(Preamble.Passthrough, p("TRX".toByteArray()))
        assertEquals(Preamble.Passthrough, p("TRLYX12345".toByteArray()))
        val n = p("TRLYN".toByteArray() + nonce + nonce) as Preamble.Nonce
        // 37 = 5 + 32, and the second nonce copy is left for the stream.
        assertEquals(37, n.consumed)
        assertArrayEquals(nonce, n.nonce)
        // The trailing "rest" stays outside the address and the consumed count.
        assertEquals(Preamble.Redirect("localhost:8443", 21), p(redirect))
    }

    @Test
    fun pairPayloadNeedsCodeAndHostOrId() {
        // Surrounding spaces are trimmed, and the kind matches regardless of case.
        val a = PairPayload.parse(" tether://pair?host=127.0.0.1&code=246810&name=Desk&mac=aa:bb&kind=Windows ")
        assertEquals(PairPayload("127.0.0.1", "246810", "Desk", "aa:bb", null, DeviceKind.WINDOWS), a)
        // Scheme and path match regardless of case, an empty host is accepted with an id, and a
        // missing name takes the kind's default.
        val b = PairPayload.parse("TETHER://PAIR?id=ab12&code=1&account=ac&token=tk&relay=localhost:9000&host=&kind=linux")
        assertEquals(PairPayload("", "1", "Linux PC", null, "ab12", DeviceKind.LINUX, "ac", "tk", "localhost:9000"), b)
        // Refused: a missing or empty code, an empty host with no id, another scheme or path, no
        // "//", and an empty string.
        for (bad in listOf(
            "tether://pair?host=h", "tether://pair?host=h&code=", "tether://pair?code=1&host=",
            "https://pair?host=h&code=1", "tether://join?host=h&code=1", "tether:pair?host=h&code=1", "",
        )) assertNull(bad, PairPayload.parse(bad))
    }

    @Test
    fun relayAddrAndMacParsing() {
        assertEquals("localhost" to 8443, RelayIdentity.parseAddr("localhost:8443"))
        // The split is at the last colon, so the host may itself contain colons.
        assertEquals("a:b" to 443, RelayIdentity.parseAddr("a:b:443"))
        for (bad in listOf(null, " ", "localhost", ":443", "localhost:", "localhost:x")) assertNull(bad, RelayIdentity.parseAddr(bad))
        val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x0F)
        // Colon, bare and dash forms give the same six bytes.
        for (ok in listOf("AA:BB:CC:DD:EE:0F", "aabbccddee0f", "aa-bb-cc-dd-ee-0f")) assertArrayEquals(ok, mac, WakeOnLan.parse(ok))
        // Five groups, or a non-hex digit, are refused.
        for (bad in listOf("AA:BB:CC:DD:EE", "GG:BB:CC:DD:EE:0F")) assertNull(bad, WakeOnLan.parse(bad))
    }

    @Test
    fun rememberMergesIntoTheMatchingEntryAndKeepsIt() {
        DeviceStore.init(ctx, false)
        DeviceStore.remember("Desk", DeviceKind.MAC, "127.0.0.1", "aa:bb", "dev1", "acct", "tok", "localhost:9000")
        DeviceStore.remember("Laptop", DeviceKind.WINDOWS, "127.0.0.2")
        // Newer entries come first, so the first remembered machine is now at index 1.
        val deskId = DeviceStore.devices[1].id
        // Same name in another case, no host or mac: relay identity, host and mac are kept.
        DeviceStore.remember("DESK", DeviceKind.LINUX, "", mac = "")
        // Same host, another name: updated in place, not added.
        DeviceStore.remember("Den", DeviceKind.WINDOWS, "127.0.0.2")
        // Re-reading from storage shows the merges were persisted.
        DeviceStore.init(ctx, false)
        // Two entries remain, with the renamed one still first because it was updated in place.
        val (den, d) = DeviceStore.devices.also { assertEquals(2, it.size) }
        assertEquals("Den", den.name)
        assertEquals(
            listOf(deskId, "DESK", DeviceKind.LINUX, "127.0.0.1", "aa:bb", "dev1", "acct", "tok", "localhost:9000"),
            listOf(d.id, d.name, d.kind, d.host, d.mac, d.deviceId, d.relayAccount, d.relayToken, d.relayHost),
        )
    }

    @Test
    fun settingsInitNormalisesTheStoredAccount() {
        val prefs = ctx.getSharedPreferences("caltelix", 0)
        prefs.edit().putString("account.name", "  Alice ").commit()
        SettingsStore.init(ctx)
        // The name is trimmed and lower-cased, and the normalised form is written back.
        assertEquals(listOf("alice", "alice"), listOf(SettingsStore.account, prefs.getString("account.name", null)))
        prefs.edit().putString("account.name", "   ").commit()
        SettingsStore.init(ctx)
        // A blank stored name reads back as no account.
        assertNull(SettingsStore.account)
    }

    @Test
    fun usageMeterKeepsVideoBytesAtEachWholeMegabyte() {
        val mb = 1024 * 1024
        UsageMeter.init(ctx)
        // Zero and negative amounts add nothing, leaving one byte short of a megabyte and no
        // token.
        listOf(mb - 1, 0, -5).forEach(UsageMeter::addVideoBytes)
        assertEquals(listOf(mb - 1L, 0L), listOf(UsageMeter.bytes, UsageMeter.tokens))
        // One more byte crosses the first megabyte for one token, and the extra half megabyte
        // crosses nothing.
        listOf(1, mb / 2).forEach(UsageMeter::addVideoBytes)
        assertEquals(1L, UsageMeter.tokens)
        // A restart keeps the total as of the last whole-MB crossing.
        UsageMeter.init(ctx)
        // The half megabyte counted after the crossing is not kept across the restart.
        assertEquals(mb.toLong(), UsageMeter.bytes)
    }

    @Test
    fun pipAspectStaysWithinThePlatformLimits() {
        // 1920/1080 ≈ 1.7778 gives 1777/1000. A zero width falls back to 16/9, and 3000/1000 = 3
        // is clamped down to 2.39.
        assertEquals(Rational(1777, 1000), RemotePip.safeAspect(1920, 1080))
        assertEquals(Rational(16, 9), RemotePip.safeAspect(0, 1080))
        assertEquals(Rational(239, 100), RemotePip.safeAspect(3000, 1000))
        // Android refuses ratios under 1/2.39; truncating the clamped value must not cross it.
        val tall = RemotePip.safeAspect(1000, 3000).toFloat()
        // 1/2.39 ≈ 0.4184, so the tall ratio must stay between that and 0.42.
        assertTrue("$tall", tall >= 1f / 2.39f && tall < 0.42f)
    }
}
