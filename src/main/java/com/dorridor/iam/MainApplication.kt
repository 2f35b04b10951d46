/*
 * Sets up the process in a fixed order. Crash keeping and stall reporting come first, then the
 * React Native release level is set, then React Native is loaded, and Expo modules are told of the
 * creation. Configuration changes are passed on to Expo the same way. The React host is built
 * lazily from the generated package list the first time it is read.
 */
package com.dorridor.iam

import android.app.Application
import android.content.res.Configuration
import com.dorridor.iam.device.CrashKeeper
import com.dorridor.iam.device.FreezeWatch
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Crashes are kept, and the last run's stalls and exits reported, from the very start.
    CrashKeeper.install(this)
    FreezeWatch.atStart(this)
    // "stable" uppercases to STABLE, so valueOf normally succeeds; if the enum has no such name,
    // the catch still leaves the level at STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    // Expo modules are notified only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
