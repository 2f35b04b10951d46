package com.dorridor.iam.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The buttons on the tracking notice.  It runs with the app out of sight, and writes the
 * action down before waking anything, so a wake that finds the app unreachable still isn't lost.
 */
class NowActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    // Unknown actions are ignored.
    val kind: String = when (action) {
      "com.dorridor.iam.now.STOP" -> "stop"
      "com.dorridor.iam.now.PAUSE" -> "pause"
      "com.dorridor.iam.now.RESUME" -> "resume"
      else -> return
    }
    // May be null; the pending record and the listener both get it as an empty string then.
    val blockId = intent.getStringExtra("blockId")
    // One timestamp shared by the pending record and the listener, so both report the same moment.
    val nowMillis = System.currentTimeMillis()

    // Stop and Pause take the tracking off.
    if (kind != "resume") {
      BlockTrackingService.stop(context)
      RunningNotice.cancelPlain(context)
    }

    // Write it down first, so it survives if the JS side can't be reached.
    RunningNotice.keepPending(
      context,
      action = kind,
      blockId = if (kind == "resume") null else blockId,
      at = nowMillis,
    )

    // A live listener is told directly; handOff decides whether the headless task is needed too.
    val tell = BlockTrackingService.listener?.let {
      { when (kind) {
        "stop" -> it.onStopRequested(blockId ?: "", nowMillis)
        "pause" -> it.onPauseRequested(blockId ?: "", nowMillis)
        else -> it.onResumeRequested(nowMillis)
      } }
    }
    // tell is null when no listener is set, so handOff then always starts the headless task.
    NowTaskService.handOff(context, NowTaskService.TASK_KEY, tell)
  }
}
