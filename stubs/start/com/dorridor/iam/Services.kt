// Part of the start of the stand-in host, written for this project: what Android's activity manager
// does with the services the app starts and stops. Robolectric keeps starts and stops in two lists,
// so [Asked] also notes them in one, in the app's order. After each call, each start runs its service
// (created when it is not running, then onStartCommand), each stop destroys it, and a service that
// stopped itself is destroyed and never used again.
package com.dorridor.iam

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import expo.modules.HostReport
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

object Services {
  private val running = HashMap<String, ServiceController<out Service>>()
  private val asked = ArrayList<Pair<Intent, Boolean>>()

  /** Robolectric's context, noting each start (true) and stop (false) as well; Start's @Config names it. */
  @Implements(className = ShadowContextImpl.CLASS_NAME)
  class Asked : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? = super.startService(service).also { asked += service to true }

    @Implementation
    override fun stopService(name: Intent): Boolean = super.stopService(name).also { asked += name to false }
  }

  fun run() {
    while (true) {
      settle()
      val (intent, start) = asked.removeFirstOrNull() ?: return
      val name = intent.component?.className ?: continue
      if (!start) { running.remove(name)?.destroy(); continue }
      try {
        @Suppress("UNCHECKED_CAST")
        running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            .withIntent(intent).startCommand(0, 1)
      } catch (e: Exception) {
        HostReport.note("$name failed: $e")
      }
    }
  }

  /** Destroys every service that stopped itself. */
  private fun settle() = running.values.removeAll { s -> shadowOf(s.get()).isStoppedBySelf.also { if (it) s.destroy() } }
}
