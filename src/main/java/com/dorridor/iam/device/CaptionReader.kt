package com.dorridor.iam.device

/**
 * Reads captions by what is on the screen: a caption-region container
 * (resource id containing "caption"/"subtitle"/"transcri") or a caption
 * accessibility label. Pure functions over read snapshots.
 */
object CaptionReader {

    private val REGION_ID = Regex("(?i)(caption|subtitle|transcri)")
    private val CONTROL_ID = Regex("(?i)(button|toggle|switch|menu|icon|setting|btn|chip)")
    private val REGION_LABELS = setOf(
        "captions", "live captions", "closed captions", "subtitles",
        "live transcript", "transcript",
    )
    /**
     * Allows up to 24 characters between the verb and the caption word, as in "Turn on live
     * captions".
     */
    private val TURN_ON = Regex("(?i)^\\s*(turn on|show|enable|start)\\b.{0,24}(caption|subtitle)")
    /**
     * "cc" counts only as the whole trimmed label, so words merely containing "cc" do not match.
     */
    private val CONTROL = Regex("(?i)(caption|subtitle|^\\s*cc\\s*$)")

    /** Resource id without the package: "foo:id/captions_list" -> "captions_list". */
    fun idName(id: String?): String? {
        if (id == null) return null
        val i = id.indexOf(":id/")
        return if (i >= 0) id.substring(i + 4) else id
    }

    /** Is this resource id a caption REGION (not a button WITHIN captions)? */
    fun isRegionId(id: String?): Boolean {
        val name = idName(id) ?: return false
        // A region needs a caption word and no control word, so "captions_list" is a region and
        // "caption_toggle" is not.
        return REGION_ID.containsMatchIn(name) && !CONTROL_ID.containsMatchIn(name)
    }

    fun isRegionLabel(label: String?): Boolean =
        label != null && label.trim().lowercase() in REGION_LABELS

    /** A label offering to turn captions on, e.g. "Turn on live captions". */
    fun isTurnOnLabel(label: String?): Boolean =
        label != null && label.length <= 60 && TURN_ON.containsMatchIn(label)

    /** A short label about captions/subtitles, or a bare "CC". */
    fun isCaptionsControl(label: String?): Boolean =
        label != null && label.length <= 60 && CONTROL.containsMatchIn(label)

    /**
     * A comma or colon at the end also counts, so "Alex:" is treated as speech, not a name.
     */
    private val SENTENCE_END = Regex("[.!?,;:…]\\s*$")

    /** Could this be a speaker's NAME? Short, no sentence punctuation, ≤4 words. */
    fun nameLike(s: String): Boolean {
        val t = s.trim()
        return t.isNotEmpty() && t.length <= 40 &&
            !SENTENCE_END.containsMatchIn(t) && t.split(Regex("\\s+")).size <= 4
    }

    /** The last (at most 12) caption entries read off a region. */
    fun entries(region: A11yLite): List<CaptionEntryRead> {
        // Descend through single-child wrappers without text (at most 6 levels) to reach the entry rows.
        var node = region
        var guard = 0
        // Post-increment stops after six descents; a wrapper that has text is a row container
        // itself.
        while (node.children.size == 1 && node.text.isNullOrBlank() && guard++ < 6) {
            node = node.children[0]
        }
        // A leaf region is read as one row.
        val rows = if (node.children.isEmpty()) listOf(node) else node.children
        val out = rows.mapNotNull { row ->
            val texts = mutableListOf<String>()
            collect(row, texts, 0)
            if (texts.isEmpty()) return@mapNotNull null
            // The first text is a name only when more text follows, so a lone short line stays as
            // words.
            val nameGuess = if (texts.size >= 2 && nameLike(texts[0])) texts[0].trim() else null
            val words = (if (nameGuess != null) texts.drop(1) else texts)
                .joinToString(" ").trim()
            if (words.isEmpty()) null
            else CaptionEntryRead(nameGuess, words, row.key)
        }
        // With 15 rows this keeps rows 3 to 14; toList copies rather than viewing the larger list.
        return if (out.size > MeetingRules.MAX_ENTRIES) out.subList(out.size - MeetingRules.MAX_ENTRIES, out.size).toList() else out
    }

    private fun collect(n: A11yLite, into: MutableList<String>, depth: Int) {
        // Clickable nodes are skipped with their subtrees, so button labels inside a row are not
        // read as words.
        if (depth > 40 || n.clickable) return
        n.text?.trim()?.takeIf { it.isNotEmpty() }?.let { into.add(it) }
        n.children.forEach { collect(it, into, depth + 1) }
    }
}
