package com.dorridor.iam.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * One call being captured: what has been read, and the state the button shows. Pure; the reads it
 * builds are queued by MeetingStore.
 */
class MeetingSession(
    val id: String,
    val app: String,
    val platform: String,
    val label: String,
    val startedAt: Long,
) {
    enum class State { CAPTURING, LOUD, OFF_BY_YOU, AWAY, PAUSED }

    /** How many lines JS has kept for this session. */
    var lines = 0
    var paused = false
        private set
    /** When the call's window went out of sight; null while it shows. */
    var awayAt: Long? = null
        private set

    /** Whether the last read found the captions. */
    private var region = false
    /** When captions were last seen; the no-captions clock runs from here. */
    private var regionAt = startedAt
    private var loud = false
    private var offByYou = false
    private var toggledAt: Long? = null
    private var lastKey: List<String>? = null
    private var lineAt = startedAt
    private var tickAt = startedAt

    /** Null while undecided: no captions seen yet, and not yet long enough to call them off. */
    fun state(): State? = when {
        paused -> State.PAUSED
        awayAt != null -> State.AWAY
        offByYou -> State.OFF_BY_YOU
        loud -> State.LOUD
        region -> State.CAPTURING
        else -> null
    }

    /** The event head; its type is under "type", since marks put their own "kind". */
    fun head(kind: String, now: Long): JSONObject =
        JSONObject().put("type", kind).put("session", id).put("at", now)

    fun startRead(): JSONObject =
        head("start", startedAt).put("app", app).put("platform", platform).put("label", label)

    fun snapRead(read: MeetingScreenReader.Read, now: Long): JSONObject =
        head("lines", now).put("entries", JSONArray(read.entries.map {
            JSONObject().put("name", it.name ?: JSONObject.NULL).put("words", it.words)
        }))

    fun endRead(at: Long): JSONObject = head("end", at).put("startedAt", startedAt).put("lines", lines)

    /** Takes a read in; true when it shows a new line to keep. */
    fun see(read: MeetingScreenReader.Read, now: Long): Boolean {
        region = read.region
        val toggled = toggledAt
        if (read.region) {
            regionAt = now; loud = false; offByYou = false
        } else if (toggled != null && now - toggled <= MeetingRules.OFF_BY_YOU_WINDOW_MS) {
            // Captions went off right after you pressed their control: you turned them off.
            offByYou = true
        }
        val key = read.entries.map { "${it.name}\n${it.words}" }
        if (key.isEmpty() || key == lastKey) return false
        lastKey = key
        // Lines said while paused are not kept.
        if (paused) return false
        lineAt = now
        return true
    }

    /** True, now and then, while nothing new is said. */
    fun quietTickDue(now: Long): Boolean {
        if (paused || now - maxOf(lineAt, tickAt) < MeetingRules.QUIET_TICK_MS) return false
        tickAt = now
        return true
    }

    /** No captions for NO_CAPTIONS_MS (and not paused, away or off by you) → LOUD. */
    fun checkLoud(now: Long) {
        if (!paused && awayAt == null && !offByYou && !region &&
            now - regionAt >= MeetingRules.NO_CAPTIONS_MS) loud = true
    }

    fun away(now: Long) { if (awayAt == null) awayAt = now }

    fun awayOver(now: Long): Boolean = awayAt.let { it != null && now - it >= MeetingRules.AWAY_GRACE_MS }

    fun back(now: Long) {
        awayAt = null
        // Nothing could be seen while away: the no-captions clock starts again.
        regionAt = now
    }

    /** When the call was left: the moment it went out of sight. */
    fun endAt(now: Long): Long = awayAt ?: now

    fun toggledByYou(now: Long) { toggledAt = now }

    fun pause(now: Long): Boolean {
        if (paused) return false
        paused = true
        return true
    }

    fun resume(now: Long): Boolean {
        if (!paused) return false
        paused = false
        regionAt = now; tickAt = now
        return true
    }

    /** IAM pressed CC: the card's question is answered; the next reads decide again. */
    fun turnOnPressed(now: Long) {
        loud = false; offByYou = false; toggledAt = null
        regionAt = now
    }
}
