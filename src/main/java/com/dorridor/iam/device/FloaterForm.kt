package com.dorridor.iam.device

/**
 * The floater's wash: which light the bubble renders in for a theme, the minute and the
 * device's sun times, and when that light next turns.
 */
object FloaterForm {
    /** The accepted theme names. */
    val THEMES = setOf("system", "sky", "light", "dark", "morning", "afternoon", "evening", "night")
    private val CLASSIC = setOf("system", "sky", "light", "dark")
    /**
     * "sky" is in both sets, so it survives a switch between modes unchanged.
     */
    private val AURA = setOf("sky", "morning", "afternoon", "evening", "night")
    /** The four fixed phase washes as minutes of the day: 10:12, 13:05, 19:25, 22:40. */
    val FIXED = mapOf("morning" to 612, "afternoon" to 785, "evening" to 1165, "night" to 1360)
    const val DAY_START = 300
    const val DAY_END = 1740  // 29:00, past midnight
    const val SAMPLE_SUNRISE = 372 // 06:12
    const val SAMPLE_SUNSET = 1072 // 17:52

    /** [raw] if it is a known theme, else "system". */
    fun parseTheme(raw: String?): String = if (raw != null && raw in THEMES) raw else "system"

    /** The theme actually rendered for the given [aura] mode; themes outside the mode collapse. */
    fun shown(aura: Boolean, theme: String): String = parseTheme(theme).let {
        if (aura) { if (it in AURA) it else when (it) { "light" -> "afternoon"; "dark" -> "night"; else -> "sky" } }
        else if (it in CLASSIC) it else "system"
    }

    /**
     * Maps a clock minute onto the sample day by a piecewise-linear ladder: 05:00 → 05:00,
     * the device's sunrise → 06:12, its sunset → 17:52, 29:00 → 29:00. Minutes before 05:00
     * count as 24:00..28:59 so the night is one unbroken run. Sunrise is clamped to
     * 05:40..11:00 and sunset to at least 4 hours after it (and 15:00), at most 24:00.
     */
    fun warp(clockMinute: Int, sunrise: Int, sunset: Int): Int {
        // Early minutes join the previous night: 02:00 (120) becomes 1560, so 05:00..29:00 is one
        // increasing run.
        val m = (if (clockMinute < DAY_START) clockMinute + 1440 else clockMinute)
            .toDouble().coerceIn(DAY_START.toDouble(), DAY_END.toDouble())
        val sr = sunrise.coerceIn(340, 660).toDouble()
        // Sunset is kept at least 4 hours after sunrise and never before 15:00 (900); e.g. sunrise
        // 600 and sunset 700 give 900.
        val ss = sunset.toDouble().coerceIn(maxOf(sr + 240, 900.0), 1440.0)
        val xs = doubleArrayOf(DAY_START.toDouble(), sr, ss, DAY_END.toDouble())
        val ys = doubleArrayOf(DAY_START.toDouble(), SAMPLE_SUNRISE.toDouble(), SAMPLE_SUNSET.toDouble(), DAY_END.toDouble())
        var out = DAY_END.toDouble()
        for (i in 1..3) if (m <= xs[i]) {
            // With sunrise 420 and sunset 1200, 810 maps to 372 + 390 × 700 / 780 = 722 (12:02).
            out = if (xs[i] == xs[i - 1]) ys[i] else ys[i - 1] + (m - xs[i - 1]) * (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1])
            break
        }
        // Floors, then folds sample minutes past midnight back onto the clock: 1600 becomes 160.
        return Math.floor(out).toInt() % 1440
    }

    /**
     * The light the bubble renders in aura mode: a fixed phase theme uses its fixed minute,
     * otherwise the current minute, warped by the sun times when they are known.
     */
    fun auraLight(theme: String, minuteNow: Int, sun: Pair<Int, Int>?): String {
        // A fixed phase theme ignores the clock and sun times, so its light never changes.
        val fixed = FIXED[shown(aura = true, theme = theme)]
        return Sky.lightAt(
            when {
                fixed != null -> fixed
                sun == null -> minuteNow
                else -> warp(minuteNow, sun.first, sun.second)
            },
        )
    }

    /** Whether the bubble is dark in classic mode at [minuteNow]: light/dark are pinned,
     *  sky follows the sun times (or the sky light without them), system follows [systemNight]. */
    fun classicDark(theme: String, systemNight: Boolean, minuteNow: Int, sun: Pair<Int, Int>?): Boolean =
        when (shown(aura = false, theme = theme)) {
            "light" -> false
            "dark" -> true
            "sky" -> if (sun == null) Sky.isDark(Sky.lightAt(minuteNow)) else (minuteNow < sun.first || minuteNow >= sun.second)
            else -> systemNight
        }

    /** The form in effect at [minute]: the aura light, else "dark" or "light". */
    fun formAt(aura: Boolean, theme: String, minute: Int, sun: Pair<Int, Int>?, systemNight: Boolean): String =
        if (aura) auraLight(theme, minute, sun)
        else if (classicDark(theme, systemNight, minute, sun)) "dark" else "light"

    /**
     * The minutes until the form next changes, or null for every theme but `sky`, or when
     * it does not change within a day.
     */
    fun minutesToTurn(aura: Boolean, theme: String, minute: Int, sun: Pair<Int, Int>?, systemNight: Boolean): Int? {
        // Only sky changes with the minute; other themes are pinned or follow systemNight, so they
        // have no turn to count.
        if (shown(aura, theme) != "sky") return null
        val form = formAt(aura, theme, minute, sun, systemNight)
        // Probes each minute ahead, wrapping past midnight, for at most a full day (1440 calls to
        // formAt).
        for (ahead in 1..1440) if (formAt(aura, theme, (minute + ahead) % 1440, sun, systemNight) != form) return ahead
        return null
    }
}
