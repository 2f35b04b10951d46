package com.dorridor.iam.device

import org.json.JSONObject

/**
 * One overlay on the widget: a listening indicator or a note, with an
 * optional tap action.
 *
 * Stored as JSON; [parse] reads back only the known fields and drops
 * anything else. An action is kept only when it comes with a ref.
 */
data class WidgetOverlay(
    val kind: Kind,
    val title: String,
    val line: String?,
    val until: Long,
    val page: Boolean = false,
    val action: Action = Action.NONE,
    val ref: String? = null,
    val startedAt: Long = 0L,
) {
    enum class Kind { LISTENING, NOTE }

    enum class Action { NONE, UNDO, THROW }

    fun json(): String =
        JSONObject()
            .put("kind", kind.name)
            .put("title", title)
            .put("line", line ?: JSONObject.NULL)
            .put("until", until)
            .put("page", page)
            .put("action", action.name)
            .put("ref", ref ?: JSONObject.NULL)
            .put("startedAt", startedAt)
            .toString()

    companion object {
        // How long a note holds by default, and the bounds on whatever
        // duration the note asks for.
        const val NOTE_MS = 3500L
        const val NOTE_MAX_MS = 60_000L
        const val NOTE_MIN_MS = 1_000L

        private fun trimmedOrNull(s: String?): String? = s?.trim()?.ifEmpty { null }

        fun parse(
            raw: String?,
            now: Long,
        ): WidgetOverlay? {
            // Null, empty or whitespace-only input means no overlay, without trying to parse it.
            if (raw.isNullOrBlank()) return null
            return try {
                val o = JSONObject(raw)
                // An unknown or missing kind throws here, and the catch below turns that into
                // null.
                val kind = Kind.valueOf(o.getString("kind"))
                val title = o.optString("title", "").trim()
                val until = o.optLong("until", 0)
                // Overlays with no title or already past their end time are dropped. An until
                // equal to now counts as expired.
                if (title.isEmpty() || until <= now) return null
                // The isNull check keeps a stored JSON null as null instead of reading it as a
                // string.
                val ref = if (o.isNull("ref")) null else trimmedOrNull(o.optString("ref"))
                WidgetOverlay(
                    kind = kind,
                    title = title,
                    line = if (o.isNull("line")) null else trimmedOrNull(o.optString("line")),
                    until = until,
                    page = o.optBoolean("page", false),
                    action =
                        if (ref == null) {
                            Action.NONE
                        } else {
                            try {
                                // An unrecognised action name becomes NONE and keeps the overlay,
                                // rather than discarding it.
                                Action.valueOf(o.optString("action", "NONE"))
                            } catch (_: Exception) {
                                Action.NONE
                            }
                        },
                    ref = ref,
                    startedAt = o.optLong("startedAt", 0),
                )
            } catch (_: Exception) {
                // Malformed JSON or a bad kind yields no overlay instead of an error.
                null
            }
        }

        /**
         * Builds a note overlay from a note's JSON: title and line are
         * trimmed, the hold time is clamped to [NOTE_MIN_MS]..[NOTE_MAX_MS],
         * and an action survives only with a non-empty ref.
         */
        fun fromNote(
            raw: String?,
            now: Long,
        ): WidgetOverlay? {
            if (raw.isNullOrBlank()) return null
            return try {
                val o = JSONObject(raw)
                val title = o.optString("title", "").trim()
                if (title.isEmpty()) return null
                // A hold time of 200 becomes 1000 and 120000 becomes 60000. A missing ms gives
                // 3500.
                val ms = o.optLong("ms", NOTE_MS).coerceIn(NOTE_MIN_MS, NOTE_MAX_MS)
                val act = o.optJSONObject("action")
                // A blank or whitespace-only ref counts as no ref, so the action is dropped.
                val ref = act?.optString("ref", "")?.trim().orEmpty().ifEmpty { null }
                // Note JSON uses lowercase kinds ("undo", "throw"), unlike the enum names that
                // json() stores.
                val action = if (ref == null) Action.NONE else
                    when (act?.optString("kind")) {
                        "undo" -> Action.UNDO

                        "throw" -> Action.THROW

                        else -> Action.NONE
                    }
                // startedAt keeps its default of 0 for notes.
                WidgetOverlay(
                    kind = Kind.NOTE,
                    title = title,
                    line = if (o.isNull("line")) null else trimmedOrNull(o.optString("line")),
                    until = now + ms,
                    page = o.optBoolean("page", false),
                    action = action,
                    ref = if (action == Action.NONE) null else ref,
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
