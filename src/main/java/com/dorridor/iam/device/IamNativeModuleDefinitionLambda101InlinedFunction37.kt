package com.dorridor.iam.device

// Passes the mode to the shown quick-log screen; true only if one was shown.
public class IamNativeModuleDefinitionLambda101InlinedFunction37 : (Array<Any?>) -> Any? {
  override operator fun invoke(os: Array<Any?>): Any? {
    var res = false
    // os[0] must be a Number; Int or Long widen to Double, others fail the cast.
    val mode = (os[0] as Number).toDouble()
    val activity = QuickLogActivity.shown()
    var unit: Unit? = null
    unit = if (activity != null) {
      activity.noteMode(mode)
      Unit
    } else {
      null
    }
    // Stays false when no quick-log screen is shown; the mode is dropped.
    res = if (unit != null) {
      true
    } else res
    return res
  }
}
