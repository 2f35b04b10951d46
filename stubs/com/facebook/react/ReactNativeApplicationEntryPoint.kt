// Stand-in for React Native's ReactNativeApplicationEntryPoint (React Native cannot run on a JVM),
// written from this project's call sites.
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** There are no native libraries to load here; it turns the new architecture on. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
