package com.dorridor.iam.device

import kotlin.math.hypot

/**
 * Sorts a press into a tap, a hold, or the start and end of a drag, from where it went down,
 * how far it moved, and how long it lasted. It holds no platform code; touch callbacks feed it.
 */
class PressTracker(
  private val slopPx: Float,
  private val holdMs: Long = 500L,
) {

  enum class Event { NONE, TAP, HOLD, DRAG_START, DROP }

  private var state = State.IDLE
  private var t0 = 0L
  private var x0 = 0f
  private var y0 = 0f

  val dragging get() = state == State.DRAGGING

  /**
   * Starts a new press and drops any press still in progress without reporting it.
   */
  fun down(t: Long, x: Float, y: Float) {
    state = State.DOWN
    t0 = t
    x0 = x
    y0 = y
  }

  /** The pointer moved: a hold if it has been down long enough, a drag once it leaves the slop. */
  fun move(t: Long, x: Float, y: Float): Event = when (state) {
    // Only a press that is still down changes here; once dragging or held, moves give NONE, and
    // only up gives DROP.
    State.DOWN -> when {
      // Time is checked before distance, so a move after holdMs is a hold even if it has left the
      // slop.
      t - t0 >= holdMs -> {
        state = State.HELD
        Event.HOLD
      }
      // Straight-line distance from the down point: a move of (3, 4) is 5 px.
      hypot(x - x0, y - y0) > slopPx -> {
        state = State.DRAGGING
        Event.DRAG_START
      }
      else -> Event.NONE
    }
    else -> Event.NONE
  }

  /**
   * For a timer: true once, when a press that is still down has been held long enough.
   */
  fun holdDue(t: Long): Boolean {
    // Fires once, since the state becomes HELD; later moves and up then give NONE.
    if (state == State.DOWN && t - t0 >= holdMs) {
      state = State.HELD
      return true
    }
    return false
  }

  fun up(t: Long): Event {
    val e = when (state) {
      // A press released after holdMs is still a hold even if no timer or move reported it.
      State.DOWN -> if (t - t0 >= holdMs) Event.HOLD else Event.TAP
      State.DRAGGING -> Event.DROP
      // Already reported as a hold, or there was no press.
      State.HELD, State.IDLE -> Event.NONE
    }
    state = State.IDLE
    return e
  }

  /** The press was taken away mid-way; forget it. */
  fun cancel() {
    state = State.IDLE
  }

  private enum class State { IDLE, DOWN, DRAGGING, HELD }
}
