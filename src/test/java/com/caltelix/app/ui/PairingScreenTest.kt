package com.caltelix.app.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.MainActivity
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.replied
import com.caltelix.stubs.AccountServerStub
import com.caltelix.stubs.AgentStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val agent = AgentStub()
    private val accounts = AccountServerStub()
    private val link = "tether://pair?host=127.0.0.1&code=246810&name=Desk"

    // Runs before the activity starts: a signed-in account on the stand-in, a listening agent,
    // and one machine the phone knows by address only (never paired: no pin, no code).
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            agent.start()
            accounts.start().pointAppHere()
            SettingsStore.init(ctx)
            SettingsStore.saveSession("ann", accounts.createAccount("ann", "password1"), "localhost", accounts.port)
            DeviceStore.init(ctx, false)
            DeviceStore.remember("Known", DeviceKind.MAC, "127.0.0.1")
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        agent.close()
        accounts.close()
    }

    private fun openPairing() {
        rule.onNodeWithContentDescription("Pair a machine").performClick()
        rule.onNodeWithText("Not now").assertExists()
    }

    // The screen's fields in order: link, share code; or the pairing code alone.
    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    private fun showing(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Connected: the agent's key is pinned (only after its verified AUTH_OK) and the app has left
    // the pairing route.
    private fun waitConnected() = rule.waitUntil(20_000) {
        ctx.getSharedPreferences("tether.security", Context.MODE_PRIVATE).contains("agentPub.127.0.0.1") &&
            !showing("Not now")
    }

    @Test
    fun aPairingLinkIsRememberedAndConnects() {
        openPairing()
        type(0, link)
        rule.onNodeWithText("Pair").performClick()
        waitConnected()
        assertEquals("Desk", DeviceStore.devices.first().name)
    }

    @Test
    fun aShareCodeIsClaimedAndConnects() {
        accounts.addShareCode("K7Q2XM", link)
        openPairing()
        // Separators are not part of the code; the claim starts at the sixth character.
        replied("Desk") { type(1, "K7Q-2XM") }
        waitConnected()
        assertEquals("Desk", DeviceStore.devices.first().name)
    }

    @Test
    fun anUnreadableLinkAndAnUnknownCodeSayWhy() {
        openPairing()
        type(0, "tether://pair?name=Desk")
        rule.onNodeWithText("Pair").performClick()
        rule.onNodeWithText("That isn't a pairing link.").assertExists()
        replied(UNKNOWN_CODE) { type(1, "ZZZZZZ") }
        rule.waitUntil(10_000) { showing(UNKNOWN_CODE) }
        assertEquals(listOf("Known"), DeviceStore.devices.map { it.name })
    }

    @Test
    fun aMachineThatAsksForItsCodeGetsIt() {
        // A wrong code is refused for good...
        rule.onNodeWithText("Known").performClick()
        rule.waitUntil(10_000) { showing("Pairing code") }
        type(0, "135791")
        rule.onNodeWithText("Pair").performClick()
        rule.waitUntil(10_000) { showing("That pairing code didn't match.") }
        // ...and the right one, on the next try, connects.
        rule.onNodeWithText("Not now").performScrollTo().performClick()
        rule.onNodeWithText("Known").performClick()
        rule.waitUntil(10_000) { showing("Pairing code") }
        type(0, "246810")
        rule.onNodeWithText("Pair").performClick()
        waitConnected()
    }

    private companion object {
        const val UNKNOWN_CODE = "That code isn't known. Check it and try again."
    }
}
