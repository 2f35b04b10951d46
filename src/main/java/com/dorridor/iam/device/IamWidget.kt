package com.dorridor.iam.device

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.DrawableRes

/**
 * Builds and pushes the AppWidgets — one state feed, several shapes.
 *
 * Four layouts: the compact **row**, the tall **now** card (the working block's
 * title and timer), the small **square** (a glance), and the **Say** row
 * (journal left, mic right).
 *
 * Every origin drives the same state through [setState]; a transient
 * [WidgetOverlay] ("Listening…" or a note) layers over whatever is shown until
 * it ages out.
 */
object IamWidget {

  const val PREFS = "iam_widget"
  const val KEY_STATE = "state"
  private const val KEY_OVERLAY = "overlay"

  const val ACTION_THROW = "com.dorridor.iam.widget.THROW"
  const val ACTION_NOTE_OVER = "com.dorridor.iam.widget.NOTE_OVER"
  const val EXTRA_REF = "ref"

  // PendingIntent request codes, one per kind of tap.
  private const val RECORD_REQUEST = 11
  private const val STOP_REQUEST = 12
  /**
   * Request codes keep tap targets with equal intents apart: two PendingIntents with the same code
   * and an equal intent are the same one.
   */
  private const val HOME_REQUEST = 13
  private const val CARD_REQUEST = 14
  private const val NOTE_REQUEST = 15
  private const val JOURNAL_REQUEST = 16
  private const val PAUSE_REQUEST = 17
  private const val RESUME_REQUEST = 18
  private const val UNDO_REQUEST = 19
  /**
   * FLAG_UPDATE_CURRENT with one request code makes every Throw button share a single
   * PendingIntent, and each draw rewrites its ref extra. A button then fires with the ref of the
   * latest draw. The same holds for Stop and its block.
   */
  private const val THROW_REQUEST = 20
  private const val JOURNAL_LINK_REQUEST = 21
  private const val BLOCK_LINK_REQUEST = 22

  /** How long the listening overlay may stay up before it ages out on its own. */
  private const val LISTENING_MS = 70_000L
  /** Default length of a note's overlay. */
  const val NOTE_MS = 3_500L

  /** Redraws the widgets once the current note has aged out; replaced as others land. */
  private val main = Handler(Looper.getMainLooper())
  private val NOTE_TOKEN = Any()

  /** The sizes each widget kind is drawn at on API 31+. */
  private val NOW_SHORT_NARROW = SizeF(180f, 100f)
  private val NOW_SHORT = SizeF(300f, 100f)
  private val NOW_NARROW = SizeF(180f, 170f)
  private val NOW_FULL = SizeF(300f, 170f)
  private val SMALL_SHORT = SizeF(100f, 100f)
  private val SMALL_NARROW = SizeF(100f, 150f)
  private val SMALL_FULL = SizeF(128f, 150f)
  /**
   * All rows are 40 dp tall, so width alone picks among them.
   */
  private val ROW_NARROW = SizeF(180f, 40f)
  private val ROW_MID = SizeF(240f, 40f)
  private val ROW_WIDE = SizeF(300f, 40f)
  private val SAY_LOW = SizeF(100f, 40f)            // a short Say row — no room for the word labels
  private val SAY_FULL = SizeF(100f, 88f)

  private val NOW_VIEWS = intArrayOf(
    R.id.iam_now_glyph, R.id.iam_now_dot, R.id.iam_now_meta, R.id.iam_now_listen_timer,
    R.id.iam_now_title, R.id.iam_now_title_quiet, R.id.iam_now_line, R.id.iam_now_journal,
    R.id.iam_now_mic, R.id.iam_now_done, R.id.iam_now_undo, R.id.iam_now_throw, R.id.iam_now_rule,
    R.id.iam_now_timer, R.id.iam_now_before, R.id.iam_now_spacer, R.id.iam_now_group,
    R.id.iam_now_pause_word, R.id.iam_now_stop_word, R.id.iam_now_resume, R.id.iam_now_signin,
  )
  private val SMALL_VIEWS = intArrayOf(
    R.id.iam_small_meta_row, R.id.iam_small_glyph, R.id.iam_small_dot, R.id.iam_small_meta,
    R.id.iam_small_listen_timer, R.id.iam_small_title, R.id.iam_small_title_quiet, R.id.iam_small_line,
    R.id.iam_small_timer, R.id.iam_small_acts, R.id.iam_small_journal, R.id.iam_small_mic,
    R.id.iam_small_acts_short, R.id.iam_small_timer_short, R.id.iam_small_mic_short,
    R.id.iam_small_done, R.id.iam_small_undo, R.id.iam_small_throw, R.id.iam_small_signin,
  )
  private val ROW_VIEWS = intArrayOf(
    R.id.iam_widget_glyph, R.id.iam_widget_title, R.id.iam_widget_title_quiet, R.id.iam_widget_sub_row,
    R.id.iam_widget_dot, R.id.iam_widget_timer, R.id.iam_widget_subtitle, R.id.iam_widget_stop,
    R.id.iam_widget_resume, R.id.iam_widget_journal, R.id.iam_widget_mic, R.id.iam_widget_done,
    R.id.iam_widget_undo, R.id.iam_widget_throw, R.id.iam_widget_signin,
  )
  private val SAY_VIEWS = intArrayOf(
    R.id.iam_say_buttons, R.id.iam_say_journal, R.id.iam_say_journal_label, R.id.iam_say_mic,
    R.id.iam_say_mic_icon, R.id.iam_say_mic_label, R.id.iam_say_note, R.id.iam_say_glyph,
    R.id.iam_say_dot, R.id.iam_say_title, R.id.iam_say_foot, R.id.iam_say_timer, R.id.iam_say_done,
    R.id.iam_say_undo, R.id.iam_say_throw, R.id.iam_say_signed_out, R.id.iam_say_signin,
  )

  fun setState(context: Context, json: String) {
    // apply writes to disk later but updates the in-memory preferences now, so the redraw below
    // already reads the new state.
    prefs(context).edit().putString(KEY_STATE, json).apply()
    redrawAll(context)
  }

