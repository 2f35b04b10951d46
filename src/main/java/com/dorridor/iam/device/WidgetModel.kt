package com.dorridor.iam.device

import org.json.JSONObject

/**
 * What the home-screen widget shows, parsed from one JSON that the service
 * writes and is the single source of truth for all four states.
 *
 * It only parses strings into data, which is the one part of the widget worth
 * pinning as a unit test. Every string arrives from the service already composed.
 */
data class WidgetModel(
    val state: State,
    val type: String?,
    val name: String,
    val project: String?,
    val also: String?,
    val startedAt: Long?,
    val since: String,
    val before: String?,
    val spoken: String,
    /** The live block's id; RUNNING only. Older payloads don't carry it. */
    val blockId: String? = null,
    val meta: String? = null,
    /** The second category-colored line; null unless RUNNING. */
    val label: String? = null,
    /** Whether the category color lights the whole lockup; RUNNING only. */
    val lit: Boolean = false,
    /** Server-chosen area; null unless RUNNING. */
    val area: String? = null,
) {
    enum class State { RUNNING, PAUSED, IDLE, SIGNED_OUT }

    /** True when a running block has a start time for the widget's live chronometer. */
    val timed: Boolean get() = state == State.RUNNING && startedAt != null

    companion object {
        /** The widget's fixed texts: stated, not pitched. */
        private const val NOTHING = "Nothing running"
        private const val PAUSED = "Tracking paused"
        private const val SIGNED_OUT = "You're signed out"
        private const val HINT = "Tap the mic to log"
        private const val SIGNED_OUT_HINT = "Sign in, and this shows what's running, with the mic and the journal."

        /**
         * Also returned for JSON that fails to parse, so a corrupt payload shows "nothing running"
         * rather than signed out.
         */
        val IDLE = WidgetModel(
            state = State.IDLE, type = null, name = NOTHING,
            project = null, also = null, startedAt = null,
            since = HINT, before = null, spoken = "Now: nothing running",
        )

        val SIGNED_OUT_MODEL = WidgetModel(
            state = State.SIGNED_OUT, type = null, name = SIGNED_OUT,
            project = null, also = null, startedAt = null,
            since = SIGNED_OUT_HINT, before = null, spoken = "IAM: you're signed out",
        )

        /**
         * The elapsed clock's base, in the domain of [elapsedNow]. Derived from
         * one wall sample wherever the block actually began, so a block started
         * yesterday keeps adding past midnight. Future starts (clocks that
         * disagree) read from now, zero, rather than counting down. Pure math
         * with the samples injected, so it stays unit-testable off-device.
         */
        fun chronometerBase(
            startedAt: Long,
            wallNow: Long,
            elapsedNow: Long,
        ): Long = elapsedNow - (wallNow - startedAt).coerceAtLeast(0L)

        /**
         * The one title treatment every widget row shares: full size for short
         * titles, [medium] for middle lengths, [small] for the long tail.
         */
        fun titleSp(title: String, large: Float, medium: Float, small: Float): Float = when {
            // For example, an 18-character title draws at large, a 19 to 32 character title at
            // medium, and a 33-character title at small.
            title.length <= 18 -> large
            title.length <= 32 -> medium
            else -> small
        }

        /**
         * Parse the bridge's payload. Missing or blank means signed out; corrupt
         * JSON degrades to idle rather than crashing.
         */
        fun parse(raw: String?): WidgetModel {
            // Checked before parsing: an absent payload means signed out, not idle.
            if (raw.isNullOrBlank()) return SIGNED_OUT_MODEL
            val o = try {
                JSONObject(raw)
            } catch (_: Exception) {
                // Any exception from the constructor, not just JSONException, falls to idle.
                return IDLE
            }

            // Missing keys, JSON null and whitespace-only strings all read as null, so every
            // caller's ?: fallback applies uniformly. The isNull check keeps a JSON null from
            // being read as text.
            fun text(key: String): String? =
                if (o.has(key) && !o.isNull(key)) o.optString(key).trim().ifEmpty { null } else null

            // "title" is read only when "name" is absent or blank.
            val name = text("name") ?: text("title") ?: NOTHING
            val state = when (text("state")) {
                "running" -> State.RUNNING
                "paused" -> State.PAUSED
                "signed_out" -> State.SIGNED_OUT
                "idle" -> State.IDLE
                // A payload without a known state: derive it.
                else -> when {
                    o.optBoolean("running", false) -> State.RUNNING
                    // Matches a payload whose name is exactly the fixed paused text. It relies on
                    // PAUSED staying identical to that text.
                    name == PAUSED -> State.PAUSED
                    else -> State.IDLE
                }
            }

            // Only a running block gets a start. A zero or negative value becomes null, which
            // leaves timed false.
            val startedAt = if (state == State.RUNNING && o.has("startedAt") && !o.isNull("startedAt")) {
                o.optLong("startedAt", 0L).takeIf { it > 0L }
            } else {
                null
            }

            // Running-only fields are dropped for other states, so a payload carrying leftover
            // block details cannot show them while paused or idle.
            val running = state == State.RUNNING
            return WidgetModel(
                state = state,
                type = if (running) text("type") else null,
                name = name,
                project = if (running) text("project") else null,
                also = if (running) text("also") else null,
                startedAt = startedAt,
                since = text("since") ?: text("subtitle") ?: HINT,
                before = if (state == State.SIGNED_OUT) null else text("before"),
                spoken = text("spoken") ?: name,
                blockId = if (running) text("blockId") else null,
                meta = if (running) text("meta") else null,
                label = if (running) text("label") else null,
                lit = running && o.optBoolean("lit", false),
                area = if (running) text("area") else null,
            )
        }
    }
}
