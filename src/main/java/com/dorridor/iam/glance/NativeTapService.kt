package com.dorridor.iam.glance

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONObject

/**
 * watch → phone. Receives tap messages on [GlanceLink.TAP_PATH] and buffers
 * "meds" and "said_bp" taps in NativeTaps.
 */
class NativeTapService : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        if (event.path != GlanceLink.TAP_PATH) return
        // An empty, malformed or non-object payload is dropped silently. The bytes are decoded
        // with the platform default charset.
        val tap = runCatching { JSONObject(String(event.data)) }.getOrNull() ?: return
        val type = tap.optString("type")
        // Any other tap type is ignored.
        if (type == "meds" || type == "said_bp") {
            // Provenance — marks the tap as coming off the watch.
            tap.put("source", "watch")
            NativeTaps.append(applicationContext, tap)
        }
    }
}
