package com.dorridor.iam.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * The crash log kept on the device: one entry per code, class and version,
 * with when it was last seen and how often.
 */
internal object CrashLog {

    /** Code kept for an uncaught exception in the app's own classes. */
    const val CODE_NATIVE = "native:crashed"

    /** Most entries kept; the oldest go first. */
    const val MAX_KEPT = 10

    /** Highest count kept per entry. */
    const val MAX_COUNT = 1000

    /** How deep the causes are followed when looking for own frames. */
    private const val MAX_CAUSES = 8

    /** Package prefix of the app's own classes. */
    const val OWN_PACKAGE = "com.dorridor.iam.device."

    /**
     * The app class where it broke: the outer class of the own frame nearest the
     * bottom of the stack, searching through the causes. Null if none is ours.
     */
    fun placeOf(error: Throwable): String? {
        // At most MAX_CAUSES throwables are searched; distinct keeps a cause chain that loops back
        // from being searched twice.
        for (e in generateSequence(error) { it.cause }.take(MAX_CAUSES).distinct()) {
            // The last matching frame is the own call nearest the bottom of the stack, so the
            // outermost own class is reported.
            val own = e.stackTrace.lastOrNull { it.className.startsWith(OWN_PACKAGE) } ?: continue
            return outerClass(own.className)
        }
        return null
    }

    /** The class name without the own package and without any nested part. */
    fun outerClass(className: String): String =
        className.removePrefix(OWN_PACKAGE).substringBefore('$')

    private fun keyOf(code: String, where: String, version: String) = "$code $where $version"

    /**
     * One more of this code, class and version: an existing entry is counted up,
     * otherwise a new one is added, dropping the oldest beyond MAX_KEPT.
     */
    fun added(json: String?, code: String, where: String, version: String, at: Long, ms: Long? = null): String {
        val kept = parse(json)
        val key = keyOf(code, where, version)
        // Entries from the same code, class and version share one key, so repeats count up instead
        // of adding rows.
        val have = kept.firstOrNull { it.optString("key") == key }
        if (have != null) {
            // An entry without a count is taken as 1; the count stops at MAX_COUNT, so 1000 stays
            // 1000.
            have.put("count", (have.optInt("count", 1) + 1).coerceAtMost(MAX_COUNT))
            have.put("at", at)
            // The largest ms ever seen is kept; an entry without one compares as 0.
            if (ms != null) have.put("ms", maxOf(ms, have.optLong("ms", 0)))
        } else {
            val fresh = JSONObject()
                .put("key", key).put("code", code).put("where", where)
                .put("version", version).put("at", at).put("count", 1)
            if (ms != null) fresh.put("ms", ms)
            kept.add(fresh)
            // Removes the entries with the smallest at until MAX_KEPT remain; ties drop whichever
            // comes first.
            while (kept.size > MAX_KEPT) {
                kept.minByOrNull { it.optLong("at") }?.let(kept::remove) ?: break
            }
        }
        return toJson(kept)
    }

    /** The given ones left off, the rest as they are. */
    fun without(json: String?, keys: Collection<String>) =
        toJson(parse(json).filterNot { it.optString("key") in keys })

    private fun parse(json: String?): MutableList<JSONObject> {
        if (json.isNullOrEmpty()) return mutableListOf()
        return try {
            // Array elements that are not objects are dropped.
            val a = JSONArray(json)
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.toMutableList()
        } catch (e: Exception) {
            // Unreadable JSON starts over empty.
            mutableListOf()
        }
    }

    private fun toJson(list: List<JSONObject>): String =
        JSONArray().apply { list.forEach { put(it) } }.toString()
}
