/*
 * Tests the IamGlance module through the app's ExpoHost while a MainActivity is set up. It covers
 * watch taps delivered to NativeTapService, glasses calls that reach the MetaGlasses bridge, and
 * speakLine against Robolectric's TextToSpeech shadow. HostReport records what reaches JS, and
 * events filters it by event name. setUp clears HostReport only after the activity is set up and
 * the looper idled, so nothing from startup is counted.
 */
package com.dorridor.iam.glance

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.dorridor.iam.MainActivity
import com.dorridor.iam.glasses.MetaGlasses
import com.facebook.react.ReactApplication
import com.google.android.gms.wearable.MessageEvent
import expo.modules.ExpoHost
import expo.modules.HostReport
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class GlanceTest {
  private lateinit var app: Application
  private lateinit var host: ExpoHost
  private lateinit var main: ActivityController<MainActivity>

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    // setup drives create, start and resume; idling the main looper then runs what was posted
    // during that.
    main = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    host = (app as ReactApplication).reactHost as ExpoHost
    HostReport.clear()
  }

  /**
   * Builds a fresh NativeTapService each time and hands it a message from the node "watch-node",
   * with the data encoded as UTF-8 bytes.
   */
  private fun tap(path: String, data: String) =
      Robolectric.buildService(NativeTapService::class.java).create().get().onMessageReceived(
          object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getData() = data.toByteArray()
            override fun getSourceNodeId() = "watch-node"
          })

  /**
   * Entries sent to JS whose target is "IamGlance." followed by the event name.
   */
  private fun events(name: String) = HostReport.entries.filter { it.target == "IamGlance.$name" }

  @Test
  fun watchTapIsKeptHeardAndTakenOnce() {
    tap("/iam/tap", """{"type":"meds","at":5}""")
    assertEquals(1, events("onNativeTap").size)
    // takeNativeTaps returns the queued taps with "source":"watch" added and empties the queue, so
    // the next call gives "[]".
    assertEquals("""[{"type":"meds","at":5,"source":"watch"}]""", host.call("IamGlance", "takeNativeTaps"))
    assertEquals("[]", host.call("IamGlance", "takeNativeTaps"))
  }

  @Test
  fun otherPathsTypesAndPayloadsAreDropped() {
    // A wrong path, the type "steps" and a non-JSON payload are each dropped: no event fires and
    // nothing is queued.
    tap("/iam/other", """{"type":"meds","at":5}""")
    tap("/iam/tap", """{"type":"steps","at":5}""")
    tap("/iam/tap", "not json")
    assertEquals("[]", host.call("IamGlance", "takeNativeTaps"))
    assertTrue(events("onNativeTap").isEmpty())
  }

  @Test
  fun glassesNeedAnActivityAndPickedActionsReachJs() {
    // With the only activity destroyed, glassesConnect returns false and glassesCapture returns
    // null.
    main.pause().stop().destroy()
    assertEquals(false, host.call("IamGlance", "glassesConnect"))
    assertNull(host.call("IamGlance", "glassesCapture"))

    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(true, host.call("IamGlance", "glassesConnect"))
    // The card JSON is quoted into a JSON string and wrapped as a one-element argument array.
    host.call("IamGlance", "glassesShow", JSONObject.quote("""{"title":"Stand-up","actions":[{"id":"done"}]}""").let { "[$it]" })
    (GlassesBridge.load(app) as MetaGlasses).pick("done")
    // pick("done") matches the shown card's action, so the bridge's callback fires and JS gets
    // onGlassesAction with the detail {"id":"done"}.
    assertEquals(listOf("""{"id":"done"}"""), events("onGlassesAction").map { it.detail })
  }

  @Test
  fun lineWaitsForTheEngineThenSpeaksAtOnce() {
    host.call("IamGlance", "speakLine", """["hello"]""")
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // A line sent before the engine reports ready is held rather than spoken.
    assertNull(tts.lastSpokenText)
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    // A successful onInit speaks the held line; from then on, each line is spoken as soon as it
    // arrives.
    assertEquals("hello", tts.lastSpokenText)
    host.call("IamGlance", "speakLine", """["next"]""")
    assertEquals(listOf("hello", "next"), tts.spokenTextList)
  }
}
