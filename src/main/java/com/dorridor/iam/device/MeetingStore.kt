package com.dorridor.iam.device

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The meeting-capture switch, the one-time offer, the live capture's record, and the bounded
 * queue of reads waiting for JS. The queue lives in memory, so JS takes it without a context.
 */
object MeetingStore {
    private const val PREFS = "iam_meeting"
    private const val KEY_ON = "on"
    private const val KEY_OFFERED = "offered"
    private const val KEY_LIVE = "live"

    /** Reads with whether each is exact; exact ones (start, marks, pause, end) are dropped last. */
    private val queue = ArrayDeque<Pair<JSONObject, Boolean>>()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun on(context: Context): Boolean = prefs(context).getBoolean(KEY_ON, false)

    fun setOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ON, on).apply()
    }

    fun offered(context: Context): Boolean = prefs(context).getBoolean(KEY_OFFERED, false)

    fun setOffered(context: Context) {
        prefs(context).edit().putBoolean(KEY_OFFERED, true).apply()
    }

    /** Keeps the live capture's record for [stateJson]; null clears it. */
    fun keepLive(context: Context, s: MeetingSession?, now: Long) {
        val e = prefs(context).edit()
        if (s == null) e.remove(KEY_LIVE) else e.putString(KEY_LIVE, JSONObject()
            .put("id", s.id).put("app", s.app).put("platform", s.platform).put("label", s.label)
            .put("startedAt", s.startedAt).put("lines", s.lines).put("at", now).toString())
        e.apply()
    }

    /** `{on, offered, live}`: live is the running capture's record, or null. */
    fun stateJson(context: Context): String {
        val live = prefs(context).getString(KEY_LIVE, null)?.let { JSONObject(it) }
        return JSONObject().put("on", on(context)).put("offered", offered(context))
            .put("live", live ?: JSONObject.NULL).toString()
    }

    /** Queues a read; past QUEUE_MAX the oldest snapshot goes first, an exact read only when none is left. */
    @Synchronized
    fun push(context: Context, read: JSONObject, exact: Boolean) {
        queue.addLast(read to exact)
        while (queue.size > MeetingRules.QUEUE_MAX) {
            val i = queue.indexOfFirst { !it.second }
            queue.removeAt(if (i >= 0) i else 0)
        }
    }

    /** The queued reads as a JSON array, oldest first; the queue is emptied. */
    @Synchronized
    fun take(): String {
        val out = JSONArray(queue.map { it.first })
        queue.clear()
        return out.toString()
    }
}
