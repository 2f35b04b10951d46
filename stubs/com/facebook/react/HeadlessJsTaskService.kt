// Stand-in for React Native's HeadlessJsTaskService (React Native cannot run on a JVM), written
// from this project's call sites.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import expo.modules.HostReport

/**
 * A service that runs the task [getTaskConfig] gives for each start, through the app's ReactHost
 * (starting the host first if it has no context), and stops once its tasks have finished.
 */
abstract class HeadlessJsTaskService : Service(), HeadlessJsTaskEventListener {
  private val running = mutableSetOf<Int>()
  private var tasks: HeadlessJsTaskContext? = null

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent) ?: return START_NOT_STICKY
    val host = (application as? ReactApplication)?.reactHost
    if (host == null) {
      HostReport.note("no ReactHost: task ${config.taskKey} not started")
      return START_NOT_STICKY
    }
    val context = host.currentReactContext
    if (context != null) {
      run(context, config)
    } else {
      host.addReactInstanceEventListener(
          object : ReactInstanceEventListener {
            override fun onReactContextInitialized(context: ReactContext) {
              host.removeReactInstanceEventListener(this)
              run(context, config)
            }
          })
      host.start()
    }
    return START_REDELIVER_INTENT
  }

  private fun run(context: ReactContext, config: HeadlessJsTaskConfig) {
    val tasks = HeadlessJsTaskContext.getInstance(context).also { this.tasks = it }
    tasks.addTaskEventListener(this)
    running += tasks.startTask(config)
  }

  override fun onDestroy() {
    tasks?.removeTaskEventListener(this)
    super.onDestroy()
  }

  override fun onHeadlessJsTaskStart(taskId: Int) {}

  override fun onHeadlessJsTaskFinish(taskId: Int) {
    if (running.remove(taskId) && running.isEmpty()) stopSelf()
  }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    /** Holds a partial wake lock (not reference counted) so the task can start with the screen off. */
    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      synchronized(this) {
        if (wakeLock?.isHeld == true) return
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock =
            power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeadlessJsTaskService").apply {
              setReferenceCounted(false)
              acquire()
            }
      }
    }
  }
}
