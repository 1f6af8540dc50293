/*
 * Drives the machine deck of MainActivity under Robolectric. Each test seeds a signed-in session
 * and remembered machines, recreates the activity so it reads them back, then clicks through
 * cards, menus and dialogs. WakeOnLan's host and port are shared static state: the wake test
 * points them at a loopback socket it owns, and resetWake puts them back after every test.
 * Persistence is checked by pairing a relaunch with assertions on DeviceStore.devices, while frost
 * is shown to last only until the next relaunch.
 */
package com.caltelix.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.caltelix.app.MainActivity
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.net.WakeOnLan
import com.caltelix.app.replied
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDeckTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun resetWake() {
        // Restores the limited-broadcast address and port 9, so a later test never sends to a
        // socket this class has already closed.
        WakeOnLan.host = "255.255.255.255"
        WakeOnLan.port = 9
    }

    // Signed in with machines remembered, then relaunched: MainActivity re-inits the stores from prefs.
    private fun launchWith(vararg machines: Triple<String, String, String?>) {
        SettingsStore.saveSession("sam", "token")
        // Every seeded machine is stored as DeviceKind.WINDOWS, which the "windows · asleep"
        // status checks below rely on; the third Triple element is the MAC and may be null.
        machines.forEach { (name, host, mac) -> DeviceStore.remember(name, DeviceKind.WINDOWS, host, mac) }
        relaunch()
    }

    private fun relaunch() {
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    /**
     * Polls for up to 15 seconds until some node carries this text, for screens that appear only
     * after background work.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsRememberedMachinesAndATapConnects() {
        launchWith(Triple("Studio PC", "127.0.0.1", null), Triple("Laptop", "localhost", null))
        rule.onNodeWithText("Laptop").assertExists()
        rule.onNodeWithText("Studio PC").performScrollTo().performClick()
        waitForText("Reaching Studio PC…")
    }

    @Test
    fun demoCardsShowStatsAndFrostedOnesHideThem() {
        rule.onNodeWithText("See a demo").performScrollTo().performClick()
        rule.onNodeWithText("mac · awake").assertExists()
        rule.onNodeWithText("RAM 61%").assertExists()
        rule.onNodeWithText("Battery 82%").assertExists()
        rule.onNodeWithText("Mac mini · server").performScrollTo()
        rule.onNodeWithText("Frosted").assertExists()
        rule.onNodeWithText("mac · offline").assertDoesNotExist()
    }

    @Test
    fun renameAndForgetAreKeptAcrossRestartsButFrostIsNot() {
        launchWith(Triple("Studio PC", "127.0.0.1", null))
        rule.onNodeWithContentDescription("Privacy frost").performClick()
        // With frost on, the card's status line is hidden and "Frosted" is shown in its place.
        rule.onNodeWithText("windows · asleep").assertDoesNotExist()
        rule.onNodeWithText("Frosted").assertExists()

        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Desk PC")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Desk PC").assertExists()

        relaunch()
        rule.onNodeWithText("Desk PC").assertExists()
        // After relaunch the new name is still there but the status line is back, so the rename is
        // persisted while frost is not.
        rule.onNodeWithText("windows · asleep").assertExists()

        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Forget").performClick()
        // The menu item and the confirm button both read "Forget"; limiting the match to dialog
        // descendants clicks only the confirmation.
        rule.onNode(hasText("Forget") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("No machines yet").assertExists()
        relaunch()
        rule.onNodeWithText("No machines yet").assertExists()
        assertEquals(emptyList<Any>(), DeviceStore.devices)
    }

    @Test
    fun wakeSendsTheMagicPacketToThisMachine() {
        // Binding port 0 lets the system pick a free loopback port, and the 5-second soTimeout
        // makes receive throw instead of hanging if nothing arrives.
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { sock ->
            sock.soTimeout = 5_000
            WakeOnLan.host = "127.0.0.1"
            WakeOnLan.port = sock.localPort
            launchWith(Triple("Studio PC", "127.0.0.1", "aa:bb:cc:dd:ee:02"))
            rule.onNodeWithContentDescription("More").performClick()
            replied("Wake sent.") { rule.onNodeWithText("Wake").performClick() }
            rule.waitForIdle()

            val packet = DatagramPacket(ByteArray(200), 200)
            sock.receive(packet)
            val mac = byteArrayOf(0xaa.toByte(), 0xbb.toByte(), 0xcc.toByte(), 0xdd.toByte(), 0xee.toByte(), 0x02)
            // Magic packet layout: 6 bytes of 0xFF, then the six MAC bytes repeated 16 times, for
            // 6 + 96 = 102 bytes.
            val expected = ByteArray(6) { 0xFF.toByte() } + ByteArray(96) { mac[it % 6] }
            // copyOf(packet.length) trims the 200-byte buffer to what arrived, so any packet
            // longer or shorter than 102 bytes fails here.
            assertArrayEquals(expected, packet.data.copyOf(packet.length))
            waitForText("Wake sent.")
        }
    }

    @Test
    fun wakeWithAMalformedMacSaysItCouldNotSend() {
        // The stored MAC is not in colon-hex form, and the wake action must end in the failure
        // message rather than "Wake sent.".
        launchWith(Triple("Studio PC", "127.0.0.1", "not-a-mac"))
        rule.onNodeWithContentDescription("More").performClick()
        replied("Couldn't send the wake packet.") { rule.onNodeWithText("Wake").performClick() }
        waitForText("Couldn't send the wake packet.")
    }
}
