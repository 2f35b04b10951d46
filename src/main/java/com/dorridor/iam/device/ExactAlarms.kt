package com.dorridor.iam.device

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Exact-alarm entitlement. From API 31 the app may be unable to schedule exact alarms;
 * below 31 exact alarms are always available. The remedy is a system settings screen.
 */
object ExactAlarms {
    /** "exact" or "inexact", read fresh; below 31 it is always exact. */
    fun state(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "exact"
        // Without an AlarmManager the answer leans to inexact rather than promising exact timing.
        val am = context.getSystemService(AlarmManager::class.java) ?: return "inexact"
        return if (am.canScheduleExactAlarms()) "exact" else "inexact"
    }

    /**
     * Open the per-app exact-alarm settings screen. Returns whether it could be opened.
     * Never throws: a missing activity is "could not open", not a crash.
     */
    fun openSettings(context: Context): Boolean {
        // The settings action exists only from API 31, so older devices report that nothing was
        // opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
