package com.dorridor.iam.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * The floater's day-arc panel: the drawn day and what an open or a speak shows.
 *
 * Parsed from the day JSON: `day` (the freshness key), `minute`, `at`, `arc` (the trail
 * pieces placed by minute), `top` (up to three entries) and `spoken` ("Your day so far"
 * when absent).
 */
data class DayModel(
    val signedOut: Boolean,
    val day: String,
    val minute: Int,
    val at: String,
    val arc: List<Piece>,
    val top: List<Top>,
    val spoken: String,
) {
    /** True when the drawn day should show the plain prompt instead of a stale or empty day. */
    fun emptyOn(today: String): Boolean = signedOut || day != today || top.isEmpty()

    data class Piece(val from: Int, val to: Int, val type: String, val area: String?, val pencil: Boolean)
    data class Top(val title: String, val duration: String, val type: String, val area: String?, val pencil: Boolean)

    companion object {
        const val EMPTY = "Nothing yet today. Your day fills in as you log."
        const val TITLE = "Your day so far"

        val SIGNED_OUT = DayModel(true, "", 0, "", emptyList(), emptyList(), "IAM: you're signed out")
        val NOT_YET = DayModel(false, "", 0, "", emptyList(), emptyList(), "$TITLE: $EMPTY")

        /**
         * The resolution rule. [day] is the day JSON, [widgetState] the widget JSON. When [day]
         * is unset but the widget says signed-in, the floater shows the plain prompt.
         */
        fun of(day: String?, widgetState: String?): DayModel = when {
            // Only a widget state that parses as signed in turns a blank day into the plain
            // prompt; a null widget state falls through to parse, which reads as signed out.
            day.isNullOrBlank() && widgetState != null &&
                WidgetModel.parse(widgetState).state != WidgetModel.State.SIGNED_OUT -> NOT_YET
            else -> parse(day)
        }

        fun parse(raw: String?): DayModel {
            if (raw.isNullOrBlank()) return SIGNED_OUT
            // Malformed JSON reads as signed out rather than throwing, so the floater always has a
            // model to draw.
            val o: JSONObject = try { JSONObject(raw) } catch (_: Exception) { return SIGNED_OUT }
            if (o.optString("state") != "day") return SIGNED_OUT

            val arc = ArrayList<Piece>()
            val arcArray = o.optJSONArray("arc") ?: JSONArray()
            for (i in 0 until arcArray.length()) {
                val piece = arcArray.optJSONObject(i) ?: continue
                val from = piece.optInt("from", -1)
                val to = piece.optInt("to", -1)
                // Pieces missing either bound, or with zero or negative length, are dropped rather
                // than drawn.
                if (from < 0 || to <= from) continue
                arc.add(
                    Piece(
                        from, to.coerceAtMost(1440), piece.optString("type"), text(piece, "area"),
                        piece.optBoolean("pencil", false),
                    ),
                )
            }

            val top = ArrayList<Top>()
            val topArray = o.optJSONArray("top") ?: JSONArray()
            // Only the first three slots are read, and a skipped slot is not refilled from later
            // ones, so fewer than three entries may result.
            for (i in 0 until minOf(topArray.length(), 3)) {
                val entry = topArray.optJSONObject(i) ?: continue
                val title = text(entry, "title") ?: continue
                top.add(
                    Top(
                        title, text(entry, "duration") ?: "", entry.optString("type"),
                        text(entry, "area"), entry.optBoolean("pencil", false),
                    ),
                )
            }

            return DayModel(
                signedOut = false,
                day = o.optString("day"),
                minute = o.optInt("minute", 0).coerceIn(0, 1440),
                at = text(o, "at") ?: "",
                arc = arc,
                top = top,
                spoken = text(o, "spoken") ?: TITLE,
            )
        }

        // Absent, JSON null and whitespace-only values all give null, so each caller's fallback
        // applies; kept values are trimmed.
        private fun text(o: JSONObject, key: String): String? =
            if (!o.has(key) || o.isNull(key)) null else o.optString(key).trim().takeIf { it.isNotEmpty() }
    }
}
