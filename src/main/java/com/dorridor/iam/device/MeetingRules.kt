package com.dorridor.iam.device

/** The pinned cadence numbers, in one place. */
object MeetingRules {
    /** How often the service looks while a call captures. */
    const val POLL_MS = 1_000L
    /** How long a lost call window is waited for before the end. */
    const val AWAY_GRACE_MS = 5 * 60 * 1_000L
    /** Read limits, in nodes. */
    const val MAX_NODES = 900
    /**
     * Depth and entry counts are further limits on a read, beside MAX_NODES.
     */
    const val MAX_DEPTH = 40
    const val MAX_ENTRIES = 12
    /** The bounded outgoing queue. */
    const val QUEUE_MAX = 900
    /** While shown but quiet, a small unchanged head beats this often. */
    const val QUIET_TICK_MS = 2_000L
    /** No captions this long after capture turns on → the captions-off surface. */
    const val NO_CAPTIONS_MS = 45_000L
    /** After IAM presses CC, the call is read again this long later. */
    const val TURN_ON_CHECK_MS = 3_000L
    /** Window bursts are coalesced into one read. */
    const val READ_DEBOUNCE_MS = 300L
    /** While captions are awaited, the next auto-look comes this long later. */
    const val AUTO_SETTLE_MS = 2_000L
    /** The delay of an auto-look after a window change. */
    const val AUTO_LOOK_MS = 1_000L
    /** Whether auto-capture may press CC on. */
    const val AUTO_TURN_ON = true
    /** How often an open call is checked for being alive. */
    const val CALL_BEAT_MS = 15_000L
    /** How long the note after a mark shows. */
    const val MARK_NOTE_MS = 5_000L
    /**
     * Five seconds, equal to MARK_NOTE_MS but kept as its own value.
     */
    const val OFF_BY_YOU_WINDOW_MS = 5_000L
    /**
     * Five minutes, the same length as AWAY_GRACE_MS but a separate value, so changing one leaves
     * the other as it is.
     */
    const val CALL_GAP_MS = 5 * 60 * 1_000L
}
