package com.dorridor.iam.device

import android.app.ApplicationExitInfo

/**
 * The rules of the freeze watch: thresholds, codes and when a stall is worth writing.
 */
object FreezeRules {

    /** A silence past this is a stall. */
    const val STALL_MS = 2_000L

    /** Cap on a reported stall. */
    const val MAX_STALL_MS = 60 * 60_000L

    /** How often the watch looks. */
    const val LOOK_MS = 500L

    /** How many recent exits are read at start. */
    const val MAX_EXITS = 8

    /**
     * A stuck stall is one still open when the process died, reported at the next start. A stalled
     * one ended while the process ran.
     */
    const val CODE_ANR = "app:anr"
    const val CODE_STUCK = "app:stuck"
    const val CODE_STALLED = "app:stalled"
    const val CODE_LOW_MEMORY = "app:low_memory"

    /** The code for an exit reason: ANR or low memory; null for any other reason. */
    fun exitCode(reason: Int): String? = when (reason) {
        // Other exit reasons give null and are not reported.
        ApplicationExitInfo.REASON_ANR -> CODE_ANR
        ApplicationExitInfo.REASON_LOW_MEMORY -> CODE_LOW_MEMORY
        else -> null
    }

    /** A stall is written once it reaches [STALL_MS], then again each time it has
     * at least doubled since the last write. */
    fun worthWriting(ms: Long, written: Long): Boolean =
        ms >= STALL_MS && (written == 0L || ms >= written * 2)
}
