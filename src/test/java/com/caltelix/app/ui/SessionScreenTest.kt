/*
 * Exercises the remote session screen of MainActivity under Robolectric, against either the
 * built-in demo (the "demo" intent extra) or a live AgentStub listening on loopback. A custom
 * Activity shadow, registered through @Config, records the picture-in-picture params the app sets,
 * and RemotePip.inPip is set directly to put the UI into PiP mode. Live tests first pair a
 * separate RvdClient with the stub. They then drive touches and bar buttons on the node tagged
 * "remote" and read what the agent decoded from its inputs and commands queues.
 */
package com.caltelix.app.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Rational
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.MainActivity
import com.caltelix.app.RemotePip
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.net.Phase
import com.caltelix.app.net.RvdClient
import com.caltelix.app.net.SessionCommand
import com.caltelix.stubs.AgentInput
import com.caltelix.stubs.AgentStub
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionScreenTest.PipParamsShadow::class])
class SessionScreenTest {
    /** Keeps the last PictureInPictureParams the activity was given (Robolectric drops them). */
    @Implements(Activity::class)
    class PipParamsShadow : ShadowActivity() {
        /**
         * Null until the activity calls setPictureInPictureParams; the PiP test force-unwraps it,
         * so that call must have happened by then.
         */
        var pipParams: PictureInPictureParams? = null

        @Implementation
        fun setPictureInPictureParams(params: PictureInPictureParams) { pipParams = params }
    }

    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Both stay null in tests that never start them, and the ?. calls in tearDown then skip them.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private var agent: AgentStub? = null

    @After
    fun tearDown() {
        // Reset while the activity lives: written after close, the next test's Compose never went idle.
        RemotePip.inPip.value = false
        scenario?.close()
        agent?.close()
    }

