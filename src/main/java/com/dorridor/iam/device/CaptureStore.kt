package com.dorridor.iam.device

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * The capture button's settings and the captures waiting for JS, in SharedPreferences (written
 * with commit). The waiting captures are a [CaptureQueue], read and saved around each change.
 */
object CaptureStore {
    private const val PREFS = "iam.capture"
    private const val ON = "on"
    private const val SHOWN = "shown"
    private const val PAUSED = "paused"
    private const val PROBE = "probe"
    private const val LAST_PROBE = "lastProbe"
    private const val HIDE_OVER = "hideOver"
    private const val NEVER_READ = "neverRead"
    private const val WORDS = "words"
    private const val COPY_LINK = "copyLink"
    private const val PENDING = "pending"
    private const val TAKEN = "taken"

    /** Told when a capture is put, so JS hears "onCaptureChanged". */
    @Volatile
    var listener: (() -> Unit)? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun flag(context: Context, key: String, on: Boolean) {
        prefs(context).edit().putBoolean(key, on).commit()
    }

    fun on(context: Context): Boolean = prefs(context).getBoolean(ON, false)
    fun setOn(context: Context, on: Boolean) = flag(context, ON, on)

    /** Whether the button shows; it can be hidden while still on. */
    fun shown(context: Context): Boolean = prefs(context).getBoolean(SHOWN, true)
    fun setShown(context: Context, shown: Boolean) = flag(context, SHOWN, shown)

    fun paused(context: Context): Boolean = prefs(context).getBoolean(PAUSED, false)
    fun setPaused(context: Context, on: Boolean) = flag(context, PAUSED, on)

    /** The test button: a tap shows what could be read, and saves nothing. */
    fun probe(context: Context): Boolean = prefs(context).getBoolean(PROBE, false)
    fun setProbe(context: Context, on: Boolean) = flag(context, PROBE, on)

    fun lastProbe(context: Context): String? = prefs(context).getString(LAST_PROBE, null)
    fun setLastProbe(context: Context, json: String) {
        prefs(context).edit().putString(LAST_PROBE, json).commit()
    }

    /** Apps the button hides over. */
    fun hideOver(context: Context): Set<String> = prefs(context).getStringSet(HIDE_OVER, null).orEmpty()
    fun setHideOver(context: Context, packages: List<String>) {
        prefs(context).edit().putStringSet(HIDE_OVER, packages.toSet()).commit()
    }

    /** Apps whose screen is never read. */
    fun neverRead(context: Context): Set<String> = prefs(context).getStringSet(NEVER_READ, null).orEmpty()
    fun setNeverRead(context: Context, packages: List<String>) {
        prefs(context).edit().putStringSet(NEVER_READ, packages.toSet()).commit()
    }

    /** Hold to say what a capture is for. */
    fun words(context: Context): Boolean = prefs(context).getBoolean(WORDS, false)
    fun setWords(context: Context, on: Boolean) = flag(context, WORDS, on)

    /** Ask for a copied link after a capture. */
    fun copyLink(context: Context): Boolean = prefs(context).getBoolean(COPY_LINK, false)
    fun setCopyLink(context: Context, on: Boolean) = flag(context, COPY_LINK, on)

    /** The settings and grants, for JS. */
    fun stateJson(context: Context): String = JSONObject()
        .put("on", on(context))
        .put("shown", shown(context))
        .put("paused", paused(context))
        .put("probe", probe(context))
        .put("words", words(context))
        .put("copyLink", copyLink(context))
        .put("hideOver", JSONArray(hideOver(context).sorted()))
        .put("neverRead", JSONArray(neverRead(context).sorted()))
        .put("overlay", Settings.canDrawOverlays(context))
        .put("usage", UsageReader.hasUsageAccess(context))
        .put("media", MediaReader.granted(context))
        .put("screen", CaptureScreenService.enabled(context))
        .toString()

    private inline fun <T> queue(context: Context, change: (CaptureQueue) -> T): T {
        val p = prefs(context)
        val q = CaptureQueue(p.getString(PENDING, null), p.getString(TAKEN, null))
        val out = change(q)
        p.edit().putString(PENDING, q.pendingJson()).putString(TAKEN, q.takenJson()).commit()
        return out
    }

    /** Queues [c], replacing an earlier copy of it; [tell] hands it to JS now. */
    fun put(context: Context, c: Capture, tell: Boolean) {
        synchronized(this) { queue(context) { it.put(c) } }
        if (tell) NowTaskService.handOff(context, NowTaskService.CAPTURES_TASK_KEY, listener)
    }

    /** Withdraws [c]; true when JS had already taken it and gets a deleted copy. */
    fun undo(context: Context, c: Capture): Boolean {
        val queued = synchronized(this) { queue(context) { it.undo(c) } }
        if (queued) NowTaskService.handOff(context, NowTaskService.CAPTURES_TASK_KEY, listener)
        return queued
    }

    /** Every waiting capture as a JSON array; each is handed over once. */
    @Synchronized
    fun take(context: Context): String = queue(context) { it.take() }
}
