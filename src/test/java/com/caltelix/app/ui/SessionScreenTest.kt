package com.caltelix.app.ui

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Rational
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.MainActivity
import com.caltelix.app.RemotePip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        var pipParams: PictureInPictureParams? = null

        @Implementation
        fun setPictureInPictureParams(params: PictureInPictureParams) { pipParams = params }
    }

    @get:Rule
    val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        RemotePip.inPip.value = false
        scenario?.close()
    }

    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)

    private fun waitFor(t: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    private fun startDemoSession(): MainActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("demo", true))
        waitFor("Sam's MacBook Pro")
        rule.onNodeWithText("Sam's MacBook Pro").performClick()
        waitFor("CorelDRAW")
        var activity: MainActivity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    @Test
    fun demoSessionShowsTheDesktopNameAndLatency() {
        startDemoSession()
        text("CorelDRAW").assertIsDisplayed()
        rule.onNodeWithText("Sam's MacBook Pro").assertIsDisplayed()
        rule.onNode(hasText(" ms", substring = true), useUnmergedTree = true).assertIsDisplayed()
    }

    @Test
    fun sessionSetsPipAutoEnterWithTheRemoteAspectAndPipShowsOnlyThePicture() {
        val activity = startDemoSession()
        rule.waitForIdle()
        val params = Shadow.extract<PipParamsShadow>(activity).pipParams!!
        // The demo remote is 1470x956.
        assertEquals(Rational(1537, 1000), params.aspectRatio)
        assertTrue(params.isAutoEnterEnabled)

        RemotePip.inPip.value = true
        rule.waitForIdle()
        text("CorelDRAW").assertIsDisplayed()
        rule.onNodeWithText("C-A-D").assertDoesNotExist()
        rule.onNodeWithText("Sam's MacBook Pro").assertDoesNotExist()
    }
}
