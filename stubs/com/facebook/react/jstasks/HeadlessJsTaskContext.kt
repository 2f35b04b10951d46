// Stand-in for React Native's HeadlessJsTaskContext (React Native cannot run on a JVM), written
// from this project's call sites.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.HostReport
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts headless JS tasks for one React context. There is no JS to run them, so a task is
 * recorded in the host's report and finishes on the next turn of the main looper.
 */
class HeadlessJsTaskContext private constructor() {
  private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
  private val active = LinkedHashMap<Int, HeadlessJsTaskConfig>()
  private val main = Handler(Looper.getMainLooper())

  fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners += listener
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskEventListener) {
    listeners -= listener
  }

  /** Returns the new task's id; start is told now, finish once the id has been returned. */
  fun startTask(config: HeadlessJsTaskConfig): Int {
    val id = nextId.getAndIncrement()
    synchronized(this) { active[id] = config }
    HostReport.add("task", config.taskKey, config.data)
    listeners.forEach { it.onHeadlessJsTaskStart(id) }
    main.post { finishTask(id) }
    return id
  }

  private fun finishTask(id: Int) {
    if (synchronized(this) { active.remove(id) } == null) return
    listeners.forEach { it.onHeadlessJsTaskFinish(id) }
  }

  companion object {
    private val nextId = AtomicInteger(1)
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
        synchronized(instances) { instances.getOrPut(context) { HeadlessJsTaskContext() } }
  }
}
