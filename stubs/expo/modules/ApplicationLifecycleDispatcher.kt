// Stand-in for Expo's ApplicationLifecycleDispatcher (Expo cannot run on a JVM), written from this
// project's call sites.
package expo.modules

import android.app.Application
import android.content.res.Configuration

/**
 * Expo passes these to the application lifecycle listeners of its packages. The app's packages
 * (only its own Expo modules) register none, so there is nothing to pass them to.
 */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
