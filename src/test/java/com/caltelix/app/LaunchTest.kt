/*
 * Robolectric tests of what MainActivity first shows: the sign-in gate when no account is saved,
 * and the machine deck when a session is saved.
 */
package com.caltelix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.caltelix.app.ui.SettingsStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutAnAccountTheSignInGateShows() {
        rule.onNodeWithText("Account name").assertIsDisplayed()
    }

    @Test
    fun withASavedAccountTheDeviceDeckShows() {
        // The rule has already launched; relaunch so MainActivity starts with the saved session.
        SettingsStore.saveSession("sam", "token")
        // After recreate, the gate is replaced by the deck, which with no stored machines shows
        // its empty message.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Your machines").assertIsDisplayed()
        rule.onNodeWithText("No machines yet").assertIsDisplayed()
        rule.onNodeWithText("Account name").assertDoesNotExist()
    }
}
