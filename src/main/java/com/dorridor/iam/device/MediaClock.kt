package com.dorridor.iam.device

/**
 * Extrapolates a playback position from a session's last reported position: while playing, the reported
 * position plus the time since it was stamped, at the reported speed.
 */
object MediaClock {

  /**
   * @param position the reported position.
   * @param updatedAtElapsed when it was stamped, on the same clock as [nowElapsed]; 0 if never, then the
   * position is taken as is.
   * @param speed the reported playback speed.
   * @param durationMs the length of the item; null or 0 means no upper bound.
   */
  fun positionAt(
    position: Long,
    updatedAtElapsed: Long,
    speed: Float,
    playing: Boolean,
    nowElapsed: Long,
    durationMs: Long?,
  ): Long {
    val extrapolated = if (playing && updatedAtElapsed > 0L) {
      // While playing, adds the elapsed time times the speed: 10000 ms stamped 1000 ms ago at
      // speed 1.5 gives 11500. A paused position does not advance.
      position + ((nowElapsed - updatedAtElapsed) * speed).toLong()
    } else {
      position
    }
    // Never past the end, never below zero.
    val bounded = if (durationMs != null && durationMs > 0L) extrapolated.coerceAtMost(durationMs) else extrapolated
    // A negative speed or a stamp later than now can give a negative value.
    return bounded.coerceAtLeast(0L)
  }
}
