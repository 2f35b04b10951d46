package com.dorridor.iam.glance

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable store for watch→phone taps, kept as a JSON array in
 * SharedPreferences until they are taken.
 */
object NativeTaps {
    private const val PREFS = "iam_native_taps"
    private const val KEY = "taps"

    @Volatile
    var listener: (() -> Unit)? = null

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun append(context: Context, tap: JSONObject) {
        // An unreadable stored value restarts as an empty array.
        val arr = runCatching { JSONArray(prefs(context).getString(KEY, "[]")) }.getOrDefault(JSONArray())
        arr.put(tap)
        // commit writes synchronously, so the tap is saved before the listener runs.
        prefs(context).edit().putString(KEY, arr.toString()).commit()
        // Runs on the caller's thread while the lock is still held.
        listener?.invoke()
    }

    @Synchronized
    fun take(context: Context): String {
        val raw = prefs(context).getString(KEY, "[]") ?: "[]"
        // Clears the store. A caller that can't handle the batch must pass it back to keep.
        prefs(context).edit().remove(KEY).commit()
        return raw
    }

    /** Puts a batch of taps back into the store; invalid JSON is ignored. */
    @Synchronized
    fun keep(context: Context, json: String) {
        val taps = runCatching { JSONArray(json) }.getOrNull() ?: return
        val arr = runCatching { JSONArray(prefs(context).getString(KEY, "[]")) }.getOrDefault(JSONArray())
        // Entries that aren't objects are skipped. Returned taps land after any that arrived since
        // take.
        for (i in 0 until taps.length()) taps.optJSONObject(i)?.let(arr::put)
        prefs(context).edit().putString(KEY, arr.toString()).commit()
    }
}
