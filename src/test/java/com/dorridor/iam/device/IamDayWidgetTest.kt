/*
 * Robolectric tests for the day widget. Each widget test places the widget through the shadow
 * AppWidgetManager, pushes a day payload through the IamNative bridge, and then reads the drawn
 * views back from the shadow. The last test skips the widget and checks DayArc's
 * minute-to-position mapping and DayModel.parse's filtering directly.
 */
package com.dorridor.iam.device

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class IamDayWidgetTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))

  private val host get() = (app as ReactApplication).reactHost as ExpoHost
  /**
   * Wraps the arguments in a JSON array and passes them as one string to the host's IamNative
   * module. The result is whatever the host returns, so a test can compare it with true.
   */
  private fun js(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())
  private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()
  private fun shown(root: View, id: Int) = root.findViewById<View>(id)!!.visibility == View.VISIBLE
  /**
   * Builds a payload for the given date. It has two top entries: the second one's type "nope" has
   * no glyph, so glyph2 stays hidden, and since there is no third entry, row3 stays hidden.
   */
  private fun day(day: String) = """{"state":"day","day":"$day","minute":900,"at":"at 15:00",
    "arc":[{"from":480,"to":600,"type":"focus"}],
    "top":[{"title":"Deep work","duration":"2h","type":"focus"},{"title":"Walk","duration":"30m","type":"nope"}]}"""

  @Test
  fun todaysDayDrawsItsRowsAndArc() {
    val id = widgets.createWidget(IamDayWidgetProvider::class.java, R.layout.iam_widget_day)
    assertEquals(true, js("hasDayWidget"))
    // Today's date keeps the payload current; the next test passes a past date to get the prompt
    // instead.
    js("setDayWidget", day(LocalDate.now().toString()))
    val v = widgets.getViewFor(id)
    assertEquals("at 15:00", text(v, R.id.iam_day_at))
    assertEquals("Deep work", text(v, R.id.iam_day_name1))
    assertTrue(shown(v, R.id.iam_day_arc) && shown(v, R.id.iam_day_glyph1) && shown(v, R.id.iam_day_row2))
    // A type without a glyph hides it; a third entry that is not there hides its row.
    assertFalse(shown(v, R.id.iam_day_glyph2) || shown(v, R.id.iam_day_row3) || shown(v, R.id.iam_day_empty))
  }

  @Test
  fun aStaleOrSignedOutDayShowsThePrompt() {
    val id = widgets.createWidget(IamDayWidgetProvider::class.java, R.layout.iam_widget_day)
    js("setDayWidget", day("2001-01-01"))
    var v = widgets.getViewFor(id)
    assertEquals(app.getString(R.string.iam_widget_day_empty), text(v, R.id.iam_day_empty))
    assertFalse(shown(v, R.id.iam_day_row1) || shown(v, R.id.iam_day_arc) || shown(v, R.id.iam_day_hint))
    // After this second push the same empty slot switches to the signed-out text, and the hint
    // appears, which the stale case kept hidden.
    js("setDayWidget", "")
    v = widgets.getViewFor(id)
    assertEquals(app.getString(R.string.iam_widget_day_signed_out), text(v, R.id.iam_day_empty))
    assertTrue(shown(v, R.id.iam_day_hint))
  }

  @Test
  fun theArcPlacesMinutesAndTheModelKeepsOnlyDrawablePieces() {
    // Minute 300 maps to 0 and minute 1440 maps to 1, so the arc spans the 1140 minutes from 05:00
    // to midnight.
    assertEquals(0f to 1f, DayArc.t(300) to DayArc.t(1440))
    // Halfway along the arc lands at (184, 40).
    val top = DayArc.point(0.5f)
    assertEquals(184f, top[0], 0.01f)
    assertEquals(40f, top[1], 0.01f)
    // Minute 2000 is clamped to 1440. The 600–600 and -1–9 pieces are dropped, and 1380–1500 is
    // cut to 1380–1440 while keeping its type and its pencil flag.
    val m = DayModel.parse("""{"state":"day","minute":2000,"arc":[{"from":600,"to":600},{"from":-1,"to":9},
      {"from":1380,"to":1500,"type":"sleep","pencil":true}],"top":[{"title":"a"},{"duration":"1h"},{"title":"c"},{"title":"d"}]}""")
    assertEquals(listOf(DayModel.Piece(1380, 1440, "sleep", null, true)), m.arc)
    // Only the first three slots count, and the untitled one is not refilled.
    assertEquals(listOf("a", "c"), m.top.map { it.title })
    assertEquals(1440, m.minute)
  }
}