    /**
     * Searching the unmerged tree finds text that sits inside a merged parent as a node of its
     * own.
     */
    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)

    private fun waitFor(t: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    private fun startDemoSession(): MainActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The PiP feature is declared on the shadow PackageManager before launch, so the activity
        // runs on a device that reports picture-in-picture support.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("demo", true))
        waitFor("Sam's MacBook Pro")
        rule.onNodeWithText("Sam's MacBook Pro").performClick()
        // "CorelDRAW" is text the demo remote shows, so its appearance marks the session screen as
        // up.
        waitFor("CorelDRAW")
        var activity: MainActivity? = null
        // onActivity runs its block on the main thread before returning, so activity is already
        // set when it is read below.
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    @Test
    fun demoSessionShowsTheDesktopNameAndLatency() {
        startDemoSession()
        text("CorelDRAW").assertIsDisplayed()
        rule.onNodeWithText("Sam's MacBook Pro").assertIsDisplayed()
        // Latency is matched by substring, so any value followed by " ms" passes.
        rule.onNode(hasText(" ms", substring = true), useUnmergedTree = true).assertIsDisplayed()
    }

    @Test
    fun sessionSetsPipAutoEnterWithTheRemoteAspectAndPipShowsOnlyThePicture() {
        val activity = startDemoSession()
        rule.waitForIdle()
        // Shadow.extract yields this class's PipParamsShadow for the activity, holding the last
        // params the app set.
        val params = Shadow.extract<PipParamsShadow>(activity).pipParams!!
        // The demo remote is 1470x956.
        assertEquals(Rational(1537, 1000), params.aspectRatio)
        assertTrue(params.isAutoEnterEnabled)

        RemotePip.inPip.value = true
        rule.waitForIdle()
        text("CorelDRAW").assertIsDisplayed()
        // In PiP the key bar (its "C-A-D" key) and the machine name are gone, while the remote
        // picture stays.
        rule.onNodeWithText("C-A-D").assertDoesNotExist()
        rule.onNodeWithText("Sam's MacBook Pro").assertDoesNotExist()
    }

    private fun until(cond: () -> Boolean) {
        // Uses a 10-second wall-clock deadline. Each round idles Robolectric's main looper so work
        // posted there runs, then sleeps 10 ms before checking again.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The next input of that kind the agent decoded, skipping others. */
    private inline fun <reified T : AgentInput> next(match: (T) -> Boolean = { true }): T {
        while (true) {
            // Each poll waits up to 5 s, so the total wait grows with every unrelated input
            // skipped. To Kotlin, fail returns Unit, and the cast to Nothing lets the elvis yield
            // a non-null value; fail throws before the cast is reached.
            val e = agent!!.inputs.poll(5, TimeUnit.SECONDS) ?: fail("no ${T::class.simpleName}") as Nothing
            // The reified T makes the is check work at run time; inputs of another kind, or ones
            // that fail match, are removed from the queue for good.
            if (e is T && match(e)) return e
        }
    }

    private fun startLiveSession() {
        val a = AgentStub().start().also { agent = it }
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // First contact proves the pairing code; the app's own client then connects on the pinned key.
        RvdClient(app).apply {
            connect("127.0.0.1")
            until { phase == Phase.NEEDS_CODE }
            submitPairingCode(a.pairingCode)
            until { phase == Phase.CONNECTED }
            stop()
        }
        // The session and the remembered machine are written before launch, so MainActivity opens
        // on the deck with "Desk" already listed.
        SettingsStore.init(app)
        SettingsStore.saveSession("sam", "token", "localhost", 443)
        DeviceStore.init(app, false)
        DeviceStore.remember("Desk", DeviceKind.MAC, "127.0.0.1")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Desk")
        rule.onNodeWithText("Desk").performClick()
        // The first keyframe brings the agent's 1280x800 size, and the picture takes its 1.6 aspect.
        rule.waitUntil(10_000) {
            // singleOrNull gives null while the tag is absent or appears twice, which keeps the
            // wait going.
            val size = rule.onAllNodes(hasTestTag("remote")).fetchSemanticsNodes().singleOrNull()?.size
            // 1280/800 = 1.6, and the 0.01 tolerance allows for rounding in the laid-out pixel
            // size.
            size != null && abs(size.width.toFloat() / size.height - 1.6f) < 0.01f
        }
    }

    @Test
    fun tapClicksAtTheMappedPointAndTwoFingerDragScrolls() {
        startLiveSession()
        // A tap a quarter across and half down maps to 0.25 × 1280 = 320 and 0.5 × 800 = 400 in
        // remote pixels, within 3.
        rule.onNodeWithTag("remote").performTouchInput { click(percentOffset(0.25f, 0.5f)) }
        val b = next<AgentInput.Button>()
        assertEquals(1, b.button)
        assertEquals(320.0, b.x, 3.0)
        assertEquals(400.0, b.y, 3.0)

        // Two fingers 120 px apart move down together by 6 × 30 = 180 px, which must come out as a
        // scroll with positive dy.
        rule.onNodeWithTag("remote").performTouchInput {
            down(0, center)
            down(1, center + Offset(120f, 0f))
            repeat(6) {
                updatePointerBy(0, Offset(0f, 30f))
                updatePointerBy(1, Offset(0f, 30f))
                move()
            }
            up(0)
            up(1)
        }
        assertTrue(next<AgentInput.Scroll>().dy > 0)
    }

    @Test
    fun twoAndThreeFingerTapsAreRightAndMiddleClicksAndNoMove() {
        startLiveSession()
        rule.onNodeWithTag("remote").performTouchInput {
            down(0, center)
            down(1, center + Offset(64f, 0f))
            updatePointerBy(1, Offset(2f, 0f)) // a finger's wobble
            move()
            up(0)
            up(1)
        }
        // The very first decoded input must be a button-2 press; plain poll is used instead of
        // next() so that any earlier event, such as a pointer move, fails the test.
        val e = agent!!.inputs.poll(5, TimeUnit.SECONDS)
        assertTrue("$e", e is AgentInput.Button && e.button == 2 && e.state == 1)
        agent!!.inputs.poll(5, TimeUnit.SECONDS) // its release

        rule.onNodeWithTag("remote").performTouchInput {
            down(0, center)
            down(1, center + Offset(64f, 0f))
            down(2, center + Offset(32f, 16f))
            up(0)
            up(1)
            up(2)
        }
        val m = agent!!.inputs.poll(5, TimeUnit.SECONDS)
        // Three fingers lifted without moving must give a button-3 press.
        assertTrue("$m", m is AgentInput.Button && m.button == 3 && m.state == 1)
    }

    @Test
    fun latchedKeyMacroAndTypedTextReachTheAgent() {
        startLiveSession()
        rule.onNodeWithText("⌃").performScrollTo().performClick()
        rule.onNodeWithText("←").performScrollTo().performClick()
        // The ⌃ latch adds Mods.CTRL to the next key. Only presses (state 1) are matched, so
        // releases and other events are skipped.
        assertEquals(AgentInput.Key(0x70050, 1, Mods.CTRL), next<AgentInput.Key> { it.state == 1 })
        // The latch held for one key only.
        rule.onNodeWithText("esc").performScrollTo().performClick()
        // esc arrives with no modifiers, which shows the latch cleared after the arrow key.
        assertEquals(AgentInput.Key(0x70029, 1, 0), next<AgentInput.Key> { it.state == 1 })
        rule.onNodeWithText("Alt-Tab").performScrollTo().performClick()
        assertEquals(AgentInput.Key(0x7002B, 1, Mods.ALT), next<AgentInput.Key> { it.state == 1 })

        // The keyboard toggle is the last key of the bar's row.
        rule.onNodeWithText("drag").onParent().onChildren().onLast().performScrollTo().performClick()
        // Typed text reaches the agent as one Text input rather than one key per character.
        rule.onNode(hasSetTextAction()).performTextInput("hi there")
        assertEquals(AgentInput.Text("hi there"), next<AgentInput.Text>())
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Clearing the field is sent as a press of key 0x7002A with no modifiers.
        assertEquals(AgentInput.Key(0x7002A, 1, 0), next<AgentInput.Key> { it.state == 1 })
    }

    @Test
    fun restShowsTheNoteAndRestsTheMachineAndStopReturnsToTheDeck() {
        startLiveSession()
        // The status label containing "encrypted" opens the menu that holds Rest and Stop.
        rule.onNodeWithText("encrypted", substring = true).performClick()
        rule.onNodeWithText("Rest").performClick()
        rule.onNodeWithText("Taking a breath").assertIsDisplayed()
        rule.onNodeWithText("Desk is resting now.").assertIsDisplayed()
        // The rest request must reach the agent's command queue within 5 s as REST_ON.
        assertEquals(SessionCommand.REST_ON, agent!!.commands.poll(5, TimeUnit.SECONDS))
        rule.onNodeWithText("OK").performClick()

        rule.onNodeWithText("encrypted", substring = true).performClick()
        rule.onNodeWithText("Stop").performClick()
        waitFor("Your machines")
        rule.onNodeWithTag("remote").assertDoesNotExist()
    }
}
