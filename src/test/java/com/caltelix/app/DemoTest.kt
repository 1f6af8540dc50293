/*
 * Robolectric tests of the demo mode in MainActivity, entered either by tapping "See a demo" or
 * through a "demo" launch extra. Each test launches the activity through ActivityScenario, checks
 * that the sign-in gate is absent, and checks that DeviceStore is in demo mode with the sample
 * machines in order. The first test also shows that demo edits stay in memory and that leaving the
 * demo empties the list.
 */
package com.caltelix.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.model.DeviceKind
import com.caltelix.app.model.DeviceStore
import com.caltelix.app.model.demoDevices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    /**
     * An empty rule attaches to whichever activity ActivityScenario launches inside each test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * The expected names come from demoDevices, in their own order.
     */
    private val sampleNames = demoDevices().map { it.name }

    @Test
    fun seeADemoShowsTheSampleMachinesAndSavesNoChange() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // performScrollTo brings the button into view before the click.
            rule.onNodeWithText("See a demo").performScrollTo().performClick()
            rule.onNodeWithText("Account name").assertDoesNotExist()
            assertTrue(DeviceStore.isDemo)
            assertEquals(sampleNames, DeviceStore.devices.map { it.name })
            // Edits in the demo live in memory only.
            DeviceStore.rename(DeviceStore.devices[0].id, "Renamed")
            // Remembered machines go to the front, so the expected order is the new one, then the
            // renamed one.
            DeviceStore.remember("Desk", DeviceKind.MAC, "127.0.0.1")
            assertEquals(listOf("Desk", "Renamed"), DeviceStore.devices.take(2).map { it.name })
            // No device list is written under the shared preferences key.
            assertFalse(ctx.getSharedPreferences("caltelix", 0).contains("tether.devices"))
            DeviceStore.leaveDemo()
            // Leaving the demo leaves an empty list, since no demo edit was persisted.
            assertEquals(emptyList<Any>(), DeviceStore.devices)
        }
    }

    @Test
    fun launchExtraDemoStartsInTheDemo() {
        val intent = Intent(ctx, MainActivity::class.java).putExtra("demo", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            // Waits until composition settles before checking the gate.
            rule.waitForIdle()
            rule.onNodeWithText("Account name").assertDoesNotExist()
            assertTrue(DeviceStore.isDemo)
            assertEquals(sampleNames, DeviceStore.devices.map { it.name })
        }
    }
}
