package com.caltelix.app.wear

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

/**
 * Answers a probe with a "not connected" [WearState] when no live
 * [PhoneWearLink] is listening. Failures of the Wearable API are swallowed.
 */
class WearProbeService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        // Every other path is ignored, including input, so input batches are never applied here.
        if (event.path != PhoneWearLink.PATH_PROBE) return
        // Always reports not connected with no machine name, whatever session state the app holds.
        val data = WearState(false, null).encode()
        runCatching {
            // Replies only to the probing node, unlike pushState, which sends to every connected
            // node.
            Wearable.getMessageClient(this)
                .sendMessage(event.sourceNodeId, PhoneWearLink.PATH_STATE, data)
        }
    }
}
