package com.dorridor.iam.glance

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Phone → watch. Publishes the glance payload over the Wearable Data Layer
 * as one urgent DataItem under [GLANCE_PATH], stamped with the send time.
 */
object GlanceLink {
    const val GLANCE_PATH = "/iam/glance"
    /** watch → phone tap messages, read by NativeTapService. */
    const val TAP_PATH = "/iam/tap"

    fun put(context: Context, json: String) {
        val req = PutDataMapRequest.create(GLANCE_PATH).apply {
            dataMap.putString("glance", json)
            // The changing timestamp makes each put differ, so the watch still sees a change when
            // the same json is sent twice.
            dataMap.putLong("at", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()
        Wearable.getDataClient(context).putDataItem(req)
    }
}