  /**
   * "Listening…" — shown while the recognizer is open. Timed out after
   * [LISTENING_MS] so a note that never comes back can't leave it up.
   */
  fun showListening(context: Context, journal: Boolean, startedAt: Long) = show(
    context,
    WidgetOverlay(
      kind = WidgetOverlay.Kind.LISTENING,
      title = context.getString(R.string.iam_widget_listening),
      line = context.getString(
        if (journal) R.string.iam_widget_journal_listening_hint
        else R.string.iam_widget_listening_hint,
      ),
      until = System.currentTimeMillis() + LISTENING_MS,
      startedAt = startedAt,
      page = journal,
    ),
  )

  /**
   * Shows a note for [ms]. [page] means "this also went to your journal": the
   * widget then wears the journal-page glyph.
   */
  fun showNote(context: Context, title: String, line: String?, page: Boolean = false, ms: Long = NOTE_MS) =
    show(context, WidgetOverlay(WidgetOverlay.Kind.NOTE, title, line, System.currentTimeMillis() + ms, page))

  /** A note JSON built by the UI. */
  fun showFromJs(context: Context, json: String) {
    // A note that fails to parse is dropped, and nothing is shown or redrawn.
    val o = WidgetOverlay.fromNote(json, System.currentTimeMillis()) ?: return
    show(context, o)
  }

