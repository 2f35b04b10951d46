/*
 * Serialises one probe reading into a single-line JSON string: the timestamp, app and label, then
 * nested media and screen objects that are built only when those readings are present. The
 * optional fields, and each whole nested object, go through orNull before being put.
 */
package com.dorridor.iam.device

import org.json.JSONObject

/** Builds the one-line JSON report of a probe reading. */
object ProbeReport {
    /**
     * The result stays on one line because JSONObject.toString() with no indent argument adds no
     * line breaks.
     */
    fun json(
        at: Long,
        app: String,
        label: String,
        media: MediaNow?,
        screen: ScreenReading?,
    ): String =
        JSONObject()
            .put("at", at)
            .put("app", app)
            .put("label", label)
            .put(
                "media",
                media
                    ?.let {
                        // Only the title is put as it is; artist, position, duration, media id and
                        // uri each pass through orNull first.
                        JSONObject()
                            .put("title", it.title)
                            .put("artist", it.artist.orNull())
                            .put("positionMs", it.positionMs.orNull())
                            .put("durationMs", it.durationMs.orNull())
                            .put("mediaId", it.mediaId.orNull())
                            .put("uri", it.uri.orNull())
                    }
                    .orNull(),
            )
            .put(
                "screen",
                screen
                    ?.let {
                        // Title and kind are put directly, and only the url goes through orNull.
                        JSONObject()
                            .put("title", it.title)
                            .put("url", it.url.orNull())
                            .put("kind", it.kind)
                    }
                    .orNull(),
            )
            .toString()
}
