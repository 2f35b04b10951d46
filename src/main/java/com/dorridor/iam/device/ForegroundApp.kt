package com.dorridor.iam.device

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * The app in front, as reported by Android's usage events.
 */
object ForegroundApp {

    private const val RESUMED = 1

    /** How far back [now] looks for the last resume. */
    private const val LOOK_BACK_MS = 60 * 60_000L

    /** The package resumed last in [fromMs, toMs); null when there is none or the
     * events can't be read. */
    fun lastResumed(context: Context, fromMs: Long, toMs: Long): String? {
        // An empty or reversed window returns null without asking the system.
        if (toMs <= fromMs) return null
        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return null
        // A failed query is treated the same as having no events.
        val events = try { manager.queryEvents(fromMs, toMs) } catch (e: Exception) { null }
            ?: return null
        val event = UsageEvents.Event()
        var latest: String? = null
        while (events.hasNextEvent() && events.getNextEvent(event))
            // Events are read in order, so the last resume read wins.
            if (event.eventType == RESUMED) latest = event.packageName
        return latest
    }

    /** The app in front right now; null without usage access or when no app was
     * resumed within [LOOK_BACK_MS]. */
    fun now(context: Context, nowMs: Long): String? {
        if (!UsageReader.hasUsageAccess(context)) return null
        // Adding 1 to the end bound lets a resume at exactly [nowMs] count.
        return lastResumed(context, nowMs - LOOK_BACK_MS, nowMs + 1)
    }

    /** A package's label; the package itself when no label is known. */
    fun label(context: Context, pkg: String): String = UsageReader.labels(context, listOf(pkg))[pkg] ?: pkg
}
