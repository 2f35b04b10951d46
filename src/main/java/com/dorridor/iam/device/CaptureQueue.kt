package com.dorridor.iam.device

import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures waiting to be handed over, keyed by id, plus the ids already taken (the newest
 * [MAX_TAKEN] of them). Both are restored from and saved to JSON; unreadable JSON starts empty.
 */
class CaptureQueue(pendingJson: String?, takenJson: String?) {
    private val pending = LinkedHashMap<String, JSONObject>()
    private val taken = ArrayDeque<String>()

    init {
        try {
            val array = JSONArray(pendingJson ?: "[]")
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // Entries without a non-empty id are skipped. A repeated id keeps the later object
                // at the first one's position.
                val id = obj.optString("id", "").takeIf { it.isNotEmpty() } ?: continue
                pending[id] = obj
            }
        } catch (e: Exception) {
            // This discards any entries already read, so a half-parsed array never survives.
            pending.clear()
        }
        try {
            val array = JSONArray(takenJson ?: "[]")
            for (i in 0 until array.length()) {
                val id = array.optString(i, "").takeIf { it.isNotEmpty() } ?: continue
                taken.addLast(id)
            }
        } catch (e: Exception) {
            taken.clear()
        }
    }

    fun put(c: Capture) {
        pending[c.id] = c.json()
    }

    /**
     * Withdraws [c]. If it was already taken, a flagged copy is queued instead and true is
     * returned; otherwise it is simply dropped from the pending ones.
     */
    fun undo(c: Capture): Boolean {
        // Once taken, a capture can't be recalled, so an undone copy is queued to replace any
        // pending entry with that id.
        if (c.id in taken) {
            put(c.copy(deleted = true))
            return true
        }
        pending.remove(c.id)
        return false
    }

    fun isEmpty(): Boolean = pending.isEmpty()

    /** Hands over every pending capture as a JSON array and remembers their ids as taken. */
    fun take(): String {
        val array = JSONArray()
        for ((key, value) in pending) {
            array.put(value)
            // Removing before re-adding keeps each id once and moves it to the newest end, so
            // trimming drops the oldest.
            taken.remove(key)
            taken.addLast(key)
        }
        pending.clear()
        while (taken.size > MAX_TAKEN) {
            taken.removeFirst()
        }
        return array.toString()
    }

    fun pendingJson(): String {
        val array = JSONArray()
        for (obj in pending.values) {
            array.put(obj)
        }
        return array.toString()
    }

    fun takenJson(): String {
        val array = JSONArray()
        for (id in taken) {
            array.put(id)
        }
        return array.toString()
    }

    companion object {
        const val MAX_TAKEN = 200
    }
}
