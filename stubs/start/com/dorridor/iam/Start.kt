// The start of the stand-in host for React Native and Expo (which cannot run on a JVM), written for
// this project: runs the app under Robolectric and calls its Expo modules from a file.
package com.dorridor.iam

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import java.io.File
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * `mvn -q test -Dtest=Start -Dcalls=FILE`: sets up MainActivity, then runs each line of FILE,
 * `Module.function [json args]` (blank lines and # comments skipped), on the main looper, and
 * prints `> line`, `= result` (or `! error`) and what the call sent or spoke.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [Services.Asked::class])
class Start {
  @Test
  fun run() {
    val calls = System.getProperty("calls")
    Assume.assumeTrue("no -Dcalls=FILE given", !calls.isNullOrBlank())
    val lines = File(calls!!).readLines()
    val main = shadowOf(Looper.getMainLooper())
    HealthStandIn.install()

    BandSim.install(RuntimeEnvironment.getApplication())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    main.idle()
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoHost
    println("host: SDK ${android.os.Build.VERSION.SDK_INT}, modules ${host.moduleNames}")
    report()

    for (raw in lines) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val target = line.substringBefore(' ').trim()
      val args = line.substringAfter(' ', "[]").trim()
      try {
        val result = host.call(target.substringBefore('.'), target.substringAfter('.'), args)
        main.idle()
        BandSim.step(RuntimeEnvironment.getApplication())
        speech()
        println("= " + if (result === ExpoHost.Pending) "pending" else HostReport.json(result))
      } catch (e: Exception) {
        main.idle()
        println("! $e")
      }
      report()
    }

    println("> (MainActivity closes, the host is destroyed)")
    activity.pause().stop().destroy()
    host.destroy()
    main.idle()
    report()
  }

  private var engine: TextToSpeech? = null
  private var spoken = 0

  /** Robolectric's speech engine never answers its init; a phone's answers SUCCESS. Notes each line spoken. */
  private fun speech() {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
    if (tts !== engine) {
      engine = tts
      spoken = 0
      shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }
    val lines = shadowOf(tts).spokenTextList
    lines.drop(spoken).forEach { HostReport.add("spoke", "", it) }
    spoken = lines.size
  }

  private fun report() = HostReport.take().forEach { println("  $it") }
}
