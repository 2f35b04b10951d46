/*
 * Builds and posts the ongoing "what's running" notification from a NowModel. build makes the
 * notification, whose pause and stop buttons send broadcasts carrying the block id to
 * NowActionReceiver. showPlain posts it under its own id after making sure the channel exists, and
 * cancelPlain removes it. keepPending and takePending hold at most one pressed action in shared
 * preferences, where it can be read once.
 */
package com.dorridor.iam.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * The persistent "what's running" readout: an ongoing, silent notification
 * with a chronometer, requested as a promoted ongoing notification, with
 * pause and stop actions.
 */
object RunningNotice {
    const val CHANNEL_ID = "tracking"
    /**
     * showPlain and cancelPlain use only PLAIN_NOTIFICATION_ID, so they never replace or cancel a
     * notification posted under the service id.
     */
    const val SERVICE_NOTIFICATION_ID = 4101
    const val PLAIN_NOTIFICATION_ID = 4102

    const val ACTION_PAUSE = "com.dorridor.iam.now.PAUSE"
    const val ACTION_STOP = "com.dorridor.iam.now.STOP"
    const val ACTION_RESUME = "com.dorridor.iam.now.RESUME"
    const val EXTRA_BLOCK = "blockId"

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26, so below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel =
            NotificationChannel(CHANNEL_ID, "What's running", NotificationManager.IMPORTANCE_LOW).apply {
                description = "What runs now and its time, on the lock screen. Silent."
                setShowBadge(false)
            }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this id is harmless, which lets showPlain
        // call this before every post.
        manager.createNotificationChannel(channel)
    }

    private fun actionIntent(
        context: Context,
        action: String,
        blockId: String,
        requestCode: Int,
    ): PendingIntent {
        val intent =
            Intent(context, NowActionReceiver::class.java)
                .setAction(action)
                .putExtra(EXTRA_BLOCK, blockId)
        // FLAG_UPDATE_CURRENT rewrites the extras of a matching existing pending intent, so the
        // buttons carry the current block id. Because pause and stop differ in both action and
        // request code, they never share one pending intent.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun build(context: Context, model: NowModel): Notification {
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(AppResources.notificationIcon(context))
                .setContentTitle(model.name)
                .setContentText(model.line)
                // The started-at wall clock anchors the chronometer.
                .setWhen(model.startedAt)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setRequestPromotedOngoing(true)
                .addAction(
                    0,
                    "Pause tracking",
                    actionIntent(context, ACTION_PAUSE, model.blockId, 2),
                )
                .addAction(
                    0,
                    "Stop",
                    actionIntent(context, ACTION_STOP, model.blockId, 1),
                )
        AppResources.notificationColor(context)?.let { builder.setColor(it) }
        // A tap on the notification opens the app's launch activity. If the package has none, the
        // notification gets no content intent.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        return builder.build()
    }

    /** Shows the readout as a plain notification under its own id. */
    fun showPlain(context: Context, model: NowModel): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // When notifications are turned off for the app, nothing is posted and the result is
        // false.
        if (!manager.areNotificationsEnabled()) return false
        ensureChannel(context)
        return try {
            manager.notify(PLAIN_NOTIFICATION_ID, build(context, model))
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun cancelPlain(context: Context) {
        NotificationManagerCompat.from(context).cancel(PLAIN_NOTIFICATION_ID)
    }

    // One pending press at a time: a newer press replaces the older.
    private const val PREFS = "iam_now"
    private const val KEY_PENDING = "pending_action"

    /**
     * Both this method and takePending lock the object, so a write and a take cannot interleave.
     * apply() writes to disk later, but the in-memory preferences already hold the new value.
     */
    @Synchronized
    fun keepPending(context: Context, action: String, blockId: String?, at: Long) {
        // A null block id is stored as an empty string, so the stored note always has all three
        // keys.
        val note = JSONObject().put("action", action).put("blockId", blockId ?: "").put("at", at)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PENDING, note.toString()).apply()
    }

    /** The pending press as `{action, blockId, at}` JSON, consumed once read. */
    @Synchronized
    fun takePending(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val note = prefs.getString(KEY_PENDING, null) ?: return null
        // Removing the note after reading it means each press is returned once. A second call
        // before the next keepPending returns null.
        prefs.edit().remove(KEY_PENDING).apply()
        return note
    }
}
