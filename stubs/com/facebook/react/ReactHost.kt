// Stand-in for React Native's ReactHost (React Native cannot run on a JVM), written from this
// project's call sites. The one implementation is expo.modules.ExpoHost.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  /** The running instance's context; null until [start]. */
  val currentReactContext: ReactContext?

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)

  /** Creates the React context and the modules, once; tells the instance listeners. */
  fun start()

  // Called by ReactActivityDelegate.
  fun startSurface(activity: Activity, moduleName: String?, initialProperties: Bundle?)

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
