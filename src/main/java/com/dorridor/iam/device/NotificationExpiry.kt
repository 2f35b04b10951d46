package com.dorridor.iam.device

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Makes the notification posted with [tag] go away [afterMs] after [expire] is called.
 *
 * The notification is looked up among the active ones; once found, it is re-posted with
 * [Notification.Builder.setTimeoutAfter] set to the time that is left, so the system cancels it.
 *
 * setTimeoutAfter only exists from API 26, so under that the notice is cancelled
 * after the same window on a handler.
 */
object NotificationExpiry {

  private val handler = Handler(Looper.getMainLooper())
  /**
   * One look right away plus up to 12 retries 250 ms apart, about 3 s in all; if the notice never
   * shows up, nothing is expired.
   */
  private const val LOOKS = 12
  private const val LOOK_EVERY_MS = 250L

  fun expire(context: Context, tag: String, afterMs: Long) {
    val app = context.applicationContext
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Taken before the first look, so time spent waiting for the notice counts against the window:
    // afterMs 5000, found after 750 ms, gives a 4250 ms timeout.
    val startedAt = SystemClock.elapsedRealtime()
    handler.post { look(nm, afterMs, startedAt, app, tag, LOOKS) }
  }

  private fun look(
    nm: NotificationManager,
    afterMs: Long,
    startedAt: Long,
    app: Context,
    tag: String,
    looks: Int,
  ) {
    // Matches on tag alone and takes the first hit; the id used below comes from that
    // notification.
    val found = nm.activeNotifications.firstOrNull { it.tag == tag }
    if (found == null) {
      // It may not be up yet when the handler first fires; look again a limited number of times.
      if (looks > 0) handler.postDelayed({
        look(nm, afterMs, startedAt, app, tag, looks - 1)
      }, LOOK_EVERY_MS)
      return
    }

    val already = SystemClock.elapsedRealtime() - startedAt
    val left = afterMs - already
    // The window was used up while looking, so cancel at once.
    if (left <= 0L) {
      nm.cancel(found.tag, found.id)
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Re-post the same notification with a timeout for the time that is left.
      try {
        @Suppress("DEPRECATION")
        val rebuilt = Notification.Builder.recoverBuilder(app, found.notification)
          .setTimeoutAfter(left)
          .setOnlyAlertOnce(true)
          .build()
        nm.notify(found.tag, found.id, rebuilt)
      } catch (_: Exception) {
        // If we can't rebuild it, cancel it ourselves once the time that is left has passed.
        handler.postDelayed({ nm.cancel(found.tag, found.id) }, left)
      }
    } else {
      handler.postDelayed({ nm.cancel(found.tag, found.id) }, left)
    }
  }
}
