// Part of the start of the stand-in host, written for this project: what Android's activity manager
// does with the services the app starts and stops. After each call, every service started since runs
// (created once, then onStartCommand for each start) and every one stopped is destroyed.
package com.dorridor.iam

import android.app.Application
import android.app.Service
import expo.modules.HostReport
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Services {
  private val running = HashMap<String, ServiceController<out Service>>()

  fun run(app: Application) {
    val shadow = shadowOf(app)
    generateSequence { shadow.nextStoppedService }.forEach { running.remove(it.component?.className)?.destroy() }
    generateSequence { shadow.nextStartedService }.forEach { intent ->
      val name = intent.component?.className ?: return@forEach
      try {
        @Suppress("UNCHECKED_CAST")
        val service = running[name]
            ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        service.withIntent(intent).startCommand(0, 1)
        if (shadowOf(service.get()).isStoppedBySelf) {
          service.destroy()
          running.remove(name)
        } else {
          running[name] = service
        }
      } catch (e: Exception) {
        HostReport.note("$name failed: $e")
      }
    }
  }
}
