package com.dorridor.iam.device

/**
 * How the pill rides the screen edge: it settles to whichever edge it is nearer and keeps
 * [fraction], the top's place on its vertical travel run, so it can be restored the same way.
 */
object EdgeSnap {
    /** The nearer edge a center x resolves to: left below the midpoint, else right. */
    fun side(centerX: Float, width: Float): String =
        if (centerX < width / 2f) "left" else "right"

    /** The top's place on the vertical travel run, 0..1; 0 on a degenerate run. */
    fun fraction(top: Float, minY: Float, maxY: Float): Float =
        if (maxY <= minY) 0f else ((top - minY) / (maxY - minY)).coerceIn(0f, 1f)

    /** The top for a remembered fraction, clamped so the pill never leaves the run. */
    fun top(fraction: Float, minY: Float, maxY: Float): Float =
        minY + (maxY - minY) * fraction.coerceIn(0f, 1f)
}