  private fun show(context: Context, o: WidgetOverlay) {
    // The posted Runnable and the alarm hold the application context, not whatever context the
    // caller passed.
    val app = context.applicationContext
    setOverlay(app, o)

    // Redraw once the overlay has aged out: a handler while this process lives,
    // and an alarm in case it doesn't.
    val ms = (o.until - System.currentTimeMillis()).coerceAtLeast(0)
    main.removeCallbacksAndMessages(NOTE_TOKEN)
    // The 50 ms margin puts the redraw just after the overlay's until rather than on it. Removing
    // earlier posts under NOTE_TOKEN first means only the newest note's redraw is pending. The
    // handler runs on uptime, which stops in deep sleep, and dies with the process. So the alarm,
    // on elapsed realtime, covers both cases. It is not a wakeup alarm, so it fires once the
    // device is next awake. The alarm always uses the same PendingIntent, so setting it replaces
    // the previous note's alarm.
    main.postAtTime(Runnable { redrawAll(app) }, NOTE_TOKEN,
      SystemClock.uptimeMillis() + ms + 50)
    (app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)
      ?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ms + 50,
        noteOverPending(app))
  }

  /**
   * Any age-out redraw already scheduled stays pending. When it fires it only redraws.
   */
  fun clearOverlay(context: Context) {
    prefs(context).edit().remove(KEY_OVERLAY).apply()
    redrawAll(context)
  }

  /**
   * Writes and redraws only. The age-out handler and alarm are scheduled by show.
   */
  private fun setOverlay(context: Context, o: WidgetOverlay) {
    prefs(context).edit().putString(KEY_OVERLAY, o.json()).apply()
    redrawAll(context)
  }

  private fun overlay(context: Context): WidgetOverlay? =
    WidgetOverlay.parse(prefs(context).getString(KEY_OVERLAY, null), System.currentTimeMillis())

  /** The note's age-out alarm. */
  private fun noteOverPending(context: Context): android.app.PendingIntent =
    android.app.PendingIntent.getBroadcast(
      context, NOTE_REQUEST,
      Intent(context, IamWidgetRefreshReceiver::class.java).setAction(ACTION_NOTE_OVER),
      android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /** Redraws every placed widget of each kind; with [day], the day and health widgets too. */
  fun redrawAll(context: Context, day: Boolean = false) {
    // getInstance can return null where the device has no widget service. Then nothing is drawn
    // and keepLight is not called.
    val mgr = AppWidgetManager.getInstance(context) ?: return
    if (day) {
      IamDayWidget.redrawAll(context)
      IamHealthWidget.redrawAll(context)
    }
    // Tracks whether any placed widget was drawn. With none placed, keepLight is told false.
    var reached = false
    // Kinds are drawn in declaration order, and a kind with no placed instances is skipped.
    for (kind in IamWidget.Kind.entries) {
      val ids = mgr.getAppWidgetIds(ComponentName(context, kind.provider))
      if (ids.isNotEmpty()) { draw(context, mgr, kind, ids); reached = true }
    }
    WidgetLook.keepLight(context, reached)
  }

  /** Renders one kind's instances and pushes them in one update. */
  fun draw(context: Context, manager: AppWidgetManager, kind: IamWidget.Kind, ids: IntArray) {
    // One RemoteViews serves every instance of the kind. On API 31+ it carries all sizes, so each
    // instance picks its own without a separate update.
    manager.updateAppWidget(ids, views(context, kind, load(context), overlay(context)))
    if (WidgetLook.isAura(context)) WidgetLook.keepLight(context, true)
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun load(context: Context): WidgetModel =
    WidgetModel.parse(prefs(context).getString(KEY_STATE, null))

  /** Build the views for one widget kind. Public so the providers can draw on resize. */
  fun views(context: Context, kind: IamWidget.Kind, m: WidgetModel, overlay: WidgetOverlay? = null): RemoteViews {
    // A signed-out widget shows no overlay.
    val o = if (m.state == WidgetModel.State.SIGNED_OUT) null else overlay
    // Before API 31 only the fallback builds: NOW draws full height but narrow, SMALL full, ROW
    // mid-width (Stop but no journal), and SAY with labels.
    return when (kind) {
      IamWidget.Kind.NOW -> sized(
        NOW_SHORT_NARROW to { now(context, m, o, short = true, narrow = true) },
        NOW_SHORT to { now(context, m, o, short = true, narrow = false) },
        NOW_NARROW to { now(context, m, o, short = false, narrow = true) },
        NOW_FULL to { now(context, m, o, short = false, narrow = false) },
      ) { now(context, m, o, short = false, narrow = true) }
      IamWidget.Kind.SMALL -> sized(
        SMALL_SHORT to { small(context, m, o, short = true, narrow = true) },
        SMALL_NARROW to { small(context, m, o, short = false, narrow = true) },
        SMALL_FULL to { small(context, m, o, short = false, narrow = false) },
      ) { small(context, m, o, short = false, narrow = false) }
      // Only the wider rows show Stop/Resume, and only the widest the journal button.
      IamWidget.Kind.ROW -> sized(
        ROW_NARROW to { row(context, m, o, showStop = false, journal = false) },
        ROW_MID to { row(context, m, o, showStop = true, journal = false) },
        ROW_WIDE to { row(context, m, o, showStop = true, journal = true) },
      ) { row(context, m, o, showStop = true, journal = false) }
      // The Say row sheds its word labels when too short to carry them.
      IamWidget.Kind.SAY -> sized(
        SAY_LOW to { say(context, m, o, labels = false) },
        SAY_FULL to { say(context, m, o, labels = true) },
      ) { say(context, m, o, labels = true) }
    }
  }

  /** Multi-size views where the framework supports them (31+); elsewhere the [older] single layout. */
  private fun sized(
    vararg bySize: Pair<SizeF, () -> RemoteViews>,
    older: () -> RemoteViews,
  ): RemoteViews =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      /**
       * Every size's builder runs on every redraw, so the NOW kind builds four RemoteViews each
       * time. The sizes are in dp and must stay distinct, since associate keeps only the last
       * entry for a repeated size.
       */
      RemoteViews(bySize.associate { (size, build) -> size to build() })
    else older()

  // -------- shared derivation ---------------------------------------------------

  /** What the widget is showing, from the model and the overlay alone — shared by every layout. */
  private enum class Show { SIGNED_OUT, LISTENING, NOTE, RUNNING, PAUSED, IDLE }

  /** The card's face: whether the lit layout is used, and its background (0 for none). */
  private data class Face(val lit: Boolean, @param:DrawableRes val background: Int)

  /**
   * The order sets precedence: signed out beats any overlay, listening beats a note, and any
   * overlay hides the running, paused or idle state beneath it.
   */
  private fun showOf(m: WidgetModel, o: WidgetOverlay?) = when {
    m.state == WidgetModel.State.SIGNED_OUT -> Show.SIGNED_OUT
    o?.kind == WidgetOverlay.Kind.LISTENING -> Show.LISTENING
    o != null -> Show.NOTE
    m.state == WidgetModel.State.RUNNING -> Show.RUNNING
    m.state == WidgetModel.State.PAUSED -> Show.PAUSED
    else -> Show.IDLE
  }

  /** Running, marked lit, and the type has a lit background. */
  private fun litOf(m: WidgetModel, show: Show): Boolean =
    show == Show.RUNNING && m.lit && litBackground(m.type) != 0

  /**
   * The card's background. Outside Aura: the type's lit colour, or the journal
   * page for a journaling note. In Aura: the journal page for a journaling note,
   * then (while running) the area's background or the type's lit colour, then
   * the sky for the time of day.
   */
  private fun faceOf(
    context: Context, m: WidgetModel, o: WidgetOverlay?, show: Show,
    /** Whether a lit face may be used; the Say row passes false. */
    lit: Boolean = true,
  ): Face {
    // A type with a glyph but no lit background, such as "away", is never lit outside Aura, even
    // while running with m.lit set.
    val typeLit = lit && litOf(m, show)
    // A listening overlay counts here too: showListening sets page for a journal listen, so that
    // listen also gets the journal-page background.
    val note = o != null && o.page
    if (!WidgetLook.isAura(context)) {
      val background = when {
        typeLit -> litBackground(m.type)
        note -> R.drawable.iam_widget_bg_page
        else -> 0
      }
      return Face(typeLit, background)
    }
    if (note) {
      return Face(false, R.drawable.iam_widget_bg_page)
    }
    // In Aura the area background wins while running and makes the face lit whether or not m.lit
    // is set. The type's lit colour is only the fallback when the area has none.
    if (show == Show.RUNNING && lit) {
      val area = areaBackground(m.area)
      if (area != 0) return Face(true, area)
      if (typeLit) return Face(true, litBackground(m.type))
    }
    val sky = Sky.lightAt(Sky.minuteNow())
    val dark = Sky.isDark(sky)
    // Only the Say row reaches here with lit false. On a dark sky it gets no background and keeps
    // its layout's own, rather than a dark sky under the plain layout.
    if (dark && !lit) return Face(false, 0)
    return Face(dark, skyBackground(sky))
  }

  /** The Aura sky for a period of the day. */
  private fun skyBackground(light: String): Int = when (light) {
    "evening" -> R.drawable.iam_widget_aura_sky_evening
    "golden" -> R.drawable.iam_widget_aura_sky_golden
    "dawn" -> R.drawable.iam_widget_aura_sky_dawn
    "afternoon" -> R.drawable.iam_widget_aura_sky_afternoon
    "morning" -> R.drawable.iam_widget_aura_sky_morning
    else -> R.drawable.iam_widget_aura_sky_night
  }

  // -------- now card ------------------------------------------------------------

  private fun now(context: Context, m: WidgetModel, o: WidgetOverlay?, short: Boolean, narrow: Boolean): RemoteViews {
    val show = showOf(m, o)
    val face = faceOf(context, m, o, show)
    val lit = face.lit
    val v = RemoteViews(context.packageName,
      if (lit) R.layout.iam_widget_now_lit else R.layout.iam_widget_now)
    surface(v, face)
    card(context, v, m, o, show)
    val on = HashSet<Int>()
    when (show) {
      Show.SIGNED_OUT -> {
        on += listOf(R.id.iam_now_meta, R.id.iam_now_title_quiet, R.id.iam_now_line, R.id.iam_now_signin)
        v.setTextViewText(R.id.iam_now_meta, context.getString(R.string.iam_widget_brand))
        v.setTextViewText(R.id.iam_now_title_quiet, m.name)
        v.setTextViewText(R.id.iam_now_line, m.since)
        v.setOnClickPendingIntent(R.id.iam_now_signin, link(context, "iam://", HOME_REQUEST))
      }
      Show.LISTENING -> {
        // Listening for a journal line wears the journal glyph and title instead of the dot.
        val journal = o?.page == true
        on += listOf(R.id.iam_now_listen_timer, R.id.iam_now_title, R.id.iam_now_done)
        if (journal) {
          on += listOf(R.id.iam_now_glyph, R.id.iam_now_meta)
          v.setImageViewResource(R.id.iam_now_glyph, R.drawable.iam_widget_journal)
          v.setTextViewText(R.id.iam_now_meta,
            context.getString(R.string.iam_widget_journal_title) + " ·")
        } else {
          on += R.id.iam_now_dot
        }
        listenTimer(v, R.id.iam_now_listen_timer, o)
        val title = o?.title ?: ""
        title(v, R.id.iam_now_title, title, if (short) 22f else 26f, lines = 2)
        val line = o?.line
        if (!short && line != null) {
          on += R.id.iam_now_line
          v.setTextViewText(R.id.iam_now_line, line)
        }
        v.setOnClickPendingIntent(R.id.iam_now_done, WidgetVoiceService.recordPending(context, RECORD_REQUEST))
      }
      Show.NOTE -> {
        // showOf yields NOTE only with an overlay, so this return is never taken. It only lets o
        // be used as non-null.
        o ?: return v
        on += R.id.iam_now_title
        title(v, R.id.iam_now_title, o.title, if (short) 22f else 26f, lines = 2)
        if (o.page) {
          on += R.id.iam_now_glyph
          v.setImageViewResource(R.id.iam_now_glyph,
            if (o.action == WidgetOverlay.Action.UNDO) R.drawable.iam_widget_journal_written
            else R.drawable.iam_widget_journal)
        }
        val line = o.line
        if (!short && line != null) {
          on += R.id.iam_now_line
          v.setTextViewText(R.id.iam_now_line, line)
        }
        on += noteButtons(context, v, o, m, R.id.iam_now_undo, R.id.iam_now_throw, R.id.iam_now_journal, R.id.iam_now_mic, lit)
      }
      Show.RUNNING -> {
        on += listOf(R.id.iam_now_meta, R.id.iam_now_title, R.id.iam_now_timer, R.id.iam_now_group)
        glyph(v, R.id.iam_now_glyph, m, lit, on)
        v.setTextViewText(R.id.iam_now_meta, m.meta ?: m.since)
        // The title size steps down with its length; a short card uses one fixed line.
        val title = m.name
        // The title steps down through three sizes as it lengthens: 30, 24 or 20 sp on a full
        // card, 24, 20 or 17 sp when narrow. A short card always uses 20 sp on one line.
        val titleSize = if (!short)
          WidgetModel.titleSp(title,
            if (narrow) 24f else 30f, if (narrow) 20f else 24f, if (narrow) 17f else 20f)
          else 20f
        title(v, R.id.iam_now_title, title, titleSize, lines = if (short) 1 else 2)
        val detail = m.also
        if (!short && detail != null) {
          on += R.id.iam_now_line
          v.setTextViewText(R.id.iam_now_line, detail)
        }
        // The rule under the title shows only on cards tall enough for the detail line.
        if (!short) on += R.id.iam_now_rule
        timer(v, R.id.iam_now_timer, m)
        v.setTextViewTextSize(R.id.iam_now_timer, TypedValue.COMPLEX_UNIT_SP, if (narrow) 28f else 34f)
        // Narrow cards drop the words under Pause and Stop.
        if (!narrow) on += listOf(R.id.iam_now_pause_word, R.id.iam_now_stop_word)
        // Pause carries the block id, while Resume carries none.
        v.setOnClickPendingIntent(R.id.iam_now_pause, WidgetVoiceService.pausePending(context, PAUSE_REQUEST, m.blockId))
        v.setOnClickPendingIntent(R.id.iam_now_stop, stop(context, m))
        on += voiceButtons(context, v, R.id.iam_now_journal, R.id.iam_now_mic, lit)
      }
      // Paused: a Resume button replaces the actions.
      Show.PAUSED -> {
        on += listOf(R.id.iam_now_glyph, R.id.iam_now_meta, R.id.iam_now_title, R.id.iam_now_spacer, R.id.iam_now_resume)
        v.setImageViewResource(R.id.iam_now_glyph,
          if (lit) R.drawable.iam_widget_pause_lit else R.drawable.iam_widget_pause)
        v.setTextViewText(R.id.iam_now_meta, m.since)
        title(v, R.id.iam_now_title, m.name, if (short) 22f else 26f, lines = 2)
        v.setOnClickPendingIntent(R.id.iam_now_resume, WidgetVoiceService.resumePending(context, RESUME_REQUEST))
        v.setImageViewResource(R.id.iam_now_resume_icon,
          if (lit) R.drawable.iam_widget_play_lit else R.drawable.iam_widget_play)
        on += voiceButtons(context, v, R.id.iam_now_journal, R.id.iam_now_mic, lit)
      }
      Show.IDLE -> {
        on += R.id.iam_now_title_quiet
        v.setTextViewText(R.id.iam_now_title_quiet, m.name)
        if (!short) {
          on += R.id.iam_now_line
          v.setTextViewText(R.id.iam_now_line, m.since)
        }
        val before = m.before
        if (!short && before != null) {
          on += R.id.iam_now_before
          v.setTextViewText(R.id.iam_now_before, before)
        }
        on += voiceButtons(context, v, R.id.iam_now_journal, R.id.iam_now_mic, lit)
      }
    }
    // Only ids in NOW_VIEWS are toggled. A view missing from the array keeps whatever visibility
    // the layout gives it, so a new optional view must be added there as well as to on.
    visible(v, NOW_VIEWS, on)
    return v
  }

  // -------- small square (the glance) -------------------------------------------

  private fun small(context: Context, m: WidgetModel, o: WidgetOverlay?, short: Boolean, narrow: Boolean): RemoteViews {
    val show = showOf(m, o)
    val face = faceOf(context, m, o, show)
    val lit = face.lit
    val v = RemoteViews(context.packageName,
      if (lit) R.layout.iam_widget_small_lit else R.layout.iam_widget_small)
    surface(v, face)
    card(context, v, m, o, show)
    val on = HashSet<Int>()
    // A short square has no meta row.
    if (!short) on += R.id.iam_small_meta_row
    val maxLines = if (short) 1 else 2

    when (show) {
      Show.SIGNED_OUT -> {
        on += listOf(R.id.iam_small_meta, R.id.iam_small_title_quiet, R.id.iam_small_signin)
        v.setTextViewText(R.id.iam_small_meta, context.getString(R.string.iam_widget_brand))
        v.setTextViewText(R.id.iam_small_title_quiet, m.name)
        v.setOnClickPendingIntent(R.id.iam_small_signin, link(context, "iam://", HOME_REQUEST))
      }
      Show.LISTENING -> {
        val journal = o?.page == true
        on += listOf(R.id.iam_small_title, R.id.iam_small_done)
        if (journal) {
          on += listOf(R.id.iam_small_glyph, R.id.iam_small_meta)
          v.setImageViewResource(R.id.iam_small_glyph, R.drawable.iam_widget_journal)
          v.setTextViewText(R.id.iam_small_meta, context.getString(R.string.iam_widget_journal_title))
        } else {
          // Only a plain listen shows the timer on the square. A journal listen spends that room
          // on the journal title.
          on += listOf(R.id.iam_small_dot, R.id.iam_small_listen_timer)
          listenTimer(v, R.id.iam_small_listen_timer, o)
        }
        val title = o?.title ?: ""
        title(v, R.id.iam_small_title, title, 20f, maxLines)
        val line = o?.line
        if (!short && line != null) {
          on += R.id.iam_small_line
          v.setTextViewText(R.id.iam_small_line, line)
        }
        v.setOnClickPendingIntent(R.id.iam_small_done, WidgetVoiceService.recordPending(context, RECORD_REQUEST))
      }
      // On the square a note's Undo or Throw takes the whole foot. Without one, footOf discards
      // the journal and mic ids noteButtons returned and lays out the usual foot, which is mic
      // only when short.
      Show.NOTE -> {
        o ?: return v
        on += R.id.iam_small_title
        title(v, R.id.iam_small_title, o.title, 20f, maxLines)
        if (o.page) {
          on += R.id.iam_small_glyph
          v.setImageViewResource(R.id.iam_small_glyph,
            if (o.action == WidgetOverlay.Action.UNDO) R.drawable.iam_widget_journal_written
            else R.drawable.iam_widget_journal)
        }
        val line = o.line
        if (!short && line != null) {
          on += R.id.iam_small_line
          v.setTextViewText(R.id.iam_small_line, line)
        }
        on += footOf(noteButtons(context, v, o, m, R.id.iam_small_undo, R.id.iam_small_throw, R.id.iam_small_journal, R.id.iam_small_mic, lit), short, narrow, v, context, lit, m)
      }
      Show.RUNNING -> {
        // A short square shows only the title, a short timer and the mic.
        if (short) {
          on += listOf(R.id.iam_small_title, R.id.iam_small_acts_short, R.id.iam_small_timer_short)
          timer(v, R.id.iam_small_timer_short, m)
        } else {
          on += listOf(R.id.iam_small_meta, R.id.iam_small_title, R.id.iam_small_timer)
          glyph(v, R.id.iam_small_glyph, m, lit, on)
          val label = m.label
          v.setTextViewText(R.id.iam_small_meta, label ?: m.since)
          timer(v, R.id.iam_small_timer, m)
        }
        title(v, R.id.iam_small_title, m.name,
          if (short) 19f else WidgetModel.titleSp(m.name, 22f, 19f, 17f), maxLines)
        on += foot(context, v, short, narrow, lit)
      }
      Show.PAUSED -> {
        on += listOf(R.id.iam_small_title)
        if (!short) {
          on += listOf(R.id.iam_small_glyph, R.id.iam_small_meta)
          v.setImageViewResource(R.id.iam_small_glyph,
            if (lit) R.drawable.iam_widget_pause_lit else R.drawable.iam_widget_pause)
          v.setTextViewText(R.id.iam_small_meta, m.since)
        }
        title(v, R.id.iam_small_title, m.name, 20f, maxLines)
        on += foot(context, v, short, narrow, lit)
      }
      Show.IDLE -> {
        on += R.id.iam_small_title_quiet
        v.setTextViewText(R.id.iam_small_title_quiet, m.name)
        v.setInt(R.id.iam_small_title_quiet, "setMaxLines", maxLines)
        if (!short) {
          on += R.id.iam_small_line
          v.setTextViewText(R.id.iam_small_line, m.since)
        }
        on += foot(context, v, short, narrow, lit)
      }
    }
    visible(v, SMALL_VIEWS, on)
    return v
  }

  /**
   * The small square's action row: only the mic on a short square; journal and
   * mic otherwise, with the journal button dropped when narrow.
   */
  private fun foot(context: Context, v: RemoteViews, short: Boolean, narrow: Boolean, lit: Boolean): List<Int> {
    if (short) {
      micButton(context, v, R.id.iam_small_mic_short, lit)
      return listOf(R.id.iam_small_acts_short, R.id.iam_small_mic_short)
    }
    val on = voiceButtons(context, v, R.id.iam_small_journal, R.id.iam_small_mic, lit).toMutableList()
    // On a narrow square the journal button is wired but left out of on, so visible hides it.
    if (narrow) on.remove(R.id.iam_small_journal)
    on += R.id.iam_small_acts
    return on
  }

  /** A note's Undo or Throw button when it has one; the regular [foot] otherwise. */
  private fun footOf(buttons: List<Int>, short: Boolean, narrow: Boolean, v: RemoteViews, context: Context, lit: Boolean, m: WidgetModel): List<Int> =
    if (buttons.contains(R.id.iam_small_undo) || buttons.contains(R.id.iam_small_throw)) buttons
    else foot(context, v, short, narrow, lit)

  // -------- row (compact) -------------------------------------------------------

  private fun row(context: Context, m: WidgetModel, o: WidgetOverlay?, showStop: Boolean, journal: Boolean): RemoteViews {
    val show = showOf(m, o)
    val face = faceOf(context, m, o, show)
    val lit = face.lit
    val v = RemoteViews(context.packageName,
      if (lit) R.layout.iam_widget_lit else R.layout.iam_widget)
    surface(v, face)
    card(context, v, m, o, show)
    val on = HashSet<Int>()
    on += R.id.iam_widget_sub_row

    when (show) {
      Show.SIGNED_OUT -> {
        on += listOf(R.id.iam_widget_title_quiet, R.id.iam_widget_subtitle, R.id.iam_widget_signin)
        v.setTextViewText(R.id.iam_widget_title_quiet, m.name)
        v.setTextViewText(R.id.iam_widget_subtitle, context.getString(R.string.iam_widget_brand))
        v.setOnClickPendingIntent(R.id.iam_widget_signin, link(context, "iam://", HOME_REQUEST))
      }
      Show.LISTENING -> {
        // Inside this branch journal means the listen is for the journal. Elsewhere in row it is
        // the width flag from views.
        val journal = o?.page == true
        on += listOf(R.id.iam_widget_title, R.id.iam_widget_timer, R.id.iam_widget_done)
        v.setTextViewText(R.id.iam_widget_title, o?.title ?: "")
        if (journal) {
          on += listOf(R.id.iam_widget_glyph, R.id.iam_widget_subtitle)
          v.setImageViewResource(R.id.iam_widget_glyph, R.drawable.iam_widget_journal)
          v.setTextViewText(R.id.iam_widget_subtitle,
            context.getString(R.string.iam_widget_journal_title))
        } else {
          on += R.id.iam_widget_dot
        }
        listenTimer(v, R.id.iam_widget_timer, o)
        v.setOnClickPendingIntent(R.id.iam_widget_done, WidgetVoiceService.recordPending(context, RECORD_REQUEST))
      }
      Show.NOTE -> {
        o ?: return v
        on += R.id.iam_widget_title
        v.setTextViewText(R.id.iam_widget_title, o.title)
        if (o.page) {
          on += R.id.iam_widget_glyph
          v.setImageViewResource(R.id.iam_widget_glyph,
            if (o.action == WidgetOverlay.Action.UNDO) R.drawable.iam_widget_journal_written
            else R.drawable.iam_widget_journal)
        }
        // The note's line shows on every row width. The row has no short variant.
        if (o.line != null) {
          on += R.id.iam_widget_subtitle
          v.setTextViewText(R.id.iam_widget_subtitle, o.line)
        }
        // The journal button shows only on rows wide enough for it.
        on += noteButtons(context, v, o, m, R.id.iam_widget_undo, R.id.iam_widget_throw, R.id.iam_widget_journal, R.id.iam_widget_mic, lit)
          .filterNot { it == R.id.iam_widget_journal && !journal }
      }
      Show.RUNNING -> {
        on += listOf(R.id.iam_widget_title, R.id.iam_widget_timer, R.id.iam_widget_subtitle)
        glyph(v, R.id.iam_widget_glyph, m, lit, on)
        v.setTextViewText(R.id.iam_widget_title, m.name)
        v.setTextViewText(R.id.iam_widget_subtitle, m.label ?: "")
        timer(v, R.id.iam_widget_timer, m)
        if (showStop) {
          on += R.id.iam_widget_stop
          v.setOnClickPendingIntent(R.id.iam_widget_stop, stop(context, m))
          v.setContentDescription(R.id.iam_widget_stop,
            context.getString(R.string.iam_widget_stop_description))
        }
        on += voiceButtons(context, v, R.id.iam_widget_journal, R.id.iam_widget_mic, lit)
          .filterNot { it == R.id.iam_widget_journal && !journal }
      }
      Show.PAUSED -> {
        on += listOf(R.id.iam_widget_glyph, R.id.iam_widget_title, R.id.iam_widget_subtitle)
        v.setImageViewResource(R.id.iam_widget_glyph,
          if (lit) R.drawable.iam_widget_pause_lit else R.drawable.iam_widget_pause)
        v.setTextViewText(R.id.iam_widget_title, m.name)
        v.setTextViewText(R.id.iam_widget_subtitle, m.since)
        // Resume is tied to the same width flag as Stop, so the narrowest row has no Resume while
        // paused.
        if (showStop) {
          on += R.id.iam_widget_resume
          v.setOnClickPendingIntent(R.id.iam_widget_resume, WidgetVoiceService.resumePending(context, RESUME_REQUEST))
          v.setImageViewResource(R.id.iam_widget_resume,
            if (lit) R.drawable.iam_widget_play_lit else R.drawable.iam_widget_play)
        }
        on += voiceButtons(context, v, R.id.iam_widget_journal, R.id.iam_widget_mic, lit)
          .filterNot { it == R.id.iam_widget_journal && !journal }
      }
      Show.IDLE -> {
        on += listOf(R.id.iam_widget_title_quiet, R.id.iam_widget_subtitle)
        v.setTextViewText(R.id.iam_widget_title_quiet, m.name)
        v.setTextViewText(R.id.iam_widget_subtitle, m.since)
        on += voiceButtons(context, v, R.id.iam_widget_journal, R.id.iam_widget_mic, lit)
          .filterNot { it == R.id.iam_widget_journal && !journal }
      }
    }
    visible(v, ROW_VIEWS, on)
    return v
  }

  // -------- say (journal and mic) -----------------------------------------------

  /** The Say row: journal and mic buttons, replaced by the overlay while one is up. */
  private fun say(context: Context, m: WidgetModel, o: WidgetOverlay?, labels: Boolean): RemoteViews {
    val show = showOf(m, o)
    val v = RemoteViews(context.packageName, R.layout.iam_widget_say)
    // The Say row never uses a lit layout, so faceOf is told not to pick a lit face.
    surface(v, faceOf(context, m, o, show, lit = false))
    card(context, v, m, o, show)
    val on = HashSet<Int>()
    when (show) {
      Show.SIGNED_OUT -> {
        on += listOf(R.id.iam_say_signed_out, R.id.iam_say_signin)
        v.setOnClickPendingIntent(R.id.iam_say_signin, link(context, "iam://", HOME_REQUEST))
      }
      Show.LISTENING -> {
        val journal = o?.page == true
        on += listOf(R.id.iam_say_note, R.id.iam_say_title, R.id.iam_say_foot,
          R.id.iam_say_timer, R.id.iam_say_done)
        if (journal) {
          on += R.id.iam_say_glyph
          v.setImageViewResource(R.id.iam_say_glyph, R.drawable.iam_widget_journal)
          v.setTextViewText(R.id.iam_say_title,
            context.getString(R.string.iam_widget_journal_listening_short))
        } else {
          on += R.id.iam_say_dot
          v.setTextViewText(R.id.iam_say_title, o?.title ?: "")
        }
        listenTimer(v, R.id.iam_say_timer, o)
        v.setOnClickPendingIntent(R.id.iam_say_done, WidgetVoiceService.recordPending(context, RECORD_REQUEST))
      }
      Show.NOTE -> {
        o ?: return v
        on += listOf(R.id.iam_say_note, R.id.iam_say_title)
        v.setTextViewText(R.id.iam_say_title, o.title)
        if (o.page) {
          on += R.id.iam_say_glyph
          v.setImageViewResource(R.id.iam_say_glyph,
            if (o.action == WidgetOverlay.Action.UNDO) R.drawable.iam_widget_journal_written
            else R.drawable.iam_widget_journal)
        }
        val buttons = noteButtons(context, v, o, m, R.id.iam_say_undo, R.id.iam_say_throw, 0, 0, false)
        // The foot only appears when the note has an Undo or Throw button to put in it.
        if (buttons.isNotEmpty()) on += buttons + R.id.iam_say_foot
      }
      Show.RUNNING, Show.PAUSED, Show.IDLE -> {
        on += listOf(R.id.iam_say_buttons, R.id.iam_say_journal, R.id.iam_say_mic, R.id.iam_say_mic_icon)
        if (labels) on += listOf(R.id.iam_say_journal_label, R.id.iam_say_mic_label)
        // Read once so the icon and description agree. The taps themselves re-check the grant when
        // built.
        val micCapable = WidgetVoiceService.micGranted(context)
        v.setOnClickPendingIntent(R.id.iam_say_journal, journalTap(context))
        v.setOnClickPendingIntent(R.id.iam_say_mic, mic(context))
        v.setImageViewResource(R.id.iam_say_mic_icon,
          if (micCapable) R.drawable.iam_widget_mic else R.drawable.iam_widget_mic_off)
        v.setContentDescription(R.id.iam_say_mic,
          context.getString(
            if (micCapable) R.string.iam_widget_mic_description
            else R.string.iam_widget_mic_off_description))
      }
    }
    visible(v, SAY_VIEWS, on)
    return v
  }

  // -------- helpers -------------------------------------------------------------

  /** Paints the face's background, if it has one, behind the whole widget. */
  private fun surface(v: RemoteViews, face: Face) {
    // A background of 0 leaves the layout's own. Each draw starts from a fresh RemoteViews, so no
    // earlier background carries over.
    if (face.background != 0) v.setInt(android.R.id.background, "setBackgroundResource", face.background)
  }

  /**
   * The whole card is one tap target: recording while listening, the journal
   * for a journaling note, the running block, or home. Its description reads
   * the overlay's text when one is up.
   */
  private fun card(context: Context, v: RemoteViews, m: WidgetModel, o: WidgetOverlay?, show: Show) {
    // One target for the whole card: listening reopens recording, a journal note opens today's
    // journal, a running block with an id opens that block, and anything else goes home.
    v.setOnClickPendingIntent(android.R.id.background, when {
      show == Show.LISTENING -> WidgetVoiceService.recordPending(context, RECORD_REQUEST)
      show == Show.NOTE && o != null && o.page -> link(context, "iam://journal?day=today", JOURNAL_LINK_REQUEST)
      // A running block without an id falls through to home.
      show == Show.RUNNING && m.blockId != null -> link(context, Links.block(m.blockId), BLOCK_LINK_REQUEST)
      else -> link(context, "iam://", HOME_REQUEST)
    })
    // The overlay's title and line are joined with a space, or the title alone when there is no
    // line. Without an overlay the model's spoken text is read.
    v.setContentDescription(android.R.id.background,
      if (o != null && show != Show.SIGNED_OUT) listOfNotNull(o.title, o.line).joinToString(" ")
      else m.spoken)
  }

  /** The journal and mic buttons, shared by the layouts; returns the ids to show. */
  private fun voiceButtons(context: Context, v: RemoteViews, journal: Int, mic: Int, lit: Boolean): List<Int> {
    v.setOnClickPendingIntent(journal, journalTap(context))
    micButton(context, v, mic, lit)
    return listOf(journal, mic)
  }

  /** The mic button wears its permission: the mic-off glyph and description when it is denied. */
  private fun micButton(context: Context, v: RemoteViews, micId: Int, lit: Boolean) {
    val micCapable = WidgetVoiceService.micGranted(context)
    v.setOnClickPendingIntent(micId, mic(context))
    v.setImageViewResource(micId, when {
      lit && micCapable -> R.drawable.iam_widget_mic_lit
      lit -> R.drawable.iam_widget_mic_off_lit
      micCapable -> R.drawable.iam_widget_mic
      else -> R.drawable.iam_widget_mic_off
    })
    v.setContentDescription(micId,
      context.getString(
        if (micCapable) R.string.iam_widget_mic_description
        else R.string.iam_widget_mic_off_description))
  }

  /**
   * A note's buttons: Undo or Throw when the note carries that action and a ref;
   * otherwise the journal and mic buttons, if the layout has them.
   */
  private fun noteButtons(
    context: Context, v: RemoteViews, o: WidgetOverlay, m: WidgetModel,
    undo: Int, throwAway: Int, journal: Int, mic: Int, lit: Boolean,
  ): List<Int> {
    val ref = o.ref
    // Undo beats Throw. An action without a ref falls through to the journal and mic buttons, as
    // if it had none.
    if (o.action == WidgetOverlay.Action.UNDO && ref != null) {
      v.setOnClickPendingIntent(undo, WidgetVoiceService.undoPending(context, UNDO_REQUEST, ref))
      return listOf(undo)
    }
    if (o.action == WidgetOverlay.Action.THROW && ref != null) {
      v.setOnClickPendingIntent(throwAway, throwPending(context, ref))
      return listOf(throwAway)
    }
    // A journal or mic id of 0 means the layout has no such buttons. The Say row passes 0 for
    // both, so its notes show Undo, Throw or nothing.
    if (journal == 0 || mic == 0) return emptyList()
    return voiceButtons(context, v, journal, mic, lit)
  }

  private fun visible(v: RemoteViews, all: IntArray, on: Set<Int>) {
    // GONE rather than INVISIBLE, so hidden views give up their space and the visible ones close
    // ranks.
    for (id in all) v.setViewVisibility(id, if (on.contains(id)) View.VISIBLE else View.GONE)
  }

  /** The type's glyph, when there is one, added to [on] so the caller shows it. */
  private fun glyph(v: RemoteViews, id: Int, m: WidgetModel, lit: Boolean, on: MutableSet<Int>) {
    // A type with no glyph for this face is not added to on, so the glyph view stays hidden.
    val g = if (lit) typeGlyphLit(m.type) else typeGlyph(m.type)
    if (g == 0) return
    v.setImageViewResource(id, g)
    on += id
  }

  private fun title(v: RemoteViews, id: Int, text: String?, sp: Float, lines: Int) {
    v.setTextViewText(id, text)
    v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp)
    v.setInt(id, "setMaxLines", lines)
  }

  /** The running block's timer, counting from its start; stopped at zero when untimed. */
  private fun timer(v: RemoteViews, id: Int, m: WidgetModel) {
    val started = m.startedAt
    // Chronometer shows elapsedRealtime minus base, so a wall-clock start is turned into that
    // clock. A block started 90 s ago needs a base 90 000 ms before elapsedRealtime.
    if (m.timed && started != null) {
      val base = WidgetModel.chronometerBase(started, System.currentTimeMillis(),
        SystemClock.elapsedRealtime())
      v.setChronometer(id, base, null, true)
    } else {
      // Untimed, or no start known: the base is now and the timer is stopped, so it reads zero.
      v.setChronometer(id, SystemClock.elapsedRealtime(), null, false)
    }
  }

  /** The listening timer, counting up from when listening started (or now, if unknown). */
  private fun listenTimer(v: RemoteViews, id: Int, o: WidgetOverlay?) {
    // A missing or non-positive startedAt is treated as unknown and the timer starts at zero from
    // now.
    val anchor = o?.startedAt?.takeIf { it > 0L } ?: System.currentTimeMillis()
    v.setChronometer(id,
      WidgetModel.chronometerBase(anchor, System.currentTimeMillis(), SystemClock.elapsedRealtime()),
      null, true)
  }

  /** The type's glyph; 0 for a type without one. */
  @DrawableRes internal fun typeGlyph(type: String?): Int = when (type) {
    "focus" -> R.drawable.iam_widget_glyph_focus
    "break" -> R.drawable.iam_widget_glyph_break
    "personal" -> R.drawable.iam_widget_glyph_personal
    "away" -> R.drawable.iam_widget_glyph_away
    "meeting" -> R.drawable.iam_widget_glyph_meeting
    "phone" -> R.drawable.iam_widget_glyph_phone
    "sleep" -> R.drawable.iam_widget_glyph_sleep
    else -> 0
  }

  /** The lit twin of [typeGlyph], for the lit background. */
  @DrawableRes private fun typeGlyphLit(type: String?): Int = when (type) {
    "focus" -> R.drawable.iam_widget_glyph_lit_focus
    "break" -> R.drawable.iam_widget_glyph_lit_break
    "personal" -> R.drawable.iam_widget_glyph_lit_personal
    "phone" -> R.drawable.iam_widget_glyph_lit_phone
    "sleep" -> R.drawable.iam_widget_glyph_lit_sleep
    "meeting" -> R.drawable.iam_widget_glyph_lit_meeting
    else -> 0
  }

  /** The Aura background for the running block's area; 0 when it has none. */
  @DrawableRes private fun areaBackground(area: String?): Int = when (area) {
    "health" -> R.drawable.iam_widget_aura_area_health
    "finance" -> R.drawable.iam_widget_aura_area_finance
    "private" -> R.drawable.iam_widget_aura_area_private
    "misc" -> R.drawable.iam_widget_aura_area_misc
    "work" -> R.drawable.iam_widget_aura_area_work
    "relationships" -> R.drawable.iam_widget_aura_area_relationships
    "knowledge" -> R.drawable.iam_widget_aura_area_knowledge
    else -> 0
  }

  /** The type's lit background; 0 for a type without one. */
  @DrawableRes private fun litBackground(type: String?): Int = when (type) {
    "focus" -> R.drawable.iam_widget_bg_lit_focus
    "break" -> R.drawable.iam_widget_bg_lit_break
    "personal" -> R.drawable.iam_widget_bg_lit_personal
    "phone" -> R.drawable.iam_widget_bg_lit_phone
    "sleep" -> R.drawable.iam_widget_bg_lit_sleep
    "meeting" -> R.drawable.iam_widget_bg_lit_meeting
    else -> 0
  }

  private fun link(context: Context, target: String, requestCode: Int): android.app.PendingIntent =
    PendingIntent.getActivity(context, requestCode, Links.intent(context, target),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

  /** The mic tap: record when the mic is granted, otherwise open Quick Log. */
  private fun mic(context: Context): android.app.PendingIntent =
    if (WidgetVoiceService.micGranted(context)) WidgetVoiceService.recordPending(context, RECORD_REQUEST)
    else quickLog(context)

  /** The journal tap: dictate a journal line when the mic is granted, otherwise open today's journal. */
  private fun journalTap(context: Context): android.app.PendingIntent =
    if (WidgetVoiceService.micGranted(context))
      WidgetVoiceService.journalPending(context, JOURNAL_REQUEST)
    else link(context, "iam://journal?day=today", JOURNAL_LINK_REQUEST)

  /** Stop carries the block it was drawn for. */
  private fun stop(context: Context, m: WidgetModel): android.app.PendingIntent =
    WidgetVoiceService.stopBlockPending(context, STOP_REQUEST, m.blockId)

  /** Throw away: a broadcast carrying the note's ref. */
  private fun throwPending(context: Context, ref: String): android.app.PendingIntent =
    android.app.PendingIntent.getBroadcast(context, THROW_REQUEST,
      Intent(context, IamWidgetRefreshReceiver::class.java)
        .setAction(ACTION_THROW).putExtra(EXTRA_REF, ref),
      android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)

  private fun quickLog(context: Context): android.app.PendingIntent = PendingIntent.getActivity(
    context, CARD_REQUEST, QuickLogActivity.intent(context, "widget"),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  /** The widget kinds and their providers. */
  enum class Kind(val provider: Class<out AppWidgetProvider>) {
    // Order here is the order redrawAll draws the kinds in.
    SMALL(IamSmallWidgetProvider::class.java),
    NOW(IamNowWidgetProvider::class.java),
    ROW(IamWidgetProvider::class.java),
    SAY(IamSayWidgetProvider::class.java),
  }
}
