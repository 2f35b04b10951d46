/*
 * Builds the strings shown for a call's caption capture from a platform key, a line count and, for
 * the face, the session state. Each function is a plain template with no stored state, so they can
 * be called in any order; they share MeetingApps.name for the app's name and lines() for the
 * count.
 */
package com.dorridor.iam.device

/** The words of a call's capture: the face, the notice, the notes and the cards. */
object MeetingWords {
    /**
     * Every count below goes through this one helper, so the unit word for lines is set in a
     * single place.
     */
    private fun lines(n: Int) = CaptureWords.plural(n, "line")

    /** The face's live line. */
    fun label(platform: String, lines: Int, state: MeetingSession.State?): String = when (state) {
        MeetingSession.State.PAUSED -> "Paused · ${lines(lines)}"
        MeetingSession.State.AWAY -> "Away from ${MeetingApps.name(platform)}"
        // Both states read the same to the user.
        MeetingSession.State.LOUD, MeetingSession.State.OFF_BY_YOU -> "Captions off"
        // Null joins CAPTURING, so a face with no state yet shows the app and its count.
        MeetingSession.State.CAPTURING, null -> "${MeetingApps.name(platform)} · ${lines(lines)}"
    }

    /**
     * Only the opening differs: paused gives "Paused: <name> captions · …", otherwise "Capturing
     * <name> captions · …".
     */
    fun notice(platform: String, lines: Int, paused: Boolean): String =
        (if (paused) "Paused: " else "Capturing ") + "${MeetingApps.name(platform)} captions · ${lines(lines)}."

    fun started(platform: String) = "Capturing ${MeetingApps.name(platform)} captions."

    /** The call's grace is AWAY_GRACE_MS, five minutes. */
    fun backWithin(platform: String) = "Back within 5 min and ${MeetingApps.name(platform)} carries on."

    fun marked(kind: String, clock: String) = "${MeetingMarks.name(kind)} marked · $clock"

    fun showWhere(platform: String) =
        "Turn on captions in ${MeetingApps.name(platform)}: its CC or captions button, in the call's controls."

    fun saved(platform: String, lines: Int) = "${MeetingApps.name(platform)} captured · ${lines(lines)}."

    fun leftLine(platform: String) = "You left ${MeetingApps.name(platform)}."

    fun trayPausedSub(lines: Int) = "${lines(lines)} so far. Nothing new is captured."

    fun traySub(lines: Int, platform: String) = "${lines(lines)} from ${MeetingApps.name(platform)}"

    fun loudWhy(platform: String) =
        "IAM reads ${MeetingApps.name(platform)}'s captions. Without them, no lines are captured."
}
