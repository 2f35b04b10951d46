// Stand-in for React Native's WritableMap (React Native cannot run on a JVM), written from this
// project's call sites. The code only creates empty maps, so no put* method is needed yet.
package com.facebook.react.bridge

/** A string-keyed map handed to JS. */
class WritableMap internal constructor() {
  private val values = LinkedHashMap<String, Any?>()

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
