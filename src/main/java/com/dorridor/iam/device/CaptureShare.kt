package com.dorridor.iam.device

/**
 * Saves a link shared to IAM: it attaches to the running follow's open screen item, and the
 * follow is saved at once; otherwise the link is saved as a capture of its own.
 */
object CaptureShare {
    private val LINK = Regex("""https?://\S+""")

    /** The first http(s) link in [text], or null. */
    fun link(text: CharSequence?): String? = text?.let { LINK.find(it)?.value }

    /** What a share saved; [attached] is set when it went to the running follow. */
    class Saved(val capture: Capture, val attached: Follow.Attached?)

    /** Null when no link came through. [app] and [label] name the sharing app, when known. */
    fun save(
        context: android.content.Context, text: CharSequence?, subject: String?, app: String, label: String,
        follow: Follow?, now: Long = System.currentTimeMillis(),
    ): Saved? {
        val url = link(text) ?: return null
        follow?.attach(url)?.let { a ->
            val c = follow.snapshot()
            CaptureStore.put(context, c, true)
            return Saved(c, a)
        }
        val title = subject?.trim()?.takeIf { it.isNotEmpty() }?.take(200) ?: url
        val c = Capture(
            id = Uuid7.next(now), app = app, label = label, startedAt = now, endedAt = now,
            source = Follow.SOURCE_SHARE,
            items = listOf(CaptureItem(Uuid7.next(now), CaptureKind.PAGE, title, null, url, null, null, now, now)),
        )
        CaptureStore.put(context, c, true)
        return Saved(c, null)
    }
}
