// Stand-in for React Native's HeadlessJsTaskEventListener (React Native cannot run on a JVM),
// written from this project's call sites.
package com.facebook.react.jstasks

interface HeadlessJsTaskEventListener {
  fun onHeadlessJsTaskStart(taskId: Int)

  fun onHeadlessJsTaskFinish(taskId: Int)
}
