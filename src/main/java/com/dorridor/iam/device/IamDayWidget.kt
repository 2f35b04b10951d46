package com.dorridor.iam.device

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate

/**
 * The day widget: "Your day so far" as pieces along the day arc, with the top three
 * entries under it. Drawn from the day JSON the app sends ([DayModel]); dark in the sky
 * the day theme picks for now (see [WidgetLook]).
 */
object IamDayWidget {
    private const val PREFS = "iam_day_widget"
    private const val KEY_DAY = "day"
    private const val TIMELINE_REQUEST = 23

    private val ROWS = intArrayOf(R.id.iam_day_row1, R.id.iam_day_row2, R.id.iam_day_row3)
    private val GLYPHS = intArrayOf(R.id.iam_day_glyph1, R.id.iam_day_glyph2, R.id.iam_day_glyph3)
    private val NAMES = intArrayOf(R.id.iam_day_name1, R.id.iam_day_name2, R.id.iam_day_name3)
    private val TIMES = intArrayOf(R.id.iam_day_time1, R.id.iam_day_time2, R.id.iam_day_time3)

    fun setState(context: Context, json: String) {
        prefs(context).edit().putString(KEY_DAY, json).apply()
        redrawAll(context)
    }

    fun placed(context: Context): Boolean = ids(context).isNotEmpty()

    fun redrawAll(context: Context) {
        val ids = ids(context)
        if (ids.isNotEmpty()) AppWidgetManager.getInstance(context)?.updateAppWidget(ids, views(context))
    }

    private fun ids(context: Context): IntArray =
        AppWidgetManager.getInstance(context)?.getAppWidgetIds(ComponentName(context, IamDayWidgetProvider::class.java))
            ?: IntArray(0)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun views(context: Context): RemoteViews {
        val m = DayModel.of(prefs(context).getString(KEY_DAY, null),
            context.getSharedPreferences(IamWidget.PREFS, Context.MODE_PRIVATE).getString(IamWidget.KEY_STATE, null))
        val v = RemoteViews(context.packageName, if (dark(context)) R.layout.iam_widget_day_lit else R.layout.iam_widget_day)
        v.setOnClickPendingIntent(android.R.id.background, PendingIntent.getActivity(context, TIMELINE_REQUEST,
            Links.intent(context, Links.TIMELINE), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        v.setContentDescription(android.R.id.background, m.spoken)
        v.setTextViewText(R.id.iam_day_title, context.getString(R.string.iam_widget_day_title))
        val empty = m.emptyOn(LocalDate.now().toString())
        // Signed out says so with a hint; a stale or empty day says nothing is logged yet.
        v.setTextViewText(R.id.iam_day_empty, context.getString(
            if (m.signedOut) R.string.iam_widget_day_signed_out else R.string.iam_widget_day_empty))
        if (m.signedOut) v.setTextViewText(R.id.iam_day_hint, context.getString(R.string.iam_widget_day_signed_out_hint))
        v.setViewVisibility(R.id.iam_day_empty, if (empty) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.iam_day_hint, if (empty && m.signedOut) View.VISIBLE else View.GONE)
        v.setViewVisibility(R.id.iam_day_at, if (empty) View.GONE else View.VISIBLE)
        v.setViewVisibility(R.id.iam_day_arc, if (empty) View.GONE else View.VISIBLE)
        v.setTextViewText(R.id.iam_day_at, m.at)
        if (!empty) v.setImageViewBitmap(R.id.iam_day_arc, arc(context, m, WidgetLook.isAura(context)))
        for (i in ROWS.indices) {
            val top = m.top.getOrNull(i)?.takeIf { !empty }
            v.setViewVisibility(ROWS[i], if (top == null) View.GONE else View.VISIBLE)
            if (top == null) continue
            val glyph = IamWidget.typeGlyph(top.type)
            if (glyph != 0) v.setImageViewResource(GLYPHS[i], glyph)
            v.setViewVisibility(GLYPHS[i], if (glyph != 0) View.VISIBLE else View.GONE)
            v.setTextViewText(NAMES[i], top.title)
            v.setTextViewText(TIMES[i], top.duration)
        }
        return v
    }

    /** Whether the day theme's form is dark now: a dark aura sky, or classic dark. */
    private fun dark(context: Context): Boolean {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val form = FloaterForm.formAt(WidgetLook.isAura(context), WidgetLook.theme(context), Sky.minuteNow(),
            WidgetLook.sun(context), night)
        return form == "dark" || Sky.isDark(form)
    }

    /**
     * The arc in its 368×112 box: the whole day as a faint track, each piece over it in its
     * area's colour under aura (else its type's), pencilled pieces half strength, and a dot at now.
     */
    private fun arc(context: Context, m: DayModel, aura: Boolean): Bitmap {
        val scale = context.resources.displayMetrics.density
        val bitmap = Bitmap.createBitmap((DayArc.W * scale).toInt(), (DayArc.H * scale).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { scale(scale, scale) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 8f; strokeCap = Paint.Cap.ROUND
        }
        fun along(from: Int, to: Int) = Path().apply {
            for (minute in from..to) DayArc.point(DayArc.t(minute)).let {
                if (minute == from) moveTo(it[0], it[1]) else lineTo(it[0], it[1])
            }
        }
        paint.color = context.getColor(R.color.iam_widget_line)
        canvas.drawPath(along(DayArc.FROM, DayArc.TO), paint)
        for (p in m.arc) {
            paint.color = context.getColor(pieceColour(p, aura))
            paint.alpha = if (p.pencil) 128 else 255
            canvas.drawPath(along(p.from, p.to), paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = context.getColor(R.color.iam_widget_accent)
        DayArc.point(DayArc.t(m.minute)).let { canvas.drawCircle(it[0], it[1], 7f, paint) }
        return bitmap
    }

    private fun pieceColour(p: DayModel.Piece, aura: Boolean): Int = when (if (aura) p.area else null) {
        "health" -> R.color.iam_widget_aura_health
        "finance" -> R.color.iam_widget_aura_finance
        "private" -> R.color.iam_widget_aura_private
        "misc" -> R.color.iam_widget_aura_misc
        "work" -> R.color.iam_widget_aura_work
        "relationships" -> R.color.iam_widget_aura_relationships
        "knowledge" -> R.color.iam_widget_aura_knowledge
        else -> when (p.type) {
            "focus" -> R.color.iam_widget_type_focus
            "break" -> R.color.iam_widget_type_break
            "personal" -> R.color.iam_widget_type_personal
            "away" -> R.color.iam_widget_type_away
            "meeting" -> R.color.iam_widget_type_meeting
            "phone" -> R.color.iam_widget_type_phone
            "sleep" -> R.color.iam_widget_type_sleep
            else -> R.color.iam_widget_muted
        }
    }
}

/** The day widget's provider; the first placed and the last removed re-arm the light alarm. */
class IamDayWidgetProvider : android.appwidget.AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        manager.updateAppWidget(ids, IamDayWidget.views(context))

    override fun onEnabled(context: Context) = IamWidget.redrawAll(context)

    override fun onDisabled(context: Context) = IamWidget.redrawAll(context)
}
