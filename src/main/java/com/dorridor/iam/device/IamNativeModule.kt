package com.dorridor.iam.device

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module

/**
 * Expo module that bridges the native layer to JavaScript and forwards
 * native callbacks as events.
 */
class IamNativeModule : Module() {
  /**
   * Read on every access, so a lost React context throws ReactContextLost where it is used rather
   * than when the module is built.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private var healthPromise: Promise? = null
  private var bodyHealthPromise: Promise? = null
  internal var phoneHintPromise: Promise? = null

  // Forwards tracking service callbacks to JavaScript as events.
  private val trackingListener = object : BlockTrackingService.Listener {
    override fun onTick() { sendEvent("onTrackingTick") }
    override fun onStopRequested(blockId: String, at: Long) {
      // The Long is sent as a Double because JavaScript numbers are doubles; values above 2^53
      // would lose precision.
      sendEvent("onTrackingStop", mapOf("blockId" to blockId, "at" to at.toDouble()))
    }
    override fun onPauseRequested(blockId: String, at: Long) {
      sendEvent("onTrackingPause", mapOf("blockId" to blockId, "at" to at.toDouble()))
    }
    override fun onResumeRequested(at: Long) {
      sendEvent("onTrackingResume", mapOf("at" to at.toDouble()))
    }
  }

  private val captureListener: () -> Unit = {
    sendEvent("onCaptureChanged")
  }

  private val connectListener: () -> Unit = { sendEvent("onConnectAnswer") }

  private val outsideListener: () -> Unit = { sendEvent("onOutsideLogs") }

  // Tells JavaScript when the widget has kept a voice recording.
  private val widgetVoiceListener = object : WidgetVoiceService.Listener {
    override fun onRecordingKept() { sendEvent("onWidgetRecording") }
  }

}
