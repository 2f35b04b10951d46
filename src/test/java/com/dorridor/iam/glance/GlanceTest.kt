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
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class GlanceTest {
  private lateinit var app: Application
  private lateinit var host: ExpoHost

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(Looper.getMainLooper()).idle()
    host = (app as ReactApplication).reactHost as ExpoHost
    HostReport.clear()
  }

  private fun tap(path: String, data: String) =
      Robolectric.buildService(NativeTapService::class.java).create().get().onMessageReceived(
          object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getData() = data.toByteArray()
            override fun getSourceNodeId() = "watch-node"
          })

  private fun events(name: String) = HostReport.entries.filter { it.target == "IamGlance.$name" }

  @Test
  fun setGlanceReturns() {
    assertEquals(Unit, host.call("IamGlance", "setGlance", """["{\"now\":\"walk\"}"]"""))
  }

  @Test
  fun watchTapIsKeptHeardAndTakenOnce() {
    tap("/iam/tap", """{"type":"meds","at":5}""")
    assertEquals(1, events("onNativeTap").size)
    assertEquals("""[{"type":"meds","at":5,"source":"watch"}]""", host.call("IamGlance", "takeNativeTaps"))
    assertEquals("[]", host.call("IamGlance", "takeNativeTaps"))
  }

  @Test
  fun otherPathsTypesAndPayloadsAreDropped() {
    tap("/iam/other", """{"type":"meds","at":5}""")
    tap("/iam/tap", """{"type":"steps","at":5}""")
    tap("/iam/tap", "not json")
    assertEquals("[]", host.call("IamGlance", "takeNativeTaps"))
    assertTrue(events("onNativeTap").isEmpty())
  }

  @Test
  fun glassesKitAnswersThroughTheBridge() {
    host.call("IamGlance", "glassesClose")
    assertEquals(false, JSONObject(host.call("IamGlance", "glassesStatus") as String).getBoolean("connected"))
    assertEquals(false, host.call("IamGlance", "glassesShow", """["{\"title\":\"Stand-up\"}"]"""))
    assertNull(host.call("IamGlance", "glassesCapture"))

    assertEquals(true, host.call("IamGlance", "glassesConnect"))
    val status = JSONObject(host.call("IamGlance", "glassesStatus") as String)
    assertTrue(status.getBoolean("builtIn") && status.getBoolean("registered") && status.getBoolean("connected"))
    val card = """{"title":"Stand-up","actions":[{"id":"done"}]}"""
    assertEquals(true, host.call("IamGlance", "glassesShow", JSONObject.quote(card).let { "[$it]" }))
    val glasses = GlassesBridge.load(app) as MetaGlasses
    assertFalse(glasses.pick("later"))
    assertTrue(glasses.pick("done"))
    assertEquals(listOf("""{"id":"done"}"""), events("onGlassesAction").map { it.detail })
    val audio = File(host.call("IamGlance", "glassesCapture") as String)
    assertTrue(audio.length() > 44)
  }

  @Test
  fun lineWaitsForTheEngineThenSpeaksAtOnce() {
    host.call("IamGlance", "speakLine", """["hello"]""")
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    assertNull(tts.lastSpokenText)
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("hello", tts.lastSpokenText)
    host.call("IamGlance", "speakLine", """["next"]""")
    assertEquals(listOf("hello", "next"), tts.spokenTextList)
  }
}
