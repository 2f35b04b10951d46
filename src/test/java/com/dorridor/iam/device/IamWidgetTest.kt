/*
 * Robolectric tests for the now-card widgets: the now, small, row and say kinds. A state JSON is
 * pushed either through the IamNative bridge or through IamWidget.setState, and each placed widget
 * is redrawn from it. Notes from widgetNote or widgetShow overlay that state until an
 * ACTION_NOTE_OVER alarm, a timeout or widgetClear ends them. A separate ACTION_LIGHT alarm is
 * armed according to the chosen look, and its broadcast redraws from the state stored in
 * IamWidget.PREFS under KEY_STATE.
 */
package com.dorridor.iam.device

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class IamWidgetTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * Shadowed so the tests can read and fire the alarms the widgets schedule.
   */
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  private val host get() = (app as ReactApplication).reactHost as ExpoHost
  private fun js(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())
  private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()
  private fun shown(root: View, id: Int) = root.findViewById<View>(id)!!.visibility == View.VISIBLE
  private fun click(root: View, id: Int) = root.findViewById<View>(id)!!.performClick()
  /**
   * Returns the first scheduled alarm whose pending intent carries ACTION_LIGHT, or null when none
   * is armed.
   */
  private fun lightAlarm() = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == WidgetLook.ACTION_LIGHT }

  @Test
  fun stateDrawsTheNowCardAndItsTapsReachTheirTargets() {
    val id = widgets.createWidget(IamNowWidgetProvider::class.java, R.layout.iam_widget_now)
    // startedAt is one minute in the past, so the card shows a running timer.
    js("setWidgetState", """{"state":"running","name":"Write","blockId":"b1","startedAt":${System.currentTimeMillis() - 60_000}}""")
    val v = widgets.getViewFor(id)
    assertEquals("Write", text(v, R.id.iam_now_title))
    assertTrue(shown(v, R.id.iam_now_timer) && shown(v, R.id.iam_now_group))

    click(v, R.id.iam_now_stop)
    // Stop sends a broadcast that carries the block id from the state.
    assertEquals("b1", shadowOf(app).broadcastIntents.last().getStringExtra("blockId"))
    // Without the mic the mic opens Quick Log; with it, it records.
    click(v, R.id.iam_now_mic)
    assertEquals(QuickLogActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // After the grant, the test redraws so the mic button is rebuilt before it is tapped again.
    IamWidget.redrawAll(app)
    click(widgets.getViewFor(id), R.id.iam_now_mic)
    assertEquals(WidgetVoiceService.ACTION_RECORD, shadowOf(app).nextStartedService.action)
  }

  @Test
  fun everyKindDrawsSignedOutAndIdle() {
    val small = widgets.createWidget(IamSmallWidgetProvider::class.java, R.layout.iam_widget_small)
    val row = widgets.createWidget(IamWidgetProvider::class.java, R.layout.iam_widget)
    val say = widgets.createWidget(IamSayWidgetProvider::class.java, R.layout.iam_widget_say)
    // A single state push reaches all three placed kinds at once.
    js("setWidgetState", """{"state":"signed_out","name":"You're signed out"}""")
    assertTrue(shown(widgets.getViewFor(small), R.id.iam_small_signin))
    assertTrue(shown(widgets.getViewFor(row), R.id.iam_widget_signin))
    assertTrue(shown(widgets.getViewFor(say), R.id.iam_say_signed_out))

    js("setWidgetState", """{"state":"idle","name":"Nothing running"}""")
    assertEquals("Nothing running", text(widgets.getViewFor(small), R.id.iam_small_title_quiet))
    assertTrue(shown(widgets.getViewFor(say), R.id.iam_say_buttons))
    // The whole say widget's background is a tap target; while idle it opens the app's root link.
    click(widgets.getViewFor(say), android.R.id.background)
    assertEquals("iam://", shadowOf(app).nextStartedActivity.dataString)
  }

  /** The app's classes are instrumented here, so their wall clock follows the looper's. */
  @Test
  @Config(instrumentedPackages = ["com.dorridor.iam"])
  fun aNoteOverlaysTheWidgetUntilItAgesOut() {
    val id = widgets.createWidget(IamWidgetProvider::class.java, R.layout.iam_widget)
    IamWidget.setState(app, """{"state":"idle","name":"Nothing running"}""")
    // The note's text replaces the card title and arms a note-over alarm to end it.
    js("widgetNote", "Logged", null)
    assertEquals("Logged", text(widgets.getViewFor(id), R.id.iam_widget_title))
    assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == IamWidget.ACTION_NOTE_OVER })
    // The shortest hold a JS note may ask for.
    js("widgetShow", """{"title":"Logged","ms":1000}""")
    // Running the looper 100 ms past the 1000 ms hold brings back the quiet title, showing the
    // note has aged out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
    assertTrue(shown(widgets.getViewFor(id), R.id.iam_widget_title_quiet))
  }

  @Test
  fun widgetClearDropsTheNote() {
    val id = widgets.createWidget(IamWidgetProvider::class.java, R.layout.iam_widget)
    IamWidget.setState(app, """{"state":"idle","name":"Nothing running"}""")
    js("widgetShow", """{"title":"Logged"}""")
    // While the note shows, the quiet title stays hidden.
    assertFalse(shown(widgets.getViewFor(id), R.id.iam_widget_title_quiet))
    js("widgetClear")
    assertTrue(shown(widgets.getViewFor(id), R.id.iam_widget_title_quiet))
  }

  @Test
  fun undoAndThrowCarryTheNotesRef() {
    val id = widgets.createWidget(IamSmallWidgetProvider::class.java, R.layout.iam_widget_small)
    IamWidget.setState(app, """{"state":"idle"}""")
    // The undo action's ref is passed to the voice service as EXTRA_REF.
    js("widgetShow", """{"title":"Kept","action":{"kind":"undo","ref":"r1"}}""")
    click(widgets.getViewFor(id), R.id.iam_small_undo)
    assertEquals("r1", shadowOf(app).nextStartedService.getStringExtra(WidgetVoiceService.EXTRA_REF))

    js("widgetShow", """{"title":"Heard","action":{"kind":"throw","ref":"r2"}}""")
    // A throw note hides the acts row. Its throw button broadcasts the ref, and once the looper
    // runs, the title reads the thrown text.
    assertFalse(shown(widgets.getViewFor(id), R.id.iam_small_acts))
    click(widgets.getViewFor(id), R.id.iam_small_throw)
    assertEquals("r2", shadowOf(app).broadcastIntents.last().getStringExtra(IamWidget.EXTRA_REF))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(app.getString(R.string.iam_widget_thrown), text(widgets.getViewFor(id), R.id.iam_small_title))
  }

  @Test
  fun theLookArmsTheLightAlarmAndItsBroadcastRedraws() {
    val id = widgets.createWidget(IamSmallWidgetProvider::class.java, R.layout.iam_widget_small)
    IamWidget.setState(app, """{"state":"idle","name":"Nothing running"}""")
    // Aura is the default: a placed widget follows the next light.
    assertEquals(Sky.nextLightAt(System.currentTimeMillis(), Calendar.getInstance()), lightAlarm()!!.triggerAtTime)
    // Classic with no day widget: nothing to follow.
    js("setLook", WidgetLook.CLASSIC)
    assertNull(lightAlarm())
    // Classic with the day widget placed: the day's end.
    widgets.createWidget(IamDayWidgetProvider::class.java, R.layout.iam_widget_day)
    // Redrawing after the day widget is placed moves the light alarm from nothing to the next
    // midnight.
    IamWidget.redrawAll(app, true)
    assertEquals(Sky.nextMidnight(System.currentTimeMillis(), Calendar.getInstance()), lightAlarm()!!.triggerAtTime)

    // The paused state is written straight to the prefs with no redraw, so only the light
    // broadcast can make the widget draw it; commit() finishes the write before the alarm fires.
    app.getSharedPreferences(IamWidget.PREFS, Context.MODE_PRIVATE).edit().putString(IamWidget.KEY_STATE, """{"state":"paused"}""").commit()
    alarms.fireAlarm(lightAlarm()!!)
    // The alarm's broadcast is handled on the main looper, so the looper must run before the view
    // is read.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shown(widgets.getViewFor(id), R.id.iam_small_title))
  }
}
