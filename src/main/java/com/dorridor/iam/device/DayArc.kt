package com.dorridor.iam.device

/**
 * Position on the drawn day arc for a minute of the day: the minutes from FROM
 * to TO run along a quadratic Bézier curve.
 */
internal object DayArc {
    const val FROM = 6 * 60
    const val TO = 24 * 60

    // Size and control points of the drawn arc: M12 86 Q184 -6 356 86.
    const val W = 368f
    const val H = 112f
    private val P0 = floatArrayOf(12f, 86f)
    private val P1 = floatArrayOf(184f, -6f)
    private val P2 = floatArrayOf(356f, 86f)

    /**
     * Minutes before FROM clamp to 0. Noon gives (720 - 360) / 1080 ≈ 0.33, and midnight (1440)
     * gives 1.
     */
    fun t(minute: Int): Float = ((minute - FROM).toFloat() / (TO - FROM)).coerceIn(0f, 1f)

    fun point(t: Float): FloatArray {
        val u = 1 - t
        // At t = 0.5 this gives (184, 40), the top of the curve, because P1 only pulls the curve
        // toward it.
        val x = u * u * P0[0] + 2 * u * t * P1[0] + t * t * P2[0]
        val y = u * u * P0[1] + 2 * u * t * P1[1] + t * t * P2[1]
        return floatArrayOf(x, y)
    }
}
