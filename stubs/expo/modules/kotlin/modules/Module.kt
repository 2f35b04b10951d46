// Stand-in for Expo's Module (Expo cannot run on a JVM), written from this project's call sites.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.HostReport
import expo.modules.kotlin.AppContext

/** A native module: the host creates it, attaches its [appContext] and reads its [definition]. */
abstract class Module {
  @Volatile private var hostContext: AppContext? = null
  @Volatile private var hostName: String? = null

  val appContext: AppContext
    get() = hostContext ?: throw IllegalStateException("${javaClass.simpleName} has no host yet")

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to JS; here the host's report records it. Any time, any thread. */
  fun sendEvent(name: String, body: Bundle? = Bundle.EMPTY) {
    HostReport.add("event", "${hostName ?: javaClass.simpleName}.$name", body)
  }

  fun sendEvent(name: String, body: Map<String, Any?>) {
    HostReport.add("event", "${hostName ?: javaClass.simpleName}.$name", body)
  }

  internal fun attachToHost(context: AppContext, name: String) {
    hostContext = context
    hostName = name
  }
}
