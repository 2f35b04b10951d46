package com.dorridor.iam.device

/**
 * Every word the capture button shows or speaks, in one place.
 *
 * IAM is calm and literal. These say what happens and name what was left out,
 * with no hype and no exclamation marks.
 */
object CaptureWords {

    // The first-run card.
    const val FIRST_TITLE = "The IAM button"
    /* Three lines, one per gesture, each one leading with the bold word of that
     * gesture. */
    val FIRST_LINES = listOf(
        "Tap to follow this app.",
        "Tap again to mark a moment.",
        "Hold to say what it’s for.",
    )
    /* The bold word that opens each line above. Keep this in step with
     * FIRST_LINES, or the bold stops matching what it names. */
    val FIRST_STRONG = listOf("Tap", "Tap again", "Hold")
    const val FIRST_HINT =
        "Drag to ✕ to hide it. To bring it back or turn it off: pull down from the " +
            "top → IAM capture button."
    const val FIRST_OK = "Got it"
    const val GOT_IT_LOG = "Got it."

    // The button itself.
    const val BUTTON_LABEL = "IAM’s capture button. Tap to follow this app; hold to talk."
    const val STOP = "Stop"
    const val RESUME = "Resume"
    const val X_CANCEL = "Cancel. Nothing is saved."
    const val UNDO = "Undo"
    const val UNDERSTANDING = "Understanding…"
    const val LISTENING = "Listening…"
    const val HIDE_HERE = "Hide over this app"
    const val HIDDEN = "Hidden. Bring it back from the notification shade."
    const val PAUSED_HOLD = "Tracking is paused, so nothing was logged."
    const val PAUSED_TAP = "Tracking is paused, so nothing was saved."
    const val OPEN_AN_APP = "Open an app first: the button captures the app in front."
    const val PRIVATE_APP = "IAM doesn't capture this app: you made it private or excluded."
    const val NO_APP = "IAM can't tell which app this is: Usage access is off."
    const val NO_SCREEN = "Just the app and its time: Capture what's on screen is off."
    const val NO_MEDIA = "IAM can't see what's playing: Notification access is off."
    const val NO_MEDIA_ACTION = "Turn it on"
    const val NOT_HEARD = "Didn't catch that. Nothing was logged."
    const val DROP_HIDE = "Hide"
    const val STOP_SAVE = "Stop and save"
    const val MEETING_SAVED = "Meeting saved on this phone. It's in Meetings."
    const val MEETING_EMPTY = "Nothing was recorded."
    /**
     * The 2-hour limit is written into this line and into RECORDING_NOTICE, so the two must change
     * together.
     */
    const val MEETING_LIMIT = "Stopped after 2 hours. Saved on this phone."
    const val RECORD_MEETING = "Record this meeting"
    const val RECORDING = "Recording this meeting"
    const val RECORDING_NOTICE =
        "Audio only, kept on this phone. Stops by itself after 2 hours."
    const val UNDONE = "Undone."
    const val CANCELLED = "Cancelled. Nothing was saved."
    const val SCREEN_OFF = "The screen turned off."
    const val MIC_FAILED = "The microphone didn't start."
    const val X_STOP_RECORDING = "Stop recording the meeting"
    const val LISTEN_TITLE = "Listening"
    const val LISTEN_SAY = "Say what this is for…"
    const val LISTEN_HINT = "It stops after 2 s of quiet, or tap."

    // Notification actions.
    const val ACTION_HIDE = "Hide"
    const val ACTION_OFF = "Turn off"
    const val ACTION_RESUME = "Resume tracking"
    const val ACTION_SHOW = "Show button"
    const val ACTION_STOP = "Stop capturing"

    fun following(label: String) = "Capturing $label"
    fun marked(at: String) = "Moment marked · $at"
    fun left(label: String) = "You left $label."
    fun recording(clock: String) = "Recording this meeting · $clock"
    fun backWithin(label: String) = "Back within 30 s and $label carries on."
    fun hiddenOver(label: String) = "Hidden over $label. It still shows over other apps."

    /** The notice line while following an app: the app, since when, and how many
     *  moments were marked, if any. */
    fun noticeFollowing(label: String, since: String, marks: Int): String {
        // With zero marks the count is left out entirely: "Capturing Notes since 9:00." rather
        // than "· 0 moments marked".
        val anyMarks = marks > 0
        return "Capturing $label since $since" +
            (if (anyMarks) " · ${plural(marks, "moment")} marked" else "") + "."
    }

    /** The share notice's line: it lands where every mark lands. */
    fun shareWhere(clock: String) = "It's on Today at $clock, as your own mark."

    /**
     * Only exactly 1 stays singular, so zero reads "0 moments" and 2 with "email" reads "2
     * emails".
     */
    fun plural(n: Int, word: String) = "$n $word" + if (n == 1) "" else "s"

    /** A playback position: `0:23`, or `1:04:09` once it passes an hour. */
    fun position(ms: Long): String {
        // Rounds to the nearest second and clamps negatives to zero: 23,499 ms gives 0:23, 23,500
        // ms gives 0:24, and 3,849,000 ms gives 3849 s, which is 1:04:09.
        val total = (ms.coerceAtLeast(0) + 500) / 1000
        val h = total / 3600
        val m = (total / 60) % 60
        val s = total % 60
        // Minutes are zero-padded only when an hour is shown, so under an hour the position reads
        // 0:23 rather than 00:23.
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** The saved line: the title when one item was kept, counted by what was kept when
     *  there were several. A moment is not a keeper, so it is counted as a moment. */
    fun saved(c: Capture): String {
        // Only kinds in CaptureKind.RICH can be named here; moments are counted on their own.
        val kept = c.items.filter { it.kind in CaptureKind.RICH }
        val moments = c.items.count { it.kind == "moment" }
        val named = when {
            kept.isEmpty() -> null
            kept.size == 1 -> kept[0].title
            // Several kept items of one kind are counted as "3 pages" or "2 emails"; mixed kinds
            // fall through to the first title, so three items give "<first title> and 2 more".
            kept.all { it.kind == "page" } -> plural(kept.size, "page")
            kept.all { it.kind == "mail" } -> plural(kept.size, "email")
            else -> "${kept[0].title} and ${kept.size - 1} more"
        }
        val moment = if (moments > 0) " · ${plural(moments, "moment")}" else ""
        // With nothing kept and two moments this reads "Saved: Notes · 2 moments"; with neither,
        // just "Saved: Notes".
        return "Saved: ${c.label}${named?.let { " · $it" } ?: ""}$moment"
    }

    const val NOTICE_ON = "IAM capture button is on"
    const val NOTICE_IDLE = "Tap it to capture. Hold it to log by voice."
    const val NOTICE_PAUSED = "IAM capture button is paused"
    const val NOTICE_PAUSED_TEXT = "Tracking is paused on every device."
    const val NOTICE_HIDDEN = "The button is hidden."
    /* The probe's own notice, so it is never mistaken for the real button. */
    const val NOTICE_PROBE = "IAM's test button is on"
    const val NOTICE_PROBE_TEXT = "For testing: a tap shows what IAM could read. It saves nothing."
    const val SHARE_SAVED = "Saved to IAM"
    const val SHARE_NONE = "Nothing came through to save."
    const val SHARE_NOTHING = "Nothing was kept."
    const val SHARE_MORE = "More options"
    const val SHARE_UNDONE = "Undone"

    // The probe's own panel.
    const val PROBE_TITLE = "What IAM can read here"
    const val PROBE_CLOSE = "Close"
    const val PROBE_SAVED = "Nothing was saved."
}
