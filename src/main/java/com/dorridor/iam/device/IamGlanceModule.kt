package com.dorridor.iam.device

import android.content.Context
import com.dorridor.iam.glance.GlanceLink
import com.dorridor.iam.glance.GlassesBridge
import com.dorridor.iam.glance.NativeTaps
import com.dorridor.iam.glance.SpeakLine
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS-callable surface for the glance widget storage, the native tap buffer,
 * the glasses bridge and spoken output.
 */
class IamGlanceModule : Module() {
  /**
   * Read on every access, so each call uses the current React context and throws ReactContextLost
   * once it is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // Forwards native taps to JS as `onNativeTap` events while this module is alive.
  private val tapListener: () -> Unit = { sendEvent("onNativeTap") }

  override fun definition() = ModuleDefinition {
    Name("IamGlance")
    Events("onNativeTap", "onGlassesAction")

    // Registers the same lambda instance that OnDestroy compares by identity; a later module
    // instance replaces it here.
    OnCreate { NativeTaps.listener = tapListener }

    // `NativeTaps.listener` holds a single listener, so only clear it if it is
    // still this module's own.
    OnDestroy {
      if (NativeTaps.listener === tapListener) {
        NativeTaps.listener = null
      }
    }

    Function("setGlance") { payload: String ->
      GlanceLink.put(context, payload)
    }

    Function("takeNativeTaps") { NativeTaps.take(context) }

    Function("keepNativeTaps") { raw: String -> NativeTaps.keep(context, raw) }

    // Falls back to a disconnected status when no glasses bridge is available.
    Function("glassesStatus") {
      GlassesBridge.load(context)?.status()
        ?: "{\"builtIn\":false,\"registered\":false,\"connected\":false}"
    }

    Function("glassesConnect") {
      val activity = appContext.currentActivity
      val bridge = GlassesBridge.load(context)
      // Connecting needs a current activity; true only means connect was started, not that the
      // glasses are connected.
      if (activity == null || bridge == null) {
        false
      } else {
        bridge.connect(activity)
        true
      }
    }

    AsyncFunction("glassesCapture") { promise: Promise ->
      val activity = appContext.currentActivity
      val bridge = GlassesBridge.load(context)
      if (activity == null || bridge == null) {
        // Resolves null when there is no current activity or no glasses bridge.
        promise.resolve(null)
      } else {
        // The promise settles only when the bridge calls back.
        bridge.capture(activity) { promise.resolve(it) }
      }
    }

    // Resolves false when no glasses bridge is available; actions chosen on the
    // glasses are forwarded to JS as `onGlassesAction` events.
    AsyncFunction("glassesShow") { text: String, promise: Promise ->
      val bridge = GlassesBridge.load(context)
      if (bridge == null) {
        promise.resolve(false)
      } else {
        bridge.show(
          text,
          { id: String -> sendEvent("onGlassesAction", mapOf("id" to id)) },
          { shown: Boolean -> promise.resolve(shown) },
        )
      }
    }

    Function("glassesClose") {
      GlassesBridge.load(context)?.close()
    }

    Function("speakLine") { line: String ->
      SpeakLine.say(context, line)
    }
  }
}
