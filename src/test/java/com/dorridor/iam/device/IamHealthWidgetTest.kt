/*
 * Tests for the body and meds health widgets. Both share one layout but hold separate state,
 * chosen by the kind string given to setHealthWidget. The second test checks that setHealthWidgets
 * enables or disables both providers' components in the PackageManager, which controls whether
 * they are offered.
 */
package com.dorridor.iam.device

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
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

@RunWith(RobolectricTestRunner::class)
class IamHealthWidgetTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))

  private val host get() = (app as ReactApplication).reactHost as ExpoHost
  private fun js(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())
  private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()
  private fun shown(root: View, id: Int) = root.findViewById<View>(id)!!.visibility == View.VISIBLE

  @Test
  fun eachKindDrawsItsOwnRows() {
    // Both providers draw the same iam_widget_health layout, so the same iam_hw_* ids are read
    // from each placed widget.
    val body = widgets.createWidget(IamBodyWidgetProvider::class.java, R.layout.iam_widget_health)
    val meds = widgets.createWidget(IamMedsWidgetProvider::class.java, R.layout.iam_widget_health)
    assertEquals(true, js("hasHealthWidget", "body"))
    // The first row carries sub, text and pill but no check or btn. The second row carries check
    // and btn but no sub. The assertions below expect each absent field to be hidden, a line to
    // show only for the second row, and no third row.
    js("setHealthWidget", "body", """{"title":"Today","rows":[
      {"name":"Weight","sub":"this morning","text":"72.4 kg","pill":"-0.3"},
      {"name":"Vitamin D","check":true,"btn":"iam://health"}]}""")
    val v = widgets.getViewFor(body)
    assertEquals("Today", text(v, R.id.iam_hw_title))
    assertEquals("72.4 kg", text(v, R.id.iam_hw_text0))
    assertTrue(shown(v, R.id.iam_hw_row1) && shown(v, R.id.iam_hw_line1) && shown(v, R.id.iam_hw_check1))
    assertFalse(shown(v, R.id.iam_hw_check0) || shown(v, R.id.iam_hw_btn0) || shown(v, R.id.iam_hw_sub1))
    assertFalse(shown(v, R.id.iam_hw_line0) || shown(v, R.id.iam_hw_row2))
    // Tapping the second row's button starts an activity whose data is that row's btn string.
    v.findViewById<View>(R.id.iam_hw_btn1)!!.performClick()
    assertEquals("iam://health", shadowOf(app).nextStartedActivity.dataString)
    // Meds keeps its own, empty, state.
    val m = widgets.getViewFor(meds)
    // Meds was never pushed, so it falls back to its label as title and its empty text.
    assertEquals(app.getString(R.string.iam_widget_meds_label), text(m, R.id.iam_hw_title))
    assertEquals(app.getString(R.string.iam_widget_meds_empty), text(m, R.id.iam_hw_empty))
    assertFalse(shown(m, R.id.iam_hw_row0))
  }

  @Test
  fun healthWidgetsAreOfferedOnlyWhenTurnedOn() {
    // Turning the widgets on and then off proves that disabling works after enabling, not only
    // from the default.
    for (on in listOf(true, false)) {
      js("setHealthWidgets", on)
      for (p in listOf(IamBodyWidgetProvider::class.java, IamMedsWidgetProvider::class.java)) assertEquals(
        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        app.packageManager.getComponentEnabledSetting(ComponentName(app, p)))
    }
  }
}
