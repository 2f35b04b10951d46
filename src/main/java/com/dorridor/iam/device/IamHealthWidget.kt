package com.dorridor.iam.device

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/**
 * The two health widgets, body and meds, on one layout. The app sends each its JSON:
 * `{"title", "rows": [{"name", "sub", "text", "pill", "check", "btn"}]}`, up to five rows;
 * every key is optional. `check` (true/false) shows a ticked or open check, `btn` is the
 * iam:// link the row's button opens. The providers are off until health is turned on.
 */
object IamHealthWidget {
    enum class Which(val provider: Class<out AppWidgetProvider>, val label: Int, val empty: Int) {
        BODY(IamBodyWidgetProvider::class.java, R.string.iam_widget_body_label, R.string.iam_widget_body_empty),
        MEDS(IamMedsWidgetProvider::class.java, R.string.iam_widget_meds_label, R.string.iam_widget_meds_empty),
    }

    private const val PREFS = "iam_health_widget"
    /** Row i's button takes request BUTTON_REQUEST + 10 × kind + i; the card takes the one before. */
    private const val BUTTON_REQUEST = 40

    private val ROW = intArrayOf(R.id.iam_hw_row0, R.id.iam_hw_row1, R.id.iam_hw_row2, R.id.iam_hw_row3, R.id.iam_hw_row4)
    private val NAME = intArrayOf(R.id.iam_hw_name0, R.id.iam_hw_name1, R.id.iam_hw_name2, R.id.iam_hw_name3, R.id.iam_hw_name4)
    private val SUB = intArrayOf(R.id.iam_hw_sub0, R.id.iam_hw_sub1, R.id.iam_hw_sub2, R.id.iam_hw_sub3, R.id.iam_hw_sub4)
    private val LINE = intArrayOf(R.id.iam_hw_line0, R.id.iam_hw_line1, R.id.iam_hw_line2, R.id.iam_hw_line3, R.id.iam_hw_line4)
    private val TEXT = intArrayOf(R.id.iam_hw_text0, R.id.iam_hw_text1, R.id.iam_hw_text2, R.id.iam_hw_text3, R.id.iam_hw_text4)
    private val PILL = intArrayOf(R.id.iam_hw_pill0, R.id.iam_hw_pill1, R.id.iam_hw_pill2, R.id.iam_hw_pill3, R.id.iam_hw_pill4)
    private val CHECK = intArrayOf(R.id.iam_hw_check0, R.id.iam_hw_check1, R.id.iam_hw_check2, R.id.iam_hw_check3, R.id.iam_hw_check4)
    private val BTN = intArrayOf(R.id.iam_hw_btn0, R.id.iam_hw_btn1, R.id.iam_hw_btn2, R.id.iam_hw_btn3, R.id.iam_hw_btn4)

    fun setState(context: Context, which: Which, json: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(which.name, json).apply()
        draw(context, which)
    }

    fun placed(context: Context, which: Which): Boolean = ids(context, which).isNotEmpty()

    /** Shows or hides both widgets in the picker. */
    fun setEnabled(context: Context, on: Boolean) {
        for (which in Which.entries) context.packageManager.setComponentEnabledSetting(
            ComponentName(context, which.provider),
            if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    fun redrawAll(context: Context) = Which.entries.forEach { draw(context, it) }

    internal fun draw(context: Context, which: Which) {
        val ids = ids(context, which)
        if (ids.isNotEmpty()) AppWidgetManager.getInstance(context)?.updateAppWidget(ids, views(context, which))
    }

    private fun ids(context: Context, which: Which): IntArray =
        AppWidgetManager.getInstance(context)?.getAppWidgetIds(ComponentName(context, which.provider)) ?: IntArray(0)

    private fun views(context: Context, which: Which): RemoteViews {
        val o = try {
            JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(which.name, null) ?: "{}")
        } catch (_: Exception) { JSONObject() }
        val v = RemoteViews(context.packageName, R.layout.iam_widget_health)
        v.setOnClickPendingIntent(android.R.id.background, link(context, Links.HOME, BUTTON_REQUEST - 1 - which.ordinal))
        v.setTextViewText(R.id.iam_hw_title, text(o, "title") ?: context.getString(which.label))
        v.setTextViewText(R.id.iam_hw_empty, context.getString(which.empty))
        val rows = o.optJSONArray("rows")
        val count = minOf(rows?.length() ?: 0, ROW.size)
        v.setViewVisibility(R.id.iam_hw_empty, if (count == 0) View.VISIBLE else View.GONE)
        for (i in ROW.indices) {
            val row = if (i < count) rows?.optJSONObject(i) else null
            v.setViewVisibility(ROW[i], if (row == null) View.GONE else View.VISIBLE)
            if (row == null) continue
            // The rule separates a row from the one above it.
            v.setViewVisibility(LINE[i], if (i > 0) View.VISIBLE else View.GONE)
            for ((ids, key) in listOf(NAME to "name", SUB to "sub", TEXT to "text", PILL to "pill")) {
                val value = text(row, key)
                v.setViewVisibility(ids[i], if (value == null) View.GONE else View.VISIBLE)
                v.setTextViewText(ids[i], value)
            }
            val check = if (row.has("check") && !row.isNull("check")) row.optBoolean("check") else null
            v.setViewVisibility(CHECK[i], if (check == null) View.GONE else View.VISIBLE)
            if (check != null) v.setImageViewResource(CHECK[i],
                if (check) R.drawable.iam_widget_health_tick else R.drawable.iam_widget_health_check)
            val btn = text(row, "btn")
            v.setViewVisibility(BTN[i], if (btn == null) View.GONE else View.VISIBLE)
            if (btn != null) v.setOnClickPendingIntent(BTN[i], link(context, btn, BUTTON_REQUEST + 10 * which.ordinal + i))
        }
        return v
    }

    private fun text(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).trim().ifEmpty { null }

    private fun link(context: Context, uri: String, request: Int): PendingIntent = PendingIntent.getActivity(
        context, request, Links.intent(context, uri), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}

open class IamHealthWidgetProvider(private val which: IamHealthWidget.Which) : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = IamHealthWidget.draw(context, which)
}

class IamBodyWidgetProvider : IamHealthWidgetProvider(IamHealthWidget.Which.BODY)

class IamMedsWidgetProvider : IamHealthWidgetProvider(IamHealthWidget.Which.MEDS)
