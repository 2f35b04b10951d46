package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the app's headless JS tasks, so an action from the notice, a text from outside the app
 * or a voice note is still handled when the app isn't on screen.
 * With no task named, the notice action task runs.
 */
class NowTaskService : HeadlessJsTaskService() {

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Only the listed keys run; any other task name gives null, so no task is started.
    val key = when (intent?.getStringExtra(EXTRA_TASK)) {
      BAND_TASK_KEY -> BAND_TASK_KEY
      CONNECT_TASK_KEY -> CONNECT_TASK_KEY
      OUTSIDE_LOGS_TASK_KEY -> OUTSIDE_LOGS_TASK_KEY
      CAPTURES_TASK_KEY -> CAPTURES_TASK_KEY
      WIDGET_VOICE_TASK_KEY -> WIDGET_VOICE_TASK_KEY
      // No task extra at all means the notice action task.
      null, TASK_KEY -> TASK_KEY
      else -> return null
    }
    return HeadlessJsTaskConfig(
      key,
      Arguments.createMap(),
      TIMEOUT_MS,
      true, // allowed in foreground
    )
  }

  companion object {
    const val EXTRA_TASK = "task"
    const val TASK_KEY = "IamNowAction"
    const val BAND_TASK_KEY = "IamBand"
    const val CONNECT_TASK_KEY = "IamConnectAnswer"
    const val OUTSIDE_LOGS_TASK_KEY = "IamOutsideLogs"
    const val CAPTURES_TASK_KEY = "IamCaptures"
    const val WIDGET_VOICE_TASK_KEY = "IamWidgetVoice"

    // How long a task may run.
    private const val TIMEOUT_MS = 60_000L

    /**
     * Whether the app is on screen, so a live JS listener can take an action directly
     * without a headless task.
     */
    @Volatile
    var onScreen = false

    /**
     * The one way an action that needs the app's data is handed to JS.
     * The listener is told if there is one; if it was told and the app is on screen, that is
     * enough, otherwise the headless task is started.
     */
    fun handOff(context: Context, task: String, tell: (() -> Unit)?): Boolean {
      tell?.invoke()
      // With a listener but the app off screen, JS hears the action both directly and through the
      // task.
      if (tell != null && onScreen) return true
      return run(context, task)
    }

    fun run(context: Context, task: String = TASK_KEY): Boolean = try {
      val i = Intent(context, NowTaskService::class.java).putExtra(EXTRA_TASK, task)
      // startService gives null if the service can't be found, and can throw when started from the
      // background on API 26+; both give false.
      val ok = context.startService(i) != null
      // The wake lock is taken only once the service has started.
      if (ok) HeadlessJsTaskService.acquireWakeLockNow(context)
      ok
    } catch (_: Exception) {
      false
    }
  }
}
