// Stand-in for React Native's DefaultReactActivityDelegate (React Native cannot run on a JVM),
// written from this project's call sites.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/** The plain delegate; [fabricEnabled] changes nothing without a renderer. */
open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    @Suppress("UNUSED_PARAMETER") fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
