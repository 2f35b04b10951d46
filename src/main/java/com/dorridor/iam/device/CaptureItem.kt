package com.dorridor.iam.device

import org.json.JSONObject

/** One thing a capture holds: a page, a mail, a media item, a moment or the app itself. */
data class CaptureItem(
    val id: String,
    val kind: String,
    val title: String,
    val detail: String?,
    val url: String?,
    val fromMs: Long?,
    val toMs: Long?,
    val at: Long,
    val endedAt: Long?,
    val quote: String? = null,
    val author: String? = null,
    val words: String? = null,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind)
        .put("title", title)
        .put("detail", detail.orNull())
        .put("url", url.orNull())
        .put("fromMs", fromMs.orNull())
        .put("toMs", toMs.orNull())
        .put("at", at)
        .put("endedAt", endedAt.orNull())
        .put("quote", quote.orNull())
        .put("author", author.orNull())
        .put("words", words.orNull())

    companion object {
        /** Null when id, kind or a positive at is missing, as [Capture.parse] does for captures. */
        fun parse(o: JSONObject): CaptureItem? {
            val id = o.optString("id", "")
            val kind = o.optString("kind", "")
            val at = o.optLong("at", 0L)
            if (id.isEmpty() || kind.isEmpty() || at <= 0) return null
            fun str(name: String): String? = if (o.isNull(name)) null else o.optString(name)
            return CaptureItem(
                id = id, kind = kind, title = o.optString("title", ""), detail = str("detail"),
                url = str("url"), fromMs = o.optLongOrNull("fromMs"), toMs = o.optLongOrNull("toMs"),
                at = at, endedAt = o.optLongOrNull("endedAt"), quote = str("quote"),
                author = str("author"), words = str("words"),
            )
        }
    }
}

/** Kinds of item. Only the [RICH] ones count as something kept. */
object CaptureKind {
    const val APP = "app"
    const val MOMENT = "moment"
    const val MEDIA = "media"
    const val PAGE = "page"
    const val MAIL = "mail"

    val RICH: Set<String> = setOf(MEDIA, PAGE, MAIL)
}

/** An observation on one track of a follow; repeated sightings of one [key] extend one item. */
data class Seen(
    val kind: String,
    val title: String,
    val detail: String?,
    val url: String?,
    val key: String,
    val positionMs: Long?,
    val author: String? = null,
)

/** What the screen reader reads off the app in front. */
data class ScreenReading(
    val kind: String,
    val title: String,
    val url: String?,
    val detail: String? = null,
) {
    /** This reading as an observation for the screen track, keyed by its link, else its title. */
    fun seen() = Seen(kind = kind, title = title, detail = detail, url = url, key = url ?: title, positionMs = null)
}
