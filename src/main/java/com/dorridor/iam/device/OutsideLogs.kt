package com.dorridor.iam.device

import android.content.Context
import org.json.JSONObject

/**
 * Where texts typed outside the app, and undos of them, are kept until the JS side takes them.
 * Both kinds are handed to the JS side through one headless task.
 */
object OutsideLogs {

  /**
   * Both lists are kept in one preferences file under different keys.
   */
  private const val PREFS = "iam_outside_logs"

  // Texts waiting for the JS side — {id,text,at}.
  val TEXTS = KeptList(PREFS, "texts")

  // Undos for texts no longer held here — {ref,at}.
  val UNDOS = KeptList(PREFS, "undos")

  // Called when something new is kept, if the JS side is listening.
  @Volatile
  var listener: (() -> Unit)? = null

  /** Keeps a text typed outside the app and tells the JS side. */
  fun keepText(context: Context, id: String, text: String, at: Long) {
    TEXTS.add(context, JSONObject().put("id", id).put("text", text).put("at", at))
    tellJs(context)
  }

  /**
   * Takes back a text or voice note by its id. Returns true if it was still held here and is now
   * gone; otherwise keeps an undo for the JS side, tells it, and returns false.
   */
  fun undo(context: Context, ref: String): Boolean {
    // Ids are compared ignoring case, here and for voice notes.
    if (TEXTS.remove(context) { it.optString("id").equals(ref, ignoreCase = true) }) return true
    if (WidgetVoiceService.kept(context).any { it.id.equals(ref, ignoreCase = true) }) {
      // Drops the held voice note but leaves its file in place.
      WidgetVoiceService.discard(context, ref, deleteFile = false)
      return true
    }
    // Kept only when the ref was found in neither place.
    UNDOS.add(context, JSONObject().put("ref", ref).put("at", System.currentTimeMillis()))
    tellJs(context)
    return false
  }

  /** Pokes the listener and starts the headless task for outside logs. */
  fun tellJs(context: Context): Boolean {
    // The listener is poked and the task started every time; the result says only whether the task
    // started.
    listener?.invoke()
    return NowTaskService.run(context, NowTaskService.OUTSIDE_LOGS_TASK_KEY)
  }
}
