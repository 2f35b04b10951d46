// Stand-in for React Native's HeadlessJsTaskConfig (React Native cannot run on a JVM), written from
// this project's call sites.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

/** One headless JS task: its registered key, its data, its timeout in ms. */
class HeadlessJsTaskConfig(
    val taskKey: String,
    val data: WritableMap,
    val timeout: Long,
    val isAllowedInForeground: Boolean,
)
