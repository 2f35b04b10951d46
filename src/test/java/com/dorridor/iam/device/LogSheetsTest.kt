/*
 * Checks the locked log card and the quick log sheet under Robolectric: what each shows, what it
 * starts and when it closes. The card is an activity that starts a record service on launch. The
 * test feeds it results by calling WidgetVoiceService.lockListener directly. Its screen updates
 * run only once the main looper is idled, so each check follows an idle. The sheet side goes
 * through the JS bridge: quickLogNote and quickLogClose are called on IamNative through the Expo
 * host, and the answers and the sheet's window attributes are asserted.
 */
package com.dorridor.iam.device

import android.app.Application
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager.LayoutParams
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LogSheetsTest {
  /**
   * The test casts this to ReactApplication, so the application under test must implement it.
   */
  private val app: Application = RuntimeEnvironment.getApplication()
  private val host = (app as ReactApplication).reactHost as ExpoHost
  /**
   * The argument array is built by string interpolation, so 320.5 is sent as [320.5] and 100 as
   * [100].
   */
  private fun quickLogNote(height: Number) = host.call("IamNative", "quickLogNote", "[$height]")
  private val main = shadowOf(Looper.getMainLooper())

  /**
   * Gathers every view under root whose text or content description matches; an empty list means
   * the words are not shown.
   */
  private fun views(root: View, text: String) = ArrayList<View>().also {
    root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
  }

  /** The card starts a lock take, shows Saved with Undo, and Undo takes the held recording back. */
  @Test fun savedCardUndoesTheTake() {
    // Seeds one kept recording, V1, in the prefs that WidgetVoiceService.kept reads, so Undo has
    // something to take back.
    app.getSharedPreferences("iam_widget_voice", 0).edit()
      .putString("kept", KeptRecording.toJson(listOf(KeptRecording("V1", "file:///v1.m4a", 1L, 2L)))).commit()
    // setup() runs create, start and resume, so a service started at launch is already queued on
    // the shadow application.
    val controller = Robolectric.buildActivity(LockedLogActivity::class.java, LockedLogActivity.intent(app)).setup()
    val card = controller.get()
    val take = shadowOf(app).nextStartedService
    assertEquals("com.dorridor.iam.widget.RECORD" to "lock", take.action to take.getStringExtra("source"))

    // Stands in for the service reporting "kept" for V1; the listener must be set while the card
    // lives.
    WidgetVoiceService.lockListener!!("kept", "V1")
    main.idle()
    val root = card.window.decorView
    assertTrue(views(root, "Saved.").isNotEmpty())
    views(root, "Undo").first().performClick()
    main.idle()
    assertTrue(views(root, "Undone.").isNotEmpty())
    assertTrue(WidgetVoiceService.kept(app).isEmpty())
    // After Undo the card closes by itself; three seconds of looper time cover that delay.
    main.idleFor(Duration.ofSeconds(3))
    assertTrue(card.isFinishing)
    // Destroying the card must clear the static listener.
    controller.destroy()
    assertNull(WidgetVoiceService.lockListener)
  }

  /** Not heard, and a take that could not start, each show their card and close after 3 s. */
  @Test fun notHeardAndFailedCards() {
    for ((outcome, words) in listOf("not_heard" to "Didn't catch that.", "failed" to "The microphone didn't start.")) {
      val card = Robolectric.buildActivity(LockedLogActivity::class.java).setup().get()
      WidgetVoiceService.lockListener!!(outcome, null)
      // At 2 s the card must show its words and still be open; at 3 s it must be finishing.
      main.idleFor(Duration.ofSeconds(2))
      assertTrue(views(card.window.decorView, words).isNotEmpty())
      assertFalse(card.isFinishing)
      main.idleFor(Duration.ofSeconds(1))
      assertTrue(card.isFinishing)
    }
  }

  /** quickLogNote(height) pins the shown sheet to the bottom at that height; quickLogClose ends it. */
  @Test fun quickLogNoteAndClose() {
    // With no sheet shown, the call answers false.
    assertEquals(false, quickLogNote(320.0))
    val intent = QuickLogActivity.intent(app, QuickLogActivity.SOURCE_WIDGET)
    val sheet = Robolectric.buildActivity(QuickLogActivity::class.java, intent).setup().get()
    assertSame(sheet, QuickLogActivity.shown())

    assertEquals(true, quickLogNote(320.5))
    val attrs = sheet.window.attributes
    // The height is taken in dp, scaled by density and rounded: at density 1.0, 320.5 would give
    // 321 px.
    assertEquals(Math.round(320.5 * sheet.resources.displayMetrics.density).toInt(), attrs.height)
    assertEquals(Gravity.BOTTOM, attrs.gravity)
    // Both flags must be set: touches outside the sheet pass through and the window does not take
    // focus.
    assertTrue(attrs.flags and LayoutParams.FLAG_NOT_TOUCH_MODAL != 0 && attrs.flags and LayoutParams.FLAG_NOT_FOCUSABLE != 0)

    host.call("IamNative", "quickLogClose")
    assertTrue(sheet.isFinishing)
    // After closing, the call answers false again and no sheet is registered as shown.
    assertEquals(false, quickLogNote(100))
    assertFalse(QuickLogActivity.shown() != null)
  }
}
