package com.dorridor.iam.device

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * While on, keeps each phone call as `{startedAt, endedAt}` (from the system's phone-state
 * broadcast) in a take-once list for JS.
 */
object CallWatch {
    private const val PREFS = "iam_calls"
    private const val KEY_ON = "on"
    private const val KEY_START = "startedAt"
    private val calls = KeptList(PREFS, "calls")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun on(context: Context): Boolean = prefs(context).getBoolean(KEY_ON, false)

    fun setOn(context: Context, on: Boolean) {
        // A call already under way when the watch changes is not kept.
        prefs(context).edit().putBoolean(KEY_ON, on).remove(KEY_START).apply()
    }

    /** The calls kept since the last take, as a JSON array; the list is cleared. */
    fun take(context: Context): String = calls.take(context)

    /** A phone state: ringing or off-hook starts a call, idle ends it. */
    fun state(context: Context, state: String?, now: Long) {
        if (!on(context)) return
        val p = prefs(context)
        val start = p.getLong(KEY_START, 0L)
        if (state == TelephonyManager.EXTRA_STATE_IDLE) {
            if (start == 0L) return
            p.edit().remove(KEY_START).apply()
            calls.add(context, JSONObject().put("startedAt", start).put("endedAt", now))
        } else if (start == 0L) {
            p.edit().putLong(KEY_START, now).apply()
        }
    }
}
