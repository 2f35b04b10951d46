// Stand-in for React Native's generated PackageList (React Native cannot run on a JVM), written
// from this project's call sites.
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage

/** Autolinking's output: this app links only the package of its local Expo modules. */
class PackageList(private val application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(ExpoModulesPackage())
}
