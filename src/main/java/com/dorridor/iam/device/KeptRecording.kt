/*
 * Represents one kept quick recording and converts lists of them to and from a JSON array string.
 * json writes every field and stores absent capture ids as JSON null. parseAll reads the array
 * back, skipping entries that are not objects or that lack a usable id, uri, time or duration, and
 * it turns any unknown target into the log target. without filters a list by id, ignoring case.
 */
package com.dorridor.iam.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * One kept quick recording, stored as JSON.
 */
data class KeptRecording(
    val id: String,
    /** The recording file's uri string. */
    val uri: String,
    val recordedAt: Long,
    val durationMs: Long,
    /** Delivery target — "log" or "journal". */
    val target: String = TARGET_LOG,
    /** Whether the recording is locked. */
    val locked: Boolean = false,
    /** Capture ids, if known. */
    val captureId: String? = null,
    val captureItemId: String? = null,
) {
    /**
     * Null capture ids are written as JSONObject.NULL, so both keys are present in every object.
     */
    fun json(): JSONObject = JSONObject()
        .put("captureId", captureId ?: JSONObject.NULL)
        .put("captureItemId", captureItemId ?: JSONObject.NULL)
        .put("id", id)
        .put("uri", uri)
        .put("recordedAt", recordedAt)
        .put("durationMs", durationMs)
        .put("target", target)
        .put("locked", locked)

    companion object {
        // TARGET_LOG and TARGET_JOURNAL are the only target values parseAll produces.
        const val TARGET_LOG = "log"
        const val TARGET_JOURNAL = "journal"

        /** Pure + null-safe — SharedPreferences may hold anything. */
        fun parseAll(raw: String?): List<KeptRecording> {
            // Blank or malformed input returns an empty list rather than throwing.
            if (raw.isNullOrBlank()) return emptyList()
            val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id", "")
                val uri = o.optString("uri", "")
                val recordedAt = o.optLong("recordedAt", 0L)
                val durationMs = o.optLong("durationMs", 0L)
                // Both the time and the duration must be positive. For example, an entry with
                // durationMs 0 or with no recordedAt is dropped.
                if (id.isEmpty() || uri.isEmpty() || recordedAt <= 0L || durationMs <= 0L) {
                    return@mapNotNull null
                }
                // Only the exact string "journal" keeps the journal target; a missing value,
                // "Journal" or any other text becomes log.
                val target = o.optString("target", "")
                // A capture id reads back as null when it is missing, empty or the text "null".
                // The check on "null" covers the JSON null that json() writes, which optString
                // turns into that string.
                KeptRecording(
                    id = id,
                    uri = uri,
                    recordedAt = recordedAt,
                    durationMs = durationMs,
                    target = if (target == TARGET_JOURNAL) TARGET_JOURNAL else TARGET_LOG,
                    locked = o.optBoolean("locked", false),
                    captureId = o.optString("captureId", "")
                        .let { it.ifEmpty { null }?.takeIf { s -> s != "null" } },
                    captureItemId = o.optString("captureItemId", "")
                        .let { it.ifEmpty { null }?.takeIf { s -> s != "null" } },
                )
            }
        }

        // Entries keep their list order in the array.
        fun toJson(list: List<KeptRecording>): String {
            val arr = JSONArray()
            list.forEach { arr.put(it.json()) }
            return arr.toString()
        }

        /** Drops the recordings whose id is in [ids], compared in lowercase. */
        fun without(list: List<KeptRecording>, ids: Collection<String>): List<KeptRecording> {
            // Both sides use lowercase(), which does not depend on the locale, so an id "ABC" in
            // ids drops a recording whose id is "abc".
            val drop = ids.map { it.lowercase() }.toSet()
            return list.filterNot { it.id.lowercase() in drop }
        }
    }
}
