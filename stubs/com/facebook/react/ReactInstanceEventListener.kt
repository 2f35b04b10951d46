// Stand-in for React Native's ReactInstanceEventListener (React Native cannot run on a JVM),
// written from this project's call sites.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}
