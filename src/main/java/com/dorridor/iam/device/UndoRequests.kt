/*
 * Stores pending undo commands as a JSON array of strings compared case-insensitively. parse reads
 * stored text into a trimmed, de-duplicated list, with and without return new lists, and toJson
 * serializes a list back for storage.
 */
package com.dorridor.iam.device

import org.json.JSONArray

/**
 * Pending undo requests, kept as a JSON array without case-insensitive duplicates.
 */
object UndoRequests {
    /**
     * Null, blank or malformed input gives an empty list; empty entries are skipped, and of
     * case-insensitive duplicates the first spelling is kept.
     */
    fun parse(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val array = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        val out = ArrayList<String>()
        repeat(array.length()) { index ->
            val command = array.optString(index, "").trim()
            if (command.isNotEmpty() && out.none { it.equals(command, ignoreCase = true) })
                out.add(command)
        }
        return out
    }

    fun toJson(list: List<String>): String {
        val array = JSONArray()
        list.forEach(array::put)
        return array.toString()
    }

    fun with(list: List<String>, id: String): List<String> {
        // A blank or already present id returns the list unchanged.
        if (id.isBlank()) return list
        if (list.any { it.equals(id, ignoreCase = true) }) return list
        return list + id
    }

    fun without(list: List<String>, ids: Collection<String>): List<String> {
        // Removal compares lowercased strings, so any casing of an id removes it.
        val removedSet = ids.map { it.lowercase() }.toSet()
        return list.filterNot { it.lowercase() in removedSet }
    }
}
