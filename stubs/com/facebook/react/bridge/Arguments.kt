// Stand-in for React Native's Arguments (React Native cannot run on a JVM), written from this
// project's call sites.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
