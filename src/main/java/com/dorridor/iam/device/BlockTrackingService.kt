package com.dorridor.iam.device

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Keeps the tracked block's readout up as a foreground notice with a chronometer, and ticks the
 * listener once a minute while it runs. Stop and pause presses reach the listener through
 * [NowActionReceiver], not from here.
 */
class BlockTrackingService : Service() {

  interface Listener {
    fun onTick()
    fun onStopRequested(blockId: String, at: Long)
    fun onPauseRequested(blockId: String, at: Long)
    fun onResumeRequested(at: Long)
  }

  private val main = Handler(Looper.getMainLooper())

  private val tick = object : Runnable {
    override fun run() {
      listener?.onTick()
      main.postDelayed(this, TICK_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val model = NowModel.parse(intent?.getStringExtra(EXTRA_JSON))
    if (model == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    RunningNotice.ensureChannel(this)
    val notice = RunningNotice.build(this, model)
    // A repeated start with a new block re-posts the notice under the same id.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(RunningNotice.SERVICE_NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
      } else {
        startForeground(RunningNotice.SERVICE_NOTIFICATION_ID, notice)
      }
    } catch (_: Exception) {
      stopSelf()
      return START_NOT_STICKY
    }
    isRunning = true
    main.removeCallbacks(tick)
    main.postDelayed(tick, TICK_MS)
    // A restart after a kill gets the same block back.
    return START_REDELIVER_INTENT
  }

  override fun onDestroy() {
    main.removeCallbacks(tick)
    isRunning = false
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val EXTRA_JSON = "json"
    private const val TICK_MS = 60_000L

    @Volatile
    var listener: Listener? = null

    @Volatile
    var isRunning = false
      private set

    /** False for JSON that gives no block, or when the system refuses the start. */
    fun start(context: Context, json: String): Boolean {
      if (NowModel.parse(json) == null) return false
      return try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, BlockTrackingService::class.java).putExtra(EXTRA_JSON, json),
        )
        true
      } catch (_: Exception) {
        false
      }
    }

    /** Safe when nothing runs. */
    fun stop(context: Context) {
      context.stopService(Intent(context, BlockTrackingService::class.java))
    }
  }
}
