package com.dorridor.iam.device

import java.util.Locale

/**
 * A duration as m:ss, or h:mm:ss once it reaches an hour. Negative input
 * counts as zero.
 */
object MeetingClock {
    fun text(ms: Long): String {
        // Milliseconds truncate to whole seconds: 3_725_999 ms gives 3725 s, shown as 1:02:05.
        val total = (ms.coerceAtLeast(0L)) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }
}
