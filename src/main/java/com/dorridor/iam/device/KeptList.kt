package com.dorridor.iam.device

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * A capped list of JSON objects kept in SharedPreferences. Writes use
 * `commit()`, not `apply()`, so they are on disk before returning. `take`
 * returns the list and clears it; `remove` drops the items a predicate matches.
 */
class KeptList(
    private val file: String,
    private val key: String,
    private val max: Int = 50,
) {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(file, Context.MODE_PRIVATE)

    @Synchronized
    fun all(context: Context): List<JSONObject> = parse(prefs(context).getString(key, null))

    @Synchronized
    fun add(context: Context, item: JSONObject) {
        // The oldest items are dropped past max. With max 50, the 51st add drops the first item.
        write(context, (all(context) + item).takeLast(max))
    }

    /** Returns the list's JSON, then clears it (with commit). */
    @Synchronized
    fun take(context: Context): String {
        val items = all(context)
        // The key is removed only when there were items. An empty list still returns "[]".
        if (items.isNotEmpty()) prefs(context).edit().remove(key).commit()
        return JSONArray(items).toString()
    }

    /** Removes the items [drop] matches; returns whether any were removed. */
    @Synchronized
    fun remove(context: Context, drop: (JSONObject) -> Boolean): Boolean {
        val items = all(context)
        val kept = items.filterNot(drop)
        // Nothing is written when drop matched no item.
        if (kept.size == items.size) return false
        write(context, kept)
        return true
    }

    private fun write(context: Context, items: List<JSONObject>) {
        prefs(context).edit().putString(key, JSONArray(items).toString()).commit()
    }

    companion object {
        /** Pure, unit-testable — a bad blob can't crash callers. */
        fun parse(raw: String?): List<JSONObject> {
            if (raw.isNullOrBlank()) return emptyList()
            val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
            // Array entries that are not objects are skipped.
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
    }
}
