package com.dorridor.iam.device

// Passes the mode to the shown quick-log screen; true only if one was shown.
public class QuickLogNoteFunction : (Array<Any?>) -> Any? {
  override operator fun invoke(os: Array<Any?>): Any? {
    // os[0] must be a Number; Int or Long widen to Double, others fail the cast.
    val mode = (os[0] as Number).toDouble()
    // Stays false when no quick-log screen is shown; the mode is dropped.
    return QuickLogActivity.shown()?.noteMode(mode) != null
  }
}
