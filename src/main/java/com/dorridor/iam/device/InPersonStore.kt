/*
 * Keeps a list of in-person meeting recordings as a JSON array in private SharedPreferences, with
 * the audio files kept under the no-backup files directory. Every read goes through list, which
 * parses the stored blob anew. add, delete and setTranscript read the whole list, change it and
 * write it back, and are synchronized on this object so their read-modify-write steps don't
 * interleave. shareCopy copies one recording into a cache folder under a readable name, and delete
 * empties that folder. prune removes recording files that no stored uri points to by file name.
 */
package com.dorridor.iam.device

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Stores in-person meeting recordings and their metadata on the device. */
object InPersonStore {
    const val DIR = "iam/meetings"
    private const val SHARE_DIR = "iam/meeting-share"
    private const val PREFS = "iam_in_person"
    private const val KEY_LIST = "list"

    /** Maximum recording length: 2 hours. */
    const val MAX_MS = 2 * 60 * 60_000L

    /**
     * mkdirs runs on every call and its result is ignored, so an existing directory is simply
     * returned.
     */
    fun dir(context: Context): File =
        File(context.noBackupFilesDir, DIR).apply { mkdirs() }

    fun list(context: Context): List<InPersonMeeting> =
        parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LIST, null))

    /** Pure, unit-testable — a bad blob can't crash callers. */
    fun parse(raw: String?): List<InPersonMeeting> {
        // Null or empty input returns an empty list without attempting to parse.
        if (raw.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                val uri = o.optString("uri")
                // optString returns an empty string for a missing key, so entries without an id or
                // uri are skipped; missing numbers read as 0 and a missing stoppedBy as "stop".
                if (id.isEmpty() || uri.isEmpty()) return@mapNotNull null
                InPersonMeeting(
                    id = id,
                    uri = uri,
                    startedAt = o.optLong("startedAt"),
                    durationMs = o.optLong("durationMs"),
                    stoppedBy = o.optString("stoppedBy", "stop"),
                    transcript = if (o.isNull("transcript")) null else o.optString("transcript"),
                )
            }
        } catch (_: Exception) {
            // Any parse failure, such as malformed JSON, yields an empty list instead of throwing
            // to the caller.
            emptyList()
        }
    }

    /**
     * Sorts newest first by startedAt for output only; the stored order is left unchanged.
     */
    fun json(context: Context): String = JSONArray(
        list(context).sortedByDescending { it.startedAt }.map { it.json() }
    ).toString()

    /**
     * apply() writes to disk asynchronously, while the in-memory preferences update at once.
     */
    private fun save(context: Context, all: List<InPersonMeeting>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LIST, JSONArray(all.map { it.json() }).toString()).apply()
    }

    @Synchronized
    fun add(context: Context, m: InPersonMeeting) {
        // Any entry with the same id is removed and the new one is appended, so updating a meeting
        // also moves it to the end of the stored list.
        save(context, list(context).filterNot { it.id == m.id } + m)
    }

    @Synchronized
    fun delete(context: Context, id: String): Boolean {
        val all = list(context)
        val meeting = all.firstOrNull { it.id == id } ?: return false
        // The file is found through the uri's path. If the uri has no path, no file is deleted,
        // but the entry is still removed.
        val path = Uri.parse(meeting.uri).path
        if (path != null) File(path).delete()
        // This clears every shared copy, not only the copy of this meeting.
        File(context.cacheDir, SHARE_DIR).listFiles()?.forEach { it.delete() }
        save(context, all.filterNot { it.id == id })
        return true
    }

    /** Sets the transcript of the meeting with [id]; does nothing if there is none. */
    @Synchronized
    fun setTranscript(context: Context, id: String, text: String) {
        val all = list(context)
        if (all.none { it.id == id }) return
        save(context, all.map { if (it.id == id) it.copy(transcript = text) else it })
    }

    /**
     * Returns the copy's file uri string, or null if the id is unknown, the uri has no path, the
     * source file is missing or the copy throws.
     */
    fun shareCopy(context: Context, id: String): String? {
        val meeting = list(context).firstOrNull { it.id == id } ?: return null
        val path = Uri.parse(meeting.uri).path ?: return null
        val src = File(path)
        if (!src.exists()) return null
        val dest = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
        // Earlier copies are cleared, so at most one shared file stays in the folder.
        dest.listFiles()?.forEach { it.delete() }
        // Dots replace colons in the time. In the default time zone, a startedAt of 0 under UTC
        // gives "IAM meeting 1970-01-01 00.00.m4a".
        val nice = "IAM meeting " +
            SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT).format(Date(meeting.startedAt)) + ".m4a"
        return try {
            val copy = File(dest, nice)
            src.copyTo(copy, overwrite = true)
            Uri.fromFile(copy).toString()
        } catch (_: Exception) {
            null
        }
    }

    /** Deletes recording files that no stored meeting refers to. */
    fun prune(context: Context) {
        // Only the last path segment is compared, so a file survives if any stored uri ends in the
        // same file name.
        val referenced = list(context).mapNotNull { Uri.parse(it.uri).lastPathSegment }.toSet()
        dir(context).listFiles()?.forEach { if (it.name !in referenced) it.delete() }
    }
}
