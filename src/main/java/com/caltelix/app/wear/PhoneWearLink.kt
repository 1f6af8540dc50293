package com.caltelix.app.wear

import android.content.Context
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import com.caltelix.app.net.Phase
import com.caltelix.app.net.RvdClient
import com.caltelix.link.IntentCodec

/**
 * The PHONE side of the Watch Remote link, over the Wearable MessageClient:
 *
 *  • SERVE — on [PATH_PROBE], reply with the current [WearState]; apply every
 *    [PATH_INPUT] batch the watch sends to the live [RvdClient].
 *  • PUSH — [pushState] sends the current state to every connected node.
 *
 * The listener is added on [start] and removed on [stop]. Failures of the
 * Wearable API are swallowed.
 */
class PhoneWearLink(
    private val context: Context,
    private val client: RvdClient,
) {
    private var listener: MessageClient.OnMessageReceivedListener? = null
    private val applier = WearIntentApplier(client)

    fun start() {
        // Starting twice would register a second listener and apply every input batch twice.
        if (listener != null) return
        val l = MessageClient.OnMessageReceivedListener { ev ->
            when (ev.path) {
                // The reply goes to every connected node through pushState, not only to the node
                // that probed.
                PATH_PROBE -> pushState()                       // watch just opened — seed it
                PATH_INPUT -> applier.apply(IntentCodec.decode(ev.data))
            }
        }
        // Set before addListener; if that call throws, start() still returns early until stop()
        // clears it.
        listener = l
        runCatching { Wearable.getMessageClient(context).addListener(l) }
    }

    fun stop() {
        // Removes the same instance that was added; the field is cleared even if removal fails, so
        // start() can register again.
        listener?.let { runCatching { Wearable.getMessageClient(context).removeListener(it) } }
        listener = null
    }

    /** The machine name sent to the watch with [pushState]. */
    var machineName: String? = null

    /** Snapshot + push the current session state to every connected node. */
    fun pushState() {
        // Any phase other than CONNECTED is reported as not connected.
        val state = WearState(client.phase == Phase.CONNECTED,
                              machineName)
        // Encoded once before the async node lookup, so every node gets the same snapshot.
        val data = state.encode()
        runCatching {
            // runCatching covers only synchronous throws; if the node lookup fails or finds no
            // nodes, nothing is sent.
            Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
                val mc = Wearable.getMessageClient(context)
                nodes.forEach { mc.sendMessage(it.id, PATH_STATE, data) }
            }
        }
    }

    companion object {
        /**
         * The watch side and WearProbeService must use these exact path strings.
         */
        const val PATH_PROBE = "/caltelix/probe"
        const val PATH_STATE = "/caltelix/state"
        const val PATH_INPUT = "/caltelix/input"
    }
}
