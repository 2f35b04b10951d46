// Stand-in for Expo's AppContext (Expo cannot run on a JVM), written from this project's call
// sites.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.ExpoHost

/** What a module sees of its host: the React context and the resumed activity, read live. */
class AppContext internal constructor(private val host: ExpoHost) {
  val reactContext: Context?
    get() = host.currentReactContext

  val currentActivity: Activity?
    get() = host.currentActivity
}
