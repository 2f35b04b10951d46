package com.dorridor.iam.device

import android.view.Gravity
import android.view.WindowManager.LayoutParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuickLogTest {
  private val quickLogNote = IamNativeModuleDefinitionLambda101InlinedFunction37()

  /** quickLogNote(height) pins the shown sheet to the bottom at that height; quickLogClose ends it. */
  @Test fun quickLogNoteAndClose() {
    assertEquals(false, quickLogNote(arrayOf(320.0)))
    val intent = QuickLogActivity.intent(RuntimeEnvironment.getApplication(), QuickLogActivity.SOURCE_WIDGET)
    val sheet = Robolectric.buildActivity(QuickLogActivity::class.java, intent).setup().get()
    assertSame(sheet, QuickLogActivity.shown())

    assertEquals(true, quickLogNote(arrayOf(320.5)))
    val attrs = sheet.window.attributes
    assertEquals(Math.round(320.5 * sheet.resources.displayMetrics.density).toInt(), attrs.height)
    assertEquals(Gravity.BOTTOM, attrs.gravity)
    assertTrue(attrs.flags and LayoutParams.FLAG_NOT_TOUCH_MODAL != 0 && attrs.flags and LayoutParams.FLAG_NOT_FOCUSABLE != 0)

    QuickLogActivity.shown()?.close()
    assertTrue(sheet.isFinishing)
    assertEquals(false, quickLogNote(arrayOf(100)))
    assertFalse(QuickLogActivity.shown() != null)
  }
}
