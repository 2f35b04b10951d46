package com.dorridor.iam.device

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Top-level and private, so visible only within this file.
 */
private const val WAIT_MS = 30_000L

private const val SAMPLE_RATE = 16000

private const val BIT_RATE = 24000

/**
 * Records one voice note from a widget button, the lock-screen card or the Speak notice, keeps it
 * for the JS side, and reports how it ended. RECORD starts a take (or finishes the running one, for
 * Done); FINISH finishes it; [VoiceGate] ends it on silence.
 */
class WidgetVoiceService : Service() {

  /** Told when a recording is kept or an undo is asked for. */
  interface Listener {
    fun onRecordingKept()
  }

  private val handler = Handler(Looper.getMainLooper())
  private var recorder: MediaRecorder? = null
  private var gate = VoiceGate()
  private var file: File? = null
  private var id = ""
  private var source = SOURCE_WIDGET
  private var startedAt = 0L
  private var startedElapsed = 0L

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      // RECORD while a take runs is the Done button.
      ACTION_RECORD -> if (recorder != null) finish() else begin(intent.getStringExtra(EXTRA_SOURCE) ?: SOURCE_WIDGET)
      ACTION_FINISH -> finish()
      ACTION_UNDO -> undo(this, intent.getStringExtra(EXTRA_REF).orEmpty())
    }
    if (recorder == null) stopSelf()
    return START_NOT_STICKY
  }

  private fun begin(from: String) {
    source = from
    val journal = from == SOURCE_JOURNAL
    // No mic grant, or no foreground start allowed: the card takes over.
    if (!micGranted(this) || !foreground(journal)) {
      if (from != SOURCE_LOCK) startActivity(QuickLogActivity.intent(this, QuickLogActivity.SOURCE_WIDGET))
      return ended(OUTCOME_CARD, null)
    }
    val now = System.currentTimeMillis()
    id = Uuid7.next(now)
    val out = File(File(filesDir, DIR).apply { mkdirs() }, "$id.m4a")
    @Suppress("DEPRECATION")
    val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
    try {
      rec.setAudioSource(MediaRecorder.AudioSource.MIC)
      rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      rec.setAudioSamplingRate(SAMPLE_RATE)
      rec.setAudioChannels(1)
      rec.setAudioEncodingBitRate(BIT_RATE)
      rec.setOutputFile(out.absolutePath)
      rec.prepare()
      rec.start()
    } catch (_: Exception) {
      runCatching { rec.release() }
      out.delete()
      IamWidget.showNote(this, getString(R.string.iam_widget_mic_failed), null)
      return ended(OUTCOME_FAILED, null)
    }
    recorder = rec
    file = out
    gate = if (journal) VoiceGate(silenceStopMs = VoiceGate.JOURNAL_SILENCE_STOP_MS) else VoiceGate()
    startedAt = now
    startedElapsed = SystemClock.elapsedRealtime()
    listening = true
    IamWidget.showListening(this, journal, now)
    handler.postDelayed(poll, POLL_MS)
  }

  /** Samples the mic level every [POLL_MS] and finishes when the gate says so. */
  private val poll = object : Runnable {
    override fun run() {
      val rec = recorder ?: return
      val amplitude = try { rec.maxAmplitude } catch (_: Exception) { 0 }
      level = ((VoiceGate.dbfs(amplitude) + 60.0) / 60.0).toFloat().coerceIn(0f, 1f)
      val verdict = gate.sample(SystemClock.elapsedRealtime() - startedElapsed, amplitude)
      if (verdict == VoiceGate.Verdict.GO_ON) handler.postDelayed(this, POLL_MS) else finish()
    }
  }

  /** Stops the take, keeps it if the gate keeps it, and reports the outcome. */
  private fun finish() {
    val rec = recorder ?: return
    recorder = null
    handler.removeCallbacks(poll)
    val durationMs = VoiceGate.duration(SystemClock.elapsedRealtime() - startedElapsed)
    // stop() throws when nothing usable was recorded.
    val saved = try { rec.stop(); true } catch (_: Exception) { false }
    runCatching { rec.release() }
    listening = false
    level = 0f
    val out = file ?: return
    if (!saved || !gate.keeps(durationMs)) {
      out.delete()
      IamWidget.showNote(this, getString(R.string.iam_widget_not_heard), getString(R.string.iam_widget_not_heard_hint))
      return ended(OUTCOME_NOT_HEARD, null)
    }
    val kept = KeptRecording(
      id = id,
      uri = Uri.fromFile(out).toString(),
      recordedAt = startedAt,
      durationMs = durationMs,
      target = if (source == SOURCE_JOURNAL) KeptRecording.TARGET_JOURNAL else KeptRecording.TARGET_LOG,
      locked = source == SOURCE_LOCK,
    )
    save(this, kept(this) + kept)
    // Up until JS shows what it made of the note.
    if (kept.target == KeptRecording.TARGET_JOURNAL) {
      IamWidget.showNote(this, getString(R.string.iam_widget_writing), getString(R.string.iam_widget_writing_hint), true, WAIT_MS)
    } else {
      IamWidget.showNote(this, getString(R.string.iam_widget_understanding), getString(R.string.iam_widget_understanding_hint), ms = WAIT_MS)
    }
    tellJs(this)
    ended(OUTCOME_KEPT, id)
  }

  /** Reports the outcome to the card that asked, and lets the service go. */
  private fun ended(outcome: String, keptId: String?) {
    if (source == SOURCE_LOCK) lockListener?.invoke(outcome, keptId)
    if (source == SOURCE_SPEAK) SpeakNotice.after(this, outcome, keptId)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /** Goes foreground as a microphone service; false when the system refuses. */
  private fun foreground(journal: Boolean): Boolean = try {
    val stop = PendingIntent.getService(
      this, STOP_REQUEST, Intent(this, WidgetVoiceService::class.java).setAction(ACTION_FINISH),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    RunningNotice.ensureChannel(this)
    val notice = NotificationCompat.Builder(this, RunningNotice.CHANNEL_ID)
      .setSmallIcon(AppResources.notificationIcon(this))
      .setContentTitle(getString(if (journal) R.string.iam_voice_notice_journal_title else R.string.iam_widget_listening))
      .setContentText(getString(R.string.iam_voice_notice_text))
      .setOngoing(true)
      .setSilent(true)
      .addAction(0, getString(R.string.iam_voice_notice_stop), stop)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      startForeground(NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notice)
    }
    true
  } catch (_: Exception) {
    false
  }

  override fun onDestroy() {
    handler.removeCallbacks(poll)
    recorder?.let { runCatching { it.stop() }; runCatching { it.release() } }
    recorder = null
    listening = false
    level = 0f
    super.onDestroy()
  }

  companion object {
    const val ACTION_RECORD = "com.dorridor.iam.widget.RECORD"
    const val ACTION_FINISH = "com.dorridor.iam.widget.FINISH"
    private const val ACTION_UNDO = "com.dorridor.iam.widget.UNDO"
    private const val EXTRA_SOURCE = "source"
    const val EXTRA_REF = "ref"
    private const val SOURCE_WIDGET = "widget"
    private const val SOURCE_JOURNAL = "journal"
    private const val SOURCE_LOCK = "lock"
    private const val SOURCE_SPEAK = "speak"

    private const val OUTCOME_KEPT = "kept"
    private const val OUTCOME_NOT_HEARD = "not_heard"
    private const val OUTCOME_CARD = "card"
    private const val OUTCOME_FAILED = "failed"

    private const val PREFS = "iam_widget_voice"
    private const val KEY_KEPT = "kept"
    private const val KEY_UNDOS = "undos"
    private const val DIR = "widget_voice"
    private const val NOTIFICATION_ID = 4103
    private const val STOP_REQUEST = 41
    private const val POLL_MS = 100L

    /** Told when a recording is kept or an undo is asked for; set by the module while JS runs. */
    @Volatile
    var listener: Listener? = null

    /** The lock-screen card's ear for how its take ended: kept, not_heard, card, or a failure. */
    @Volatile
    var lockListener: ((outcome: String, id: String?) -> Unit)? = null

    /** The mic level of the running take, 0..1. */
    @Volatile
    var level = 0f

    /** True while a take is recording. */
    @Volatile
    var listening = false

    fun micGranted(context: Context): Boolean =
      ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun recordPending(context: Context, requestCode: Int): PendingIntent = record(context, requestCode, SOURCE_WIDGET)

    fun journalPending(context: Context, requestCode: Int): PendingIntent = record(context, requestCode, SOURCE_JOURNAL)

    fun speakPending(context: Context, requestCode: Int): PendingIntent = record(context, requestCode, SOURCE_SPEAK)

    /** Pause carries the block id, Resume none, Stop the newest block drawn: the notice's own buttons. */
    fun pausePending(context: Context, requestCode: Int, blockId: String?): PendingIntent =
      now(context, requestCode, RunningNotice.ACTION_PAUSE, blockId)

    fun resumePending(context: Context, requestCode: Int): PendingIntent =
      now(context, requestCode, RunningNotice.ACTION_RESUME, null)

    fun stopBlockPending(context: Context, requestCode: Int, blockId: String?): PendingIntent =
      now(context, requestCode, RunningNotice.ACTION_STOP, blockId)

    /** Undo carries the newest ref drawn. */
    fun undoPending(context: Context, requestCode: Int, ref: String): PendingIntent = PendingIntent.getService(
      context, requestCode,
      Intent(context, WidgetVoiceService::class.java).setAction(ACTION_UNDO).putExtra(EXTRA_REF, ref),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun kept(context: Context): List<KeptRecording> = KeptRecording.parseAll(prefs(context).getString(KEY_KEPT, null))

    /** JS took these. */
    fun drop(context: Context, ids: List<String>) = save(context, KeptRecording.without(kept(context), ids))

    /** Takes one recording back before JS has it; its file goes only with [deleteFile]. */
    fun discard(context: Context, ref: String, deleteFile: Boolean) {
      val all = kept(context)
      save(context, KeptRecording.without(all, listOf(ref)))
      if (deleteFile) all.filter { it.id.equals(ref, ignoreCase = true) }
        .forEach { Uri.parse(it.uri).path?.let { p -> File(p).delete() } }
    }

    fun undos(context: Context): List<String> = UndoRequests.parse(prefs(context).getString(KEY_UNDOS, null))

    fun dropUndos(context: Context, ids: List<String>) {
      prefs(context).edit().putString(KEY_UNDOS, UndoRequests.toJson(UndoRequests.without(undos(context), ids))).commit()
    }

    /** A recording JS has not taken yet is simply discarded; anything else is an undo for JS. */
    private fun undo(context: Context, ref: String) {
      if (kept(context).any { it.id.equals(ref, ignoreCase = true) }) return discard(context, ref, deleteFile = true)
      prefs(context).edit().putString(KEY_UNDOS, UndoRequests.toJson(UndoRequests.with(undos(context), ref))).commit()
      tellJs(context)
    }

    /** A live JS hears it now, with the worker as backstop; otherwise the worker runs at once. */
    private fun tellJs(context: Context) {
      val tell = listener
      tell?.onRecordingKept()
      if (tell != null) WidgetSend.backstop(context) else WidgetSend.later(context, true)
    }

    private fun save(context: Context, list: List<KeptRecording>) {
      prefs(context).edit().putString(KEY_KEPT, KeptRecording.toJson(list)).commit()
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun record(context: Context, requestCode: Int, source: String): PendingIntent =
      PendingIntent.getForegroundService(
        context, requestCode,
        Intent(context, WidgetVoiceService::class.java).setAction(ACTION_RECORD).putExtra(EXTRA_SOURCE, source),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    private fun now(context: Context, requestCode: Int, action: String, blockId: String?): PendingIntent =
      PendingIntent.getBroadcast(
        context, requestCode,
        Intent(context, NowActionReceiver::class.java).setAction(action).putExtra(RunningNotice.EXTRA_BLOCK, blockId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
  }
}
