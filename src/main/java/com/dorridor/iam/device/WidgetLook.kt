package com.dorridor.iam.device

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.util.Calendar
import java.util.TimeZone

/**
 * Which look a placed widget draws. Two, chosen on the phone:
 *  - [AURA] clears the widget and lets a calm light dot read what's running;
 *    the default.
 *  - [CLASSIC] keeps the compact white card.
 *
 * Stored in one place and read by the provider, the refresh receiver and the
 * refresher, so the scheduled frames follow the phone's choice without the
 * renderers and their callers reading preferences in parallel.
 *
 * The day widget's sky is a separate, persisted choice, along with the
 * sunrise/sunset it turns on, the tz the sun was computed in, and an alarm
 * that settles day/night across the line. See its section below.
 */
object WidgetLook {
    /**
     * The stored value for the aura look is "next". Anything other than CLASSIC parses to AURA, so
     * this value must stay distinct from CLASSIC.
     */
    const val AURA = "next"
    const val CLASSIC = "classic"
    const val ACTION_LIGHT = "com.dorridor.iam.widget.LIGHT"
    const val PREFS = "iam.look"
    const val KEY = "look"

    fun get(context: Context): String = parse(prefs(context).getString(KEY, null))

    fun isAura(context: Context): Boolean = get(context) == AURA

    /** Unknown or missing falls to the new look. */
    fun parse(raw: String?): String = if (raw == CLASSIC) CLASSIC else AURA

    /** Store the look. Returns true when it changed, so the renderers only repaint then. */
    fun set(context: Context, look: String): Boolean {
        val next = parse(look)
        val changed = get(context) != next
        // commit writes to disk before returning. Only a real change is written, so an unchanged
        // pick never triggers a repaint.
        if (changed) prefs(context).edit().putString(KEY, next).commit()
        return changed
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /* ─── the day widget's sky (persisted, phone-chosen) ─────────────────── */
    private const val THEME_KEY = "theme"
    private const val SUNRISE_KEY = "sunrise"
    private const val SUNSET_KEY = "sunset"
    private const val SUN_ZONE_KEY = "sunZone"
    private const val LIGHT_REQUEST = 31
    private const val WINDOW_MS = 600_000L

    /** The picked theme, folded over garbled writes with the same rule the form uses. */
    fun theme(context: Context): String =
        FloaterForm.parseTheme(prefs(context).getString(THEME_KEY, null))

    /**
     * The sunrise/sunset we last stored, read back in the zone they were
     * computed in: the numbers mean that place, not this phone's. Null when
     * [zoneNow] isn't the one on file; the caller computes again for the new zone.
     */
    fun sun(context: Context, zoneNow: String = TimeZone.getDefault().id): Pair<Int, Int>? {
        val p = prefs(context)
        val saved = p.getString(SUN_ZONE_KEY, null) ?: return null
        // Both numbers must be on file. Otherwise getInt's default 0 would read as midnight and
        // set the wrong day/night line.
        if (saved != zoneNow || !p.contains(SUNRISE_KEY) || !p.contains(SUNSET_KEY)) return null
        return p.getInt(SUNRISE_KEY, 0) to p.getInt(SUNSET_KEY, 0)
    }

    /**
     * Store the theme and its sun times together, with the zone they were computed in.
     * Written together: a picked theme with stale numbers from another zone
     * would settle day/night across the wrong line. Returns true when anything
     * changed: a first load stores what is already on screen, without repaint.
     */
    fun setTheme(context: Context, theme: String, sunrise: Int, sunset: Int, zone: String): Boolean {
        val p = prefs(context)
        val t = FloaterForm.parseTheme(theme)
        // Minutes of the day, clamped to 0..1439. For example, 1500 becomes 1439 (23:59) and -5
        // becomes 0.
        val sr = sunrise.coerceIn(0, 1439)
        val ss = sunset.coerceIn(0, 1439)
        // A missing key reads as -1, which no clamped value can equal. The first store therefore
        // always counts as a change.
        val changed = theme(context) != t
            || p.getInt(SUNRISE_KEY, -1) != sr || p.getInt(SUNSET_KEY, -1) != ss
            || p.getString(SUN_ZONE_KEY, null) != zone
        if (changed) p.edit()
            .putString(THEME_KEY, t).putInt(SUNRISE_KEY, sr).putInt(SUNSET_KEY, ss)
            .putString(SUN_ZONE_KEY, zone).commit()
        return changed
    }

    /**
     * Ask the system for the next moment a placed widget's sky can change: the
     * next light change when the aura look is on and a widget is placed, else,
     * with the day widget placed, this local day's end. Inexact on purpose
     * (ten minutes' slack). Re-arming on every pass is what lets it track
     * edits. Cancelled otherwise.
     */
    fun keepLight(context: Context, anyPlaced: Boolean, dayPlaced: Boolean = IamDayWidget.placed(context)) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pending = lightPending(context)
        val now = System.currentTimeMillis()
        // Order matters here. With aura on, any placed widget follows light changes. Day-only
        // midnight ticks apply only when aura is off.
        val at = when {
            (anyPlaced || dayPlaced) && isAura(context) ->
                Sky.nextLightAt(now, Calendar.getInstance())
            dayPlaced -> Sky.nextMidnight(now, Calendar.getInstance())
            else -> {
                // Cancelling needs the same request code, target and action as the armed alarm.
                // lightPending always builds exactly that.
                alarms.cancel(pending)
                return
            }
        }
        // RTC does not wake the device, so a sleeping phone gets the alarm when it next wakes. The
        // alarm fires between at and at+10 minutes.
        alarms.setWindow(AlarmManager.RTC, at, WINDOW_MS, pending)
    }

    /**
     * There is one shared PendingIntent. With FLAG_UPDATE_CURRENT, re-arming replaces the previous
     * alarm instead of stacking a second one.
     */
    private fun lightPending(context: Context): PendingIntent {
        val intent = Intent(context, IamWidgetRefreshReceiver::class.java).setAction(ACTION_LIGHT)
        return PendingIntent.getBroadcast(
            context,
            LIGHT_REQUEST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
