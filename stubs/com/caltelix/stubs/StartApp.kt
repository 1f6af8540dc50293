// Start host: Robolectric stands in for the phone. Launches MainActivity as the launcher would
// (optionally with the extra demo=true), with the stand-ins running and the app's settings pointed
// at them, then prints the texts on screen and the stand-ins' addresses. Not a test.
package com.caltelix.stubs

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.MainActivity
import com.caltelix.app.net.Rvd
import com.caltelix.app.net.WakeOnLan
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(StartHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartHost {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        AgentStub().start().use { agent ->
            AccountServerStub().start().use { accounts ->
                RelayStub(agent, accounts).start().use { relay ->
                    accounts.relayAddr = relay.addr
                    accounts.pointAppHere()
                    WakeOnLan.host = "127.0.0.1"
                    val launch = Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                        .putExtra("demo", System.getProperty("demo") == "true")
                    ActivityScenario.launch<MainActivity>(launch).use {
                        rule.waitForIdle()
                        println("On screen:")
                        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                            .fetchSemanticsNodes()
                            .flatMap { it.config[SemanticsProperties.Text] }
                            .forEach { println("  ${it.text}") }
                    }
                    println("Account server: https://localhost:${accounts.port} (signup code ${accounts.signupCode})")
                    println("Relay: ${relay.addr}")
                    println("Agent: 127.0.0.1:${Rvd.CONTROL_PORT}, pairing link tether://pair?host=127.0.0.1&code=${agent.pairingCode}&name=Desk")
                }
            }
        }
    }
}
