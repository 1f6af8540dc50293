/*
 * Robolectric tests in which an RvdClient reaches an AgentStub only through RelayStub. In one
 * path, AccountApi sign-in supplies the account, token and relay address. In the other, a saved
 * session supplies them and the first relay redirects the client. Each instance builds its own
 * agent, account server and client. pairThroughTheRelay then waits for the code prompt, submits
 * the agent's code and waits for a connected phase with a first frame. Teardown stops the client
 * before closing the relays and servers.
 */
package com.caltelix.app.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.caltelix.app.ui.SettingsStore
import com.caltelix.stubs.AccountServerStub
import com.caltelix.stubs.AgentStub
import com.caltelix.stubs.RelayStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayConnectionTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val agent = AgentStub().start()
    private val accounts = AccountServerStub().start()
    private val relays = mutableListOf<RelayStub>()
    private val client = RvdClient(ctx)

    /**
     * Each relay is given the agent and the account server and is kept for teardown.
     */
    private fun relay() = RelayStub(agent, accounts).start().also { relays += it }

    @After
    fun tearDown() {
        client.stop()
        relays.forEach { it.close() }
        accounts.close()
        agent.close()
    }

    /** The relay carries the whole session: handshake, code, then video on the same stream. */
    private fun pairThroughTheRelay() {
        pollMain { client.phase == Phase.NEEDS_CODE }
        client.submitPairingCode(agent.pairingCode)
        pollMain { client.phase == Phase.CONNECTED && client.hasFirstFrame }
    }

    @Test
    fun theSignedInRelayCarriesTheSessionAfterItsNonce() {
        accounts.createAccount("ann", "correct horse")
        accounts.pointAppHere()
        val relay = relay()
        accounts.relayAddr = relay.addr
        // The name differs in case from the created account, yet sign-in is expected to succeed.
        val session = runBlocking { AccountApi.signIn("Ann", "correct horse") }
        client.connectViaRelay(agent.roomId, session.account, session.token, "${session.relayHost}:${session.relayPort}")
        pairThroughTheRelay()
    }

    @Test
    fun aRedirectIsFollowed() {
        val token = accounts.createAccount("ann", "correct horse")
        val home = relay()
        // This relay sends the client on to home's address, and the session completes only if the
        // client follows.
        val first = relay().apply { redirectTo = home.addr }
        SettingsStore.init(ctx)
        // With a saved session, connectViaRelay needs only the room id.
        SettingsStore.saveSession("ann", token, "localhost", first.port)
        client.connectViaRelay(agent.roomId)
        pairThroughTheRelay()
    }
}
