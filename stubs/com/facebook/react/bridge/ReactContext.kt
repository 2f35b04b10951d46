// Stand-in for React Native's ReactContext (React Native cannot run on a JVM), written from this
// project's call sites.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** The running React instance's context: a wrapper around the application. */
open class ReactContext(base: Context) : ContextWrapper(base)
