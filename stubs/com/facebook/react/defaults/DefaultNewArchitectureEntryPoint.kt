// Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native cannot run on a JVM),
// written from this project's call sites.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Set by the app before React Native is loaded. */
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /** True once React Native has been loaded (every release level runs the new architecture). */
  var fabricEnabled: Boolean = false
    private set

  internal fun load() {
    fabricEnabled = true
  }
}
