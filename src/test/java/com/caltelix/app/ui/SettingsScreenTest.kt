/*
 * Covers the settings screen of MainActivity against an AccountServerStub. The stub starts with
 * each test instance, signIn creates an account and saves its token with the stub's port, and
 * restart recreates the activity so it reads that session back. Tests reach the screen through the
 * deck's Settings action. They then check what a further recreate keeps: the cleared token after
 * log-out and account deletion, the theme choice, two toggles and leaving the demo.
 */
package com.caltelix.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.caltelix.app.MainActivity
import com.caltelix.app.Route
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.replied
import com.caltelix.stubs.AccountServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own started stub, which
     * tearDown closes.
     */
    private val server = AccountServerStub().start()
    private lateinit var token: String

    // Signed in at the stand-in, then relaunched so MainActivity re-inits the stores from prefs.
    @Before
    fun signIn() {
        server.pointAppHere()
        token = server.createAccount("alice", "correct-horse")
        SettingsStore.saveSession("alice", token, "localhost", server.port)
        // The compose rule launches the activity before @Before runs, hence the recreate after the
        // session is saved.
        restart()
    }

    @After
    fun tearDown() = server.close()

    private fun restart() {
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    // Settings is reached from the deck's settings action.
    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Dialog buttons repeat the text of the row that opened them, so the match is limited to
     * dialog descendants.
     */
    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Waits up to 15 s, for screens reached only after a server call or navigation.
     */
    private fun shows(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun logOutAsksThenShowsSignIn() {
        openSettings(); tap("Log Out")
        rule.onNodeWithText("Log out?").assertIsDisplayed()
        tapInDialog("Log Out")
        shows("Account name")
        assertNull(SettingsStore.getToken())
    }

    @Test
    fun deleteAccountRemovesItAtTheServerOrShowsItsRefusal() {
        // A token the server never issued is refused: its message shows and the session stays.
        SettingsStore.saveSession("alice", "not-a-token", "localhost", server.port)
        openSettings(); tap("Delete Account")
        // The server refuses a token it never issued, and its message is shown in a dialog.
        replied("You're not signed in.") { tapInDialog("Delete") }
        shows("You're not signed in.")
        // The refusal leaves the local session in place.
        assertEquals("alice", SettingsStore.account)
        tapInDialog("OK")

        SettingsStore.saveSession("alice", token, "localhost", server.port)
        // Settings is still open after OK, so the row is tapped again without openSettings.
        tap("Delete Account")
        replied(Route.DECK) { tapInDialog("Delete") }
        shows("Account name")
        // Deletion is checked at the server as well, and the local token is cleared.
        assertFalse(server.hasAccount("alice"))
        assertNull(SettingsStore.getToken())
    }

    @Test
    fun eachAppearanceSetsTheThemeAndSurvivesARestart() {
        // Each pick checks Theme.dark at once and again after a recreate, using the row name as
        // the assertion message.
        fun pick(row: String, dark: Boolean) {
            openSettings(); tap(row)
            assertEquals(row, dark, Theme.dark)
            restart()
            assertEquals("$row after a restart", dark, Theme.dark)
        }
        pick("Dark", true)
        pick("Light", false)
        // The phone turns to night mode: Light stays light, System follows the phone.
        RuntimeEnvironment.setQualifiers("+night")
        restart()
        assertFalse("Light at night", Theme.dark)
        // System follows the phone, which is now in night mode, so it is dark.
        pick("System", true)
    }

    @Test
    fun keepAwakeAndHapticsSurviveARestart() {
        openSettings()
        // Both start on: keep the screen awake, then haptics.
        rule.onAllNodes(isToggleable()).apply { repeat(2) { get(it).performScrollTo().performClick() } }
        restart(); openSettings()
        // Both toggles read off after the recreate, so each choice was stored.
        rule.onAllNodes(isToggleable()).apply { repeat(2) { get(it).assertIsOff() } }
    }

    @Test
    fun leavingTheDemoReturnsToTheSavedDevices() {
        DeviceStore.remember("Desk iMac", DeviceKind.MAC, "127.0.0.1")
        // Relaunched the way the demo is launched: the extra demo=true.
        rule.activityRule.scenario.onActivity { it.intent.putExtra("demo", true) }
        // recreate keeps the intent edited above, so the relaunched activity sees demo=true and
        // lists the demo's "Studio PC".
        restart()
        shows("Studio PC")
        openSettings(); tap("Leave the demo")
        shows("Desk iMac")
        // No demo card remains once the demo is left.
        assertTrue(rule.onAllNodes(hasText("Studio PC")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aLinkNoAppCanOpenIsReported() {
        // Robolectric resolves intents against the installed apps: none handles a web link.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, starting an activity that nothing resolves throws, and the app
        // must show the message below instead.
        openSettings(); tap("Privacy Policy")
        shows("No app on this phone can open that link.")
    }

    @Test
    fun yourWeekOpensTheWeekScreen() {
        openSettings(); tap("Your week")
        shows("Send this week's summary now")
    }
}
