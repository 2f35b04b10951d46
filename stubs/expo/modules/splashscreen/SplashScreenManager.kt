// Stand-in for Expo's SplashScreenManager (Expo cannot run on a JVM), written from this project's
// call sites.
package expo.modules.splashscreen

import android.app.Activity

/** Expo shows its splash until JS hides it; with no JS and no splash resource there is nothing to show. */
object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
