package com.dorridor.iam.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Listens for the wake word with the build's engine. When it hears it, it starts
 * the widget's recording service — the same one the widget button uses.
 *
 * It runs as a foreground service of microphone type, with a notification that
 * can turn it off.
 */
class WakeWordService : Service() {

    private var engine: KeywordEngine? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's "Turn off" action arrives here; setOn(false) clears the setting and
        // stops this service.
        if (intent?.action == ACTION_OFF) {
            WakeWord.setOn(this, false)
            return START_NOT_STICKY
        }
        val chosen = WakeWordEngines.create(this)
        // Checked on every start, so a start arriving after the user turned it off stops instead
        // of listening.
        if (chosen == null || !WakeWord.on(this)) {
            stopSelf() // no engine, or the user turned it off
            return START_NOT_STICKY
        }
        val shown = try {
            // From R the microphone type is passed so the service may use the microphone while in
            // the foreground.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                startForeground(
                    NOTIFICATION_ID, notice(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(NOTIFICATION_ID, notice())
            }
            true
        } catch (_: Exception) {
            // Could not go foreground: do not listen without a visible notification.
            false
        }
        if (!shown) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A repeated start replaces the engine; the old one is stopped first so two never listen
        // at once.
        engine?.stop()
        engine = chosen
        chosen.start(::heard)

        // Not sticky: if the process dies, the system does not restart the listener.
        return START_NOT_STICKY
    }

    /** It heard the wake word: stop the listener, start a recording, then listen
     *  again. */
    private fun heard() {
        // The listener is stopped before the recording starts and started again afterwards, even
        // if the start failed.
        engine?.stop()
        val record = Intent(this, WidgetVoiceService::class.java)
            .setAction("com.dorridor.iam.widget.RECORD")
            .putExtra("source", "speak")
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(record)
            } else {
                startService(record)
            }
        } catch (_: Exception) {
            // A failed start is ignored; listening resumes.
        }
        engine?.start(::heard)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        engine?.stop()
        engine = null
        super.onDestroy()
    }

    private fun notice(): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Hey IAM",
                NotificationManager.IMPORTANCE_LOW,
            )
            channel.setShowBadge(false)
            manager.createNotificationChannel(channel)
        }
        // A fixed request code with UPDATE_CURRENT keeps a single "Turn off" intent; an explicit
        // mutability flag is required from API 31.
        val off = PendingIntent.getService(
            this,
            1,
            Intent(this, WakeWordService::class.java).setAction(ACTION_OFF),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A small icon is required for the notification to show.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(AppResources.notificationIcon(this))
            .setContentTitle("IAM is listening for \u201cHey IAM\u201d")
            .setContentText("Nothing is recorded until you say it.")
            .setOngoing(true)
            .setSilent(true)
            .addAction(0, "Turn off", off)
            .build()
    }

    companion object {
        const val ACTION_OFF = "com.dorridor.iam.wakeword.OFF"
        private const val CHANNEL_ID = "iam_wake_word"
        private const val NOTIFICATION_ID = 4120
    }
}
