/*
 * Holds one capture record and converts it to and from org.json objects. Parsing gives null when
 * the id, a positive start time, the source or the items array is missing. Items that cannot be
 * read are dropped rather than failing the whole capture.
 */
package com.dorridor.iam.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * A capture and its JSON form. Parsing returns null when required fields are
 * missing and skips items it cannot read.
 */
data class Capture(
    val id: String,
    val app: String,
    val label: String,
    val startedAt: Long,
    val endedAt: Long?,
    val source: String,
    val items: List<CaptureItem>,
    val deleted: Boolean = false,
) {
    /**
     * The deleted key is written only when the flag is true, and parse reads a missing key back as
     * false, so JSON for a live capture carries no deleted key.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("app", app)
        .put("label", label)
        .put("startedAt", startedAt)
        .put("endedAt", endedAt.orNull())
        .put("source", source)
        .put("items", JSONArray().also { arr -> items.forEach { arr.put(it.json()) } })
        .apply { if (deleted) put("deleted", true) }

    companion object {
        fun parse(o: JSONObject): Capture? {
            val id = o.optString("id", "")
            val startedAt = o.optLong("startedAt", 0L)
            val source = o.optString("source", "")
            val itemsArr = o.optJSONArray("items")
            // A start time of zero or less counts as missing, because optLong falls back to 0 when
            // the field is absent or cannot be read.
            if (id.isEmpty() || startedAt <= 0 || source.isEmpty() || itemsArr == null) return null
            // Entries that are not objects, or that CaptureItem.parse turns into null, are skipped
            // by mapNotNull, so a capture can come back with fewer items than its array held.
            val items = (0 until itemsArr.length()).mapNotNull { i ->
                itemsArr.optJSONObject(i)?.let { CaptureItem.parse(it) }
            }
            return Capture(
                id = id,
                app = o.optString("app", ""),
                label = o.optString("label", ""),
                startedAt = startedAt,
                endedAt = o.optLongOrNull("endedAt"),
                source = source,
                items = items,
                deleted = o.optBoolean("deleted", false),
            )
        }
    }
}
