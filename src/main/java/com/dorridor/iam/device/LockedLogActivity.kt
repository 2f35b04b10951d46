package com.dorridor.iam.device

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The capture card shown over the lock screen: it starts the widget's voice service, shows listening bars
 * while the service records and then a card for the outcome the service reports.
 */
class LockedLogActivity : Activity() {

  private val handler = Handler(Looper.getMainLooper())
  private var root: FrameLayout? = null
  private var started = false
  private var savedId: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // Saved state is not passed on, so nothing from an earlier instance is restored and the card
    // always starts over.
    super.onCreate(null)
    // Below API 27 this call is unavailable, so the card is not marked to show over the lock
    // screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true)
    window.setGravity(Gravity.BOTTOM)
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    // Keep the card clear of the system bars, and at least 28dp above the bottom edge.
    val root = FrameLayout(this).also {
      ViewCompat.setOnApplyWindowInsetsListener(it) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, 0, bars.right, maxOf(bars.bottom, dpi(28f)))
        insets
      }
    }
    setContentView(root)
    this.root = root
    // The service reports how the capture ended, with the id of what it saved.
    WidgetVoiceService.lockListener = { outcome, id ->
      runOnUiThread { ended(outcome, id) }
    }
  }

  override fun onResume() {
    super.onResume()
    // onResume runs again on every return to the foreground; the service is started only once per
    // instance.
    if (started) return
    started = true
    show(listening())
    try {
      ContextCompat.startForegroundService(
        this,
        Intent(this, WidgetVoiceService::class.java)
          .setAction("com.dorridor.iam.widget.RECORD")
          .putExtra("source", "lock"),
      )
    } catch (e: Exception) {
      // "failed" matches no named case, so it shows the mic-failed card.
      ended("failed", null)
    }
  }

  /** The listening card, its bars following the mic level; a tap on the card finishes the recording. */
  private fun listening(): View {
    val palette = CapturePalette.of(this)
    val bars = CaptureCards.listen(this, palette, Color.WHITE, emptyList()) { stopListening() }
    bars.view.setOnClickListener { stopListening() }
    val started = System.currentTimeMillis()
    handler.post(object : Runnable {
      override fun run() {
        val passed = ((System.currentTimeMillis() - started) / 1000).toInt()
        val level = WidgetVoiceService.level
        for ((i, bar) in bars.bars.withIndex()) {
          // Gives each bar a fixed height factor between 0.5 and 1.0: bar 0 gets 0.5, bar 1 gets
          // 0.5625, bar 2 gets 0.625.
          val wave = (i * 37 % 9) * 0.5f / 8f + 0.5f
          bar.scaleY = (0.2f + wave * level).coerceAtMost(1f)
        }
        // Stop once the service no longer listens, but not within the first two seconds.
        if (!WidgetVoiceService.listening && passed >= 2) return
        // Redraws every 80 ms, about 12 times a second.
        handler.postDelayed(this, 80)
      }
    })
    return bars.view
  }

  /** Asks the service to finish the recording. */
  private fun stopListening() {
    try {
      startService(
        Intent(this, WidgetVoiceService::class.java).setAction("com.dorridor.iam.widget.FINISH"),
      )
    } catch (e: Exception) {
    }
  }

  /** Shows the card for the reported outcome and closes after a while. */
  private fun ended(outcome: String, id: String?) {
    // Stops the bar animation and any pending close before the outcome card takes over.
    handler.removeCallbacksAndMessages(null)
    val palette = CapturePalette.of(this)
    when (outcome) {
      "not_heard" -> {
        show(
          CaptureCards.note(
            this, palette, getString(R.string.iam_widget_not_heard),
            listOf(getString(R.string.iam_widget_not_heard_hint)),
            emptyList(), Color.WHITE,
          ),
        )
        handler.postDelayed({ close() }, NOTE_MS)
      }
      "card" -> {
        show(
          CaptureCards.note(
            this, palette, getString(R.string.iam_locked_unlock_mic),
            emptyList(), emptyList(), Color.WHITE,
          ),
        )
        // Ask the system to bring up the unlock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)?.requestDismissKeyguard(this, null)
        }
        handler.postDelayed({ close() }, NOTE_MS)
      }
      "kept" -> {
        // Kept for undo; without an id the saved card offers no undo action.
        savedId = id
        val actions = if (id != null)
          listOf(CaptureCards.Action(getString(R.string.iam_locked_undo), true) { undo() })
        else emptyList()
        show(
          CaptureCards.note(
            this, palette, getString(R.string.iam_locked_saved),
            listOf(getString(R.string.iam_locked_saved_hint)),
            actions, Color.WHITE,
          ),
        )
        // The saved card stays longer than the others, 6 s against 3 s, to leave time for undo.
        handler.postDelayed({ close() }, SAVED_MS)
      }
      else -> {
        show(
          CaptureCards.note(
            this, palette, getString(R.string.iam_widget_mic_failed),
            emptyList(), emptyList(), Color.WHITE,
          ),
        )
        handler.postDelayed({ close() }, NOTE_MS)
      }
    }
  }

  /** Undoes the save just reported and says whether it was removed. */
  private fun undo() {
    val id = savedId ?: return
    // Cleared first, so a second tap on undo does nothing.
    savedId = null
    // Cancels the pending close of the saved card so this card gets its own full 3 s.
    handler.removeCallbacksAndMessages(null)
    val removed = OutsideLogs.undo(this, id)
    val palette = CapturePalette.of(this)
    val word = if (removed) R.string.iam_locked_undone else R.string.iam_locked_undoing
    show(CaptureCards.note(this, palette, getString(word), emptyList(), emptyList(), Color.WHITE))
    handler.postDelayed({ close() }, NOTE_MS)
  }

  private fun show(card: View) {
    val root = root ?: return
    // Only one card is shown at a time.
    root.removeAllViews()
    // Let accessibility services announce the new card.
    card.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    root.addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
  }

  private fun close() {
    handler.removeCallbacksAndMessages(null)
    // The card runs in its own task, so the task is removed along with it.
    finishAndRemoveTask()
  }

  // Leaving the card finishes a recording that is still running.
  override fun onStop() {
    super.onStop()
    // A configuration change such as rotation does not end the recording.
    if (WidgetVoiceService.listening && !isChangingConfigurations) stopListening()
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    // Drops the callback so it no longer refers to this destroyed activity.
    if (WidgetVoiceService.lockListener != null) WidgetVoiceService.lockListener = null
    super.onDestroy()
  }

  /**
   * Converts dp to pixels: 28dp at density 2.75 gives 77.
   */
  private fun dpi(v: Float) = (v * resources.displayMetrics.density).toInt()

  companion object {
    private const val SAVED_MS = 6_000L
    private const val NOTE_MS = 3_000L

    fun intent(context: Context) = Intent(context, LockedLogActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
  }
}
