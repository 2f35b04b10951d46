package com.dorridor.iam.device

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks whether widget sends are still owed and schedules the
 * [WidgetSendWorker] that runs the headless JS task to deliver them.
 */
object WidgetSend {
    private const val PREFS = "iam_widget_send"

    private const val KEY_WAITING = "waiting"

    /** Delay before the non-expedited backstop run. */
    const val BACKSTOP_DELAY_MS = 90_000L

    /** Time budget for the headless JS task run by the worker. */
    const val TASK_TIMEOUT_MS = 90_000L

    /**
     * Headroom added to the task timeout when waiting for the task, so the wait is 90000 + 30000 =
     * 120000 ms.
     */
    private const val START_MS = 30_000L
    const val BACKOFF_MS = 30_000L
    /**
     * Counts attempts, including the first run.
     */
    const val MAX_TRIES = 10

    const val WORK_NAME = "iam-widget-send"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * True while kept items or undos remain, or a send has been marked
     * as waiting.
     */
    fun pending(context: Context): Boolean =
        WidgetVoiceService.kept(context).isNotEmpty() ||
            WidgetVoiceService.undos(context).isNotEmpty() ||
            (prefs(context).getBoolean(KEY_WAITING, false))

    /**
     * Records whether a send is waiting and, if so and no worker is
     * running, schedules an expedited run.
     */
    fun later(
        context: Context,
        waiting: Boolean,
    ) {
        // commit() writes to disk before returning, so the flag survives if the process dies right
        // after.
        prefs(context).edit().putBoolean(KEY_WAITING, waiting).commit()
        // No enqueue while a worker runs, because the REPLACE policy would cancel it mid-task.
        if (waiting && !WidgetSendWorker.running) enqueue(context, expedited = true)
    }

    /**
     * Schedules a delayed run after [BACKSTOP_DELAY_MS]; an already
     * queued run is kept.
     */
    fun backstop(context: Context) = enqueue(context, expedited = false)

    fun enqueue(
        context: Context,
        expedited: Boolean,
    ) {
        try {
            val request =
                OneTimeWorkRequest.Builder(WidgetSendWorker::class.java)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                    ).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_MS, TimeUnit.MILLISECONDS)
                    .apply {
                        if (expedited) {
                            // If the expedited quota is used up, the work runs as ordinary work
                            // instead of being rejected.
                            setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        } else {
                            // Only the backstop is delayed. The expedited path has no initial
                            // delay.
                            setInitialDelay(BACKSTOP_DELAY_MS, TimeUnit.MILLISECONDS)
                        }
                    }.build()
            // An expedited run replaces a queued backstop so it starts now. A backstop uses KEEP,
            // so it never cancels or postpones a queued run.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME,
                if (expedited) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request,
            )
        } catch (_: Exception) {
            // Scheduling failures are ignored.
        }
    }

    /**
     * Runs a headless JS task and blocks until it finishes or the wait
     * runs out. Must be called off the main thread. Starts the React
     * host if it has no context yet. Returns true iff the task was
     * started.
     */
    fun runJsTask(
        context: Context,
        key: String,
        timeoutMs: Long,
    ): Boolean {
        // Without a React application or host nothing can run, so this reports not started.
        val app = context.applicationContext as? ReactApplication ?: return false
        val host = app.reactHost ?: return false
        val latch = CountDownLatch(1)
        val started = AtomicBoolean(false)
        // The React host is used on the main thread while this thread blocks on the latch.
        Handler(Looper.getMainLooper()).post {
            val ctx = host.currentReactContext
            if (ctx != null) {
                startJsTask(key, timeoutMs, started, latch, ctx)
            } else {
                host.addReactInstanceEventListener(
                    object : ReactInstanceEventListener {
                        override fun onReactContextInitialized(hostContext: ReactContext) {
                            // Removed on first use so a later context initialisation does not
                            // start the task again. Once the worker stopped waiting, nothing starts.
                            host.removeReactInstanceEventListener(this)
                            if (latch.count > 0) startJsTask(key, timeoutMs, started, latch, hostContext)
                        }
                    },
                )
                // The host is only started when it has no context yet.
                host.start()
            }
        }
        // A ceiling with headroom over the task's own timeout, so a
        // host that never initialises cannot hang the worker thread.
        latch.await(timeoutMs + START_MS, TimeUnit.MILLISECONDS)
        // Opens the latch for good, so a host that initialises later starts no task.
        latch.countDown()
        // False if the wait ran out before the task started. True even if the task was still
        // running when the wait ended.
        return started.get()
    }

    private fun startJsTask(
        key: String,
        timeoutMs: Long,
        started: AtomicBoolean,
        done: CountDownLatch,
        context: ReactContext,
    ) {
        try {
            val headless = HeadlessJsTaskContext.getInstance(context)
            // Stays -1 until startTask returns. Finish events for other tasks are ignored.
            var taskId = -1
            headless.addTaskEventListener(
                object : HeadlessJsTaskEventListener {
                    override fun onHeadlessJsTaskStart(id: Int) {}

                    override fun onHeadlessJsTaskFinish(id: Int) {
                        if (id != taskId) return
                        headless.removeTaskEventListener(this)
                        done.countDown()
                    }
                },
            )
            // Empty arguments, and the task is allowed to run while the app is in the foreground.
            taskId = headless.startTask(HeadlessJsTaskConfig(key, Arguments.createMap(), timeoutMs, true))
            started.set(true)
        } catch (_: Exception) {
            // The task could not be started; release the waiting caller.
            done.countDown()
        }
    }
}
