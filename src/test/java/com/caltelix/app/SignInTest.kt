/*
 * Robolectric tests that drive the sign-in screen through its text fields and buttons against
 * AccountServerStub, which is started, pointed at by the app and given a relay address before each
 * test, then closed after it. replied waits for the screen's state write after a submit, and
 * waitUntil then polls the semantics tree for the expected text. The tests cover creating an
 * account, the screen's own input checks, and server refusals followed by a successful sign-in.
 */
package com.caltelix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.caltelix.app.ui.SettingsStore
import com.caltelix.stubs.AccountServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Create an account and sign in, through SignInScreen, against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh stub.
     */
    private val server = AccountServerStub()

    @Before
    fun start() {
        server.start()
        server.pointAppHere()
        // The sign-in reply carries this address, and the first test expects the saved relay host
        // and port to match it.
        server.relayAddr = "localhost:9443"
    }

    @After
    fun stop() = server.close()

    // Fields in screen order: account name, password, signup code (create mode only).
    private fun type(vararg text: String) =
        text.forEachIndexed { i, t -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(t) }

    // The first node with the label is the mode toggle, the second the submit button.
    private fun submit(label: String) = rule.onAllNodesWithText(label)[1].performScrollTo().performClick()

    /**
     * Polls for up to 15 s until at least one node shows the text.
     */
    private fun awaitBanner(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The gate counts as gone once no "See a demo" node is left.
     */
    private fun awaitGateGone() = rule.waitUntil(15_000) {
        rule.onAllNodesWithText("See a demo").fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun createAccountSavesTheSessionAndPassesTheGate() {
        // The padded, capitalised name is expected back trimmed and lower-cased.
        type(" Alice ", "password1", "WELCOME")
        // Waits until some state is set to the normalised name.
        replied("alice") { submit("Create account") }
        awaitGateGone()
        assertEquals("alice", SettingsStore.account)
        assertEquals("alice", server.accountFor(SettingsStore.getToken()!!))
        assertEquals("localhost" to 9443, SettingsStore.relayHost to SettingsStore.relayPort)
    }

    @Test
    fun ownChecksStopBeforeTheServer() {
        // After trimming, the name has two characters, one under the minimum.
        type(" ab ", "password1", "WELCOME")
        submit("Create account")
        awaitBanner("Your account name needs at least 3 characters.")
        // Only two fields are replaced, so the signup code field keeps its earlier value and the
        // seven-character password is what fails.
        type("abc", "seven77")
        submit("Create account")
        awaitBanner("Your password needs at least 8 characters.")
        // A signup code of only a space counts as missing.
        type("abc", "password1", " ")
        submit("Create account")
        awaitBanner("New accounts need a signup code. Already have an account? Tap Sign in above.")
        // The server never received the account, and nothing was saved.
        assertFalse(server.hasAccount("abc"))
        assertNull(SettingsStore.account)
    }

    @Test
    fun serverRefusalsShowInTheBannerThenSignInWorks() {
        // The name already exists, so creating it again must be refused even with a different
        // case.
        server.createAccount("bob", "password1")
        type("Bob", "password2", "WELCOME")
        replied("That account name is taken.") { submit("Create account") }
        awaitBanner("That account name is taken.")
        // The first "Sign in" node is the mode toggle, and sign-in mode has only the name and
        // password fields.
        rule.onAllNodesWithText("Sign in")[0].performClick()
        type("bob", "password2")
        replied("That account name or password is not right.") { submit("Sign in") }
        awaitBanner("That account name or password is not right.")
        assertNull(SettingsStore.account)
        // The correct password finally passes the gate.
        type("bob", "password1")
        replied("bob") { submit("Sign in") }
        awaitGateGone()
        assertEquals("bob", SettingsStore.account)
        assertEquals("bob", server.accountFor(SettingsStore.getToken()!!))
    }
}
