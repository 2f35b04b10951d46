package com.dorridor.iam.device

/**
 * A follow: everything watched between start and end, in order, with `from`→`to`
 * ranges per track — repeated sightings of the same key extend one item instead
 * of adding new ones.
 *
 * Two tracks: zero or one open media item (what is playing) and zero or one open
 * screen item (what is showing).
 * A moment pins to the open MEDIA item when there is one and a position is given,
 * else to the open screen item, else to the app.
 */
class Follow(
    val id: String,
    val app: String,
    val label: String,
    val startedAt: Long,
    private val newId: (at: Long) -> String,
) {
    var endedAt: Long? = null
        private set

    /** When the user left the app; an open pause, not the end. */
    var leftAt: Long? = null
        private set

    var marks: Int = 0
        private set

    /** The synthetic `app` item standing for the app itself — only when nothing
     * richer was seen. */
    private val appItemId = newId(startedAt)

    private val items = ArrayList<CaptureItem>()

    // Open item per track: index into [items] + the key it carries.
    private val open = HashMap<Track, Int>()
    private val openKey = HashMap<Track, String>()

    /** Records an observation on [track]: moves the open item when the key matches,
     * otherwise closes it and opens a new one. */
    fun see(track: Track, seen: Seen?, now: Long): Change {
        // A missing observation is ignored, and nothing is recorded once the follow has ended.
        if (seen == null || endedAt != null) return Change.NONE
        val current = open[track]
        // The same key on the same track extends the open item. Its start stays at the first
        // sighting and only the end position follows.
        if (current != null && openKey[track] == seen.key) {
            val item = items[current]
            // A sighting with no position, or at the position already held, changes nothing.
            if (seen.positionMs == null || seen.positionMs == item.toMs) return Change.NONE
            items[current] = item.copy(toMs = seen.positionMs)
            return Change.MOVED
        }
        // A different key closes the previous item at [now], so each track has at most one open
        // item.
        close(track, now)
        items += CaptureItem(
            id = newId(now), kind = seen.kind, title = seen.title, detail = seen.detail,
            url = seen.url, fromMs = seen.positionMs, toMs = seen.positionMs,
            at = now, endedAt = null, author = seen.author,
        )
        // Storing the index is sound because items are only ever appended or replaced in place,
        // never removed.
        open[track] = items.lastIndex
        openKey[track] = seen.key
        return Change.NEW
    }

    /** A moment. Pins to the open MEDIA item when [positionMs] is known, else to the
     * open screen item, else to the app. */
    fun mark(now: Long, positionMs: Long?, quote: String? = null, words: String? = null): CaptureItem {
        // The media item is used only when a position is given. Otherwise the moment falls through
        // to the screen item.
        val media = open[Track.MEDIA]?.let(items::get)
        val screen = open[Track.SCREEN]?.let(items::get)
        val moment = when {
            media != null && positionMs != null -> CaptureItem(
                newId(now), "moment", media.title, detail = null, url = media.url, fromMs = positionMs,
                toMs = null, at = now, endedAt = null, quote = quote, author = media.author, words = words,
            )
            screen != null -> CaptureItem(
                newId(now), "moment", screen.title, detail = null, url = screen.url, fromMs = null,
                toMs = null, at = now, endedAt = null, quote = quote, author = screen.author, words = words,
            )
            else -> CaptureItem(
                newId(now), "moment", label, detail = null, url = null, fromMs = null, toMs = null,
                at = now, endedAt = null, quote = quote, words = words,
            )
        }
        // The moment is never made the open item, so later sightings never extend it.
        items += moment
        marks++
        return moment
    }

    /** Set the words of any item in this follow; true when something actually changed. */
    fun setWords(itemId: String, words: String?): Boolean {
        val index = items.indexOfFirst { it.id == itemId }
        // An unknown id or unchanged words returns false without writing anything.
        if (index < 0 || items[index].words == words) return false
        items[index] = items[index].copy(words = words)
        return true
    }

    /** @property url the URL attached to the item. */
    class Attached(val follow: Follow, val itemId: String, val url: String)

    /** Gives [url] to the open screen item when it has none yet. Null when there is
     * no open screen item or it already carries a different URL. */
    fun attach(url: String): Attached? {
        val current = open[Track.SCREEN]?.let(items::get)
        if (current != null) {
            // A different URL is left alone. Attaching the same URL again returns a new handle
            // without changing the item.
            if (current.url != null && current.url != url) return null
            val adopted = if (current.url == null) current.copy(url = url) else current
            items[open[Track.SCREEN]!!] = adopted
            return Attached(this, adopted.id, url)
        }
        return null
    }

    /** The open screen item's id and URL, or null when no screen item is open. */
    fun screenItem(): Pair<String, String?>? {
        val item = open[Track.SCREEN]?.let { items[it] }
        return item?.let { it.id to it.url }
    }

    /** Takes back an [attach]: clears the URL, but only while the item still carries
     * the one that was attached. */
    fun unattach(a: Attached) {
        val index = items.indexOfFirst { it.id == a.itemId }
        // If the URL was replaced since the attach, the newer one is kept.
        if (index < 0 || items[index].url != a.url) return
        items[index] = items[index].copy(url = null)
    }

    /** Record the user leaving the app; only the first call counts. */
    fun left(now: Long) { if (leftAt == null) leftAt = now }

    /** Take back a leaving. */
    fun back() { leftAt = null }

    /** True once the user has been away for at least 30 seconds. */
    fun graceOver(now: Long): Boolean =
        leftAt?.let { now - it >= CaptureRules.GRACE_MS } == true

    /** Closes every open item at [at] and ends the follow; later calls do nothing. */
    fun end(at: Long) {
        // The guard makes a second end keep the first end time.
        if (endedAt != null) return
        close(Track.MEDIA, at)
        close(Track.SCREEN, at)
        // Open items are closed at [at] first, so they end exactly when the follow does.
        endedAt = at
    }

    /** The follow as a [Capture]; an `app` item is prepended when no rich item was seen. */
    fun snapshot(): Capture {
        // The app item is built from [appItemId], which is fixed at construction, so every
        // snapshot gives it the same id.
        val real = if (items.any { it.kind in CaptureKind.RICH }) items.toList()
        else listOf(
            CaptureItem(appItemId, "app", label, detail = null, url = null, fromMs = null, toMs = null,
                at = startedAt, endedAt = endedAt),
        ) + items
        return Capture(id = id, app = app, label = label, startedAt = startedAt,
            endedAt = endedAt, source = SOURCE_BUTTON, items = real)
    }

    /** What [see] did with an observation. */
    enum class Change { NONE, MOVED, NEW }

    enum class Track { MEDIA, SCREEN }

    private fun close(track: Track, at: Long) {
        // With nothing open on the track, closing does nothing.
        val index = open.remove(track) ?: return
        openKey.remove(track)
        items[index] = items[index].copy(endedAt = at)
    }

    companion object {
        const val SOURCE_BUTTON = "button"
        const val SOURCE_SHARE = "share"
    }
}
