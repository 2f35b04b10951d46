package com.dorridor.iam.device

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs the widget voice headless JS task while sends are pending, and
 * retries up to [WidgetSend.MAX_TRIES] attempts while they remain.
 */
class WidgetSendWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val context = applicationContext
        // With nothing owed, the worker finishes without starting the JS task.
        if (!WidgetSend.pending(context)) return Result.success()
        // While this is set, WidgetSend.later does not enqueue a replacement that would cancel
        // this run.
        running = true
        try {
            WidgetSend.runJsTask(context, "IamWidgetVoice", WidgetSend.TASK_TIMEOUT_MS)
        } finally {
            running = false
        }
        // Checked again after the task, since the task may have delivered everything.
        if (!WidgetSend.pending(context)) return Result.success()
        // Give up after the last attempt instead of retrying forever.
        return if (runAttemptCount + 1 >= WidgetSend.MAX_TRIES) Result.success() else Result.retry()
    }

    /**
     * Used when the work has to run in the foreground, for example an expedited run on older
     * Android versions.
     */
    override fun getForegroundInfo(): ForegroundInfo {
        // The "tracking" channel must exist before a notification is posted on it.
        RunningNotice.ensureChannel(applicationContext)
        val notification =
            NotificationCompat
                .Builder(applicationContext, "tracking")
                .setSmallIcon(AppResources.notificationIcon(applicationContext))
                .setContentTitle(applicationContext.getString(R.string.iam_widget_brand))
                .setContentText(applicationContext.getString(R.string.iam_send_waiting))
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val NOTIFICATION_ID = 4104

        /** True while [doWork] is running the JS task. */
        @Volatile
        var running = false
            private set
    }
}
