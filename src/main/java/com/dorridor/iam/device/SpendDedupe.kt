package com.dorridor.iam.device

import kotlin.math.abs

/** Tells whether a spend was already captured: the same amount (to the paisa) within [WINDOW_MS]. */
object SpendDedupe {
    /** A bank SMS and the UPI app's own notice for one payment arrive within minutes. */
    const val WINDOW_MS = 10 * 60_000L

    /** [recent] holds (amount, postTime) pairs. Late notices can be older than later entries, so
     *  the distance is taken both ways. A NaN amount never matches. */
    fun seen(recent: List<Pair<Double, Long>>, amount: Double, at: Long): Boolean =
        recent.any { abs(it.first - amount) < 0.005 && abs(at - it.second) <= WINDOW_MS }
}
