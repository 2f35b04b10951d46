/*
 * Boots the app under Robolectric and checks one round trip through the Expo host: the application
 * class, a resumed MainActivity, and the IamGlance module's keep and take pair. A first take
 * returns what was kept and a second take returns an empty array.
 */
package com.dorridor.iam

import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndAModuleAnswersThroughTheHost() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Runs the work that setup posted to the main looper before the host is checked.
    shadowOf(Looper.getMainLooper()).idle()

    val host = (app as ReactApplication).reactHost as ExpoHost
    // The host hears the activity's onResume: it is the current, resumed activity.
    assertSame(activity, host.currentActivity)
    assertTrue("IamGlance" in host.moduleNames)
    // The args string is a JSON array whose one element is itself a JSON string of taps.
    host.call("IamGlance", "keepNativeTaps", """["[{\"at\":1,\"action\":\"done\"}]"]""")
    assertEquals("""[{"at":1,"action":"done"}]""", host.call("IamGlance", "takeNativeTaps"))
    // The second take gives "[]", so takeNativeTaps empties what it hands back.
    assertEquals("[]", host.call("IamGlance", "takeNativeTaps"))
  }
}
