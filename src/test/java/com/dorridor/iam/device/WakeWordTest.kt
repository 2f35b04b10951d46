/*
 * Checks, through the app's ExpoHost, that the IamNative module refuses to turn the wake word on
 * here, reports it unavailable and off, starts no service, and that WakeWordService stops itself
 * if it is started anyway.
 */
package com.dorridor.iam.device

import expo.modules.ExpoHost
import com.facebook.react.ReactApplication
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WakeWordTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = (app as ReactApplication).reactHost as ExpoHost

  @Test
  fun withoutAnEngineTheWakeWordIsUnavailableAndItsServiceStops() {
    // Arguments go to the host as a JSON array string; asking to turn the wake word on answers
    // "unavailable".
    assertEquals("unavailable", host.call("IamNative", "setWakeWord", "[true]"))
    assertEquals("""{"available":false,"on":false}""", host.call("IamNative", "wakeWord"))
    // No queued service start means the refused request launched nothing.
    assertEquals(null, shadowOf(app).nextStartedService)
    // The service is driven directly through create and one start, with flags 0 and start id 1.
    val service = Robolectric.buildService(WakeWordService::class.java, Intent(app, WakeWordService::class.java))
      .create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
