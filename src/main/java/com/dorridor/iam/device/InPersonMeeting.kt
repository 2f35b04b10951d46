package com.dorridor.iam.device

import org.json.JSONObject

/**
 * One in-person meeting recording: [id] is the file's base name and [uri] its `file://` uri.
 */
data class InPersonMeeting(
    val id: String,
    val uri: String,
    val startedAt: Long,
    val durationMs: Long,
    val stoppedBy: String,
    val transcript: String?,
) {
    /** The keys InPersonStore.parse reads back. */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("uri", uri)
        .put("startedAt", startedAt)
        .put("durationMs", durationMs)
        .put("stoppedBy", stoppedBy)
        .put("transcript", transcript ?: JSONObject.NULL)
}
