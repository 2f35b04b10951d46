package com.dorridor.iam.device

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/**
 * Reads the usage event stream, described by a package id and timestamp per
 * event, plus app labels for display. It does not read a package's prefs/files.
 */
object UsageReader {
    private val TYPES = setOf(
        UsageEvents.Event.ACTIVITY_RESUMED, UsageEvents.Event.ACTIVITY_PAUSED,
        UsageEvents.Event.SCREEN_INTERACTIVE, UsageEvents.Event.SCREEN_NON_INTERACTIVE,
        UsageEvents.Event.KEYGUARD_SHOWN, UsageEvents.Event.KEYGUARD_HIDDEN, UsageEvents.Event.ACTIVITY_STOPPED,
        UsageEvents.Event.DEVICE_SHUTDOWN, UsageEvents.Event.DEVICE_STARTUP,
    )

    /**
     * Usage access is an app-op the user grants in settings, checked here for this app's own uid
     * and package.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the check is named unsafeCheckOpNoThrow; both branches read the same mode.
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // MODE_DEFAULT is resolved by the permission.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    fun query(context: Context, fromMs: Long, toMs: Long): List<Map<String, Any>> {
        // An empty or reversed window returns no events without querying.
        if (toMs <= fromMs) return emptyList()
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // A null result from the system is treated as no events.
        val events = usm.queryEvents(fromMs, toMs) ?: return emptyList()
        val out = mutableListOf<Map<String, Any>>()
        // One Event object is reused for every read, so its fields are copied into the map before
        // the next read overwrites them.
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            if (!events.getNextEvent(e)) break
            val type = e.eventType
            if (type !in TYPES) continue
            // A missing package becomes an empty string so every row carries all three keys.
            val pkg = e.packageName ?: ""
            // The millisecond timestamp goes out as a Double, which holds whole numbers exactly up
            // to 2^53.
            out.add(mapOf("t" to e.timeStamp.toDouble(), "type" to type, "pkg" to pkg))
        }
        return out
    }

    /** Resolve package ids to human labels for display only. A package that is
     *  gone is left out of the map. */
    fun labels(context: Context, packages: List<String>): Map<String, String> {
        val pm = context.packageManager
        val out = HashMap<String, String>()
        // Each package is looked up once, however often it appears.
        for (pkg in packages.distinct()) {
            try {
                val ai = pm.getApplicationInfo(pkg, 0)
                out[pkg] = pm.getApplicationLabel(ai).toString()
            } catch (_: PackageManager.NameNotFoundException) {
                // not installed / removed — leave unmapped.
            }
        }
        return out
    }

    /**
     * The app acting as the current HOME screen, by package. Returns a single
     * package, or empty when nothing resolves or the resolved default is not
     * among the HOME activities.
     */
    fun homeApps(context: Context): List<String> {
        val pm = context.packageManager
        val intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .addCategory(android.content.Intent.CATEGORY_HOME)
        val homes = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it.activityInfo?.packageName }.toSet()
        // With no default set, the resolver can return a chooser rather than a home app; requiring
        // membership in homes turns that into an empty list.
        val resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName ?: return emptyList()
        return if (resolved in homes) listOf(resolved) else emptyList()
    }
    /**
     * Where IAM was installed from, as the system reports it (API 33+; 0 below
     * that or when the package is not found).
     */
    fun packageSource(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                context.packageManager.getInstallSourceInfo(context.packageName).packageSource
            } catch (_: PackageManager.NameNotFoundException) {
                0 // UNKNOWN
            }
        } else 0

    /**
     * The device's launcher apps, by package id plus its human label for
     * display. Each is an app that owns a LAUNCHER activity. IAM's own package
     * is excluded.
     */
    fun launcherApps(context: Context): List<Map<String, String>> {
        val pm = context.packageManager
        val intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
        val out = mutableListOf<Map<String, String>>()
        val seen = mutableSetOf<String>()
        val own = context.packageName
        // One entry comes back per launcher activity, so an app with several is listed once, under
        // its first activity's label.
        for (r in pm.queryIntentActivities(intent, 0)) {
            val pkg = r.activityInfo?.packageName ?: continue
            if (pkg == own || !seen.add(pkg)) continue
            out.add(mapOf("pkg" to pkg, "label" to r.loadLabel(pm).toString()))
        }
        return out
    }
}
