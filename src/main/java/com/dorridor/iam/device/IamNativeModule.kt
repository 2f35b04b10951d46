/*
 * Exposes a native module named IamNative to JavaScript: most functions pass the current React
 * context to a singleton helper and return its result, and native callbacks come back as the
 * events listed below. OnCreate installs this instance's listener objects on those singletons, and
 * OnDestroy removes only the ones still installed, so an instance that is created later keeps its
 * own. Permission and hint screens follow one pattern: a request function stores the promise in a
 * field, starts an activity for a result, and OnActivityResult matches the request code, clears
 * the field and then resolves the promise. Foreground and background changes toggle
 * NowTaskService.onScreen and pause or resume FreezeWatch. Capture button changes are written to
 * CaptureStore and, when the service is running, also sent to its instance, often by posting to
 * its handler.
 */
package com.dorridor.iam.device

import android.content.Context
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray
import org.json.JSONObject

/**
 * Expo module that bridges the native layer to JavaScript and forwards
 * native callbacks as events.
 */
class IamNativeModule : Module() {
  /**
   * Each access reads appContext.reactContext again and throws ReactContextLost when it is null,
   * so any function body that uses context fails with that exception instead of working on a stale
   * context.
   */
  internal val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * At most one request of each kind is pending; when a second request arrives, the older promise
   * is settled with the failure value first, so its JavaScript caller never waits forever.
   */
  private var healthPromise: Promise? = null
  private var bodyHealthPromise: Promise? = null
  /**
   * This field is internal rather than private, so code in the same Kotlin module can read or
   * clear it as well as this class.
   */
  internal var phoneHintPromise: Promise? = null

  // Forwards tracking service callbacks to JavaScript as events.
  private val trackingListener = object : BlockTrackingService.Listener {
    override fun onTick() { sendEvent("onTrackingTick") }
    override fun onStopRequested(blockId: String, at: Long) {
      // Event payloads carry JavaScript numbers, so the Long time is sent as a Double; values
      // beyond 2^53 would lose precision.
      sendEvent("onTrackingStop", mapOf("blockId" to blockId, "at" to at.toDouble()))
    }
    override fun onPauseRequested(blockId: String, at: Long) {
      sendEvent("onTrackingPause", mapOf("blockId" to blockId, "at" to at.toDouble()))
    }
    override fun onResumeRequested(at: Long) {
      sendEvent("onTrackingResume", mapOf("at" to at.toDouble()))
    }
  }

  /**
   * These lambdas are kept as fields so that OnDestroy can compare them by identity against what
   * each singleton currently holds.
   */
  private val captureListener: () -> Unit = {
    sendEvent("onCaptureChanged")
  }

  private val connectListener: () -> Unit = { sendEvent("onConnectAnswer") }

  private val outsideListener: () -> Unit = { sendEvent("onOutsideLogs") }

  // Tells JavaScript when the widget has kept a voice recording.
  private val widgetVoiceListener = object : WidgetVoiceService.Listener {
    override fun onRecordingKept() { sendEvent("onWidgetRecording") }
  }

  override fun definition() = ModuleDefinition {
    Name("IamNative")

    // events sent to the JS side
    Events(
      "onTrackingTick",
      "onTrackingStop",
      "onTrackingPause",
      "onTrackingResume",
      "onWidgetRecording",
      "onCaptureChanged",
      "onConnectAnswer",
      "onOutsideLogs"
    )

    // These are plain assignments, so a module instance created later replaces these listeners
    // with its own.
    OnCreate {
      BlockTrackingService.listener = trackingListener
      WidgetVoiceService.listener = widgetVoiceListener
      CaptureStore.listener = captureListener
      ConnectNotice.listener = connectListener
      OutsideLogs.listener = outsideListener
    }
    OnActivityEntersForeground { NowTaskService.onScreen = true; FreezeWatch.resume() }
    OnActivityEntersBackground { NowTaskService.onScreen = false; FreezeWatch.pause() }
    OnDestroy {
      NowTaskService.onScreen = false
      // only detach listeners that are still ours
      if (BlockTrackingService.listener === trackingListener) {
        BlockTrackingService.listener = null
      }
      if (WidgetVoiceService.listener === widgetVoiceListener) {
        WidgetVoiceService.listener = null
      }
      if (CaptureStore.listener === captureListener) {
        CaptureStore.listener = null
      }
      if (ConnectNotice.listener === connectListener) {
        ConnectNotice.listener = null
      }
      if (OutsideLogs.listener === outsideListener) {
        OutsideLogs.listener = null
      }
      // On destroy the watch is paused, the same as when the app goes to the background.
      FreezeWatch.pause()
    }

    Function("hasUsageAccess") {
      UsageReader.hasUsageAccess(context)
    }

    // --- Per-app usage in [from, to) ---
    AsyncFunction("queryUsageEvents") { from: Double, to: Double ->
      UsageReader.query(context, from.toLong(), to.toLong())
    }

    // --- PackageManager labels for the given packages ---
    AsyncFunction("appLabels") { packages: List<String> ->
      UsageReader.labels(context, packages)
    }

    AsyncFunction("launcherApps") {
      UsageReader.launcherApps(context)
    }

    AsyncFunction("homeApps") {
      UsageReader.homeApps(context)
    }

    Function("packageSource") {
      UsageReader.packageSource(context)
    }

    // Starts the tracking service, or stops it and shows the plain notice
    // instead; returns whether that worked.
    Function("showNow") { json: String, beginTimer: Boolean ->
      if (beginTimer) {
        // The plain notice is cancelled before the service starts so that the two are not shown
        // together; this branch returns whatever start returns.
        RunningNotice.cancelPlain(context)
        BlockTrackingService.start(context, json)
      } else {
        BlockTrackingService.stop(context)
        // A null parse turns the expression into null == true, which is false. A showPlain result
        // of true gives true, so JavaScript gets false both for bad JSON and for a failed show.
        NowModel.parse(json)?.let { RunningNotice.showPlain(context, it) } == true
      }
    }

    Function("hideNow") {
      BlockTrackingService.stop(context)
      RunningNotice.cancelPlain(context)
    }

    Function("isBlockTrackingRunning") {
      BlockTrackingService.isRunning
    }

    Function("takeNowAction") {
      RunningNotice.takePending(context)
    }

    Function("expireNotification") { model: String, version: Double ->
      NotificationExpiry.expire(context, model, version.toLong())
    }

    Function("setWidgetState") { json: String ->
      IamWidget.setState(context, json)
    }

    // A changed look redraws every widget; the capture button is refreshed on
    // its own handler.
    Function("setLook") { json: String ->
      if (WidgetLook.set(context, json)) IamWidget.redrawAll(context, true)
      // The refresh runs on the service's own handler, not on the calling thread. A null instance
      // means no service is running, and then only the stored look changes.
      CaptureButtonService.instance?.let { service -> service.handler.post { service.refresh() } }
    }

    Function("setTheme") {
      presetId: String,
      dark: Int,
      light: Int,
      raw: String ->
      if (WidgetLook.setTheme(context, presetId, dark, light, raw)) {
        // Unlike setLook, this path redraws no widgets; it only refreshes the capture button, and
        // only when setTheme reports a change.
        CaptureButtonService.instance?.let { service -> service.handler.post { service.refresh() } }
      }
    }

    Function("setDayWidget") { json: String ->
      IamDayWidget.setState(context, json)
    }

    Function("hasDayWidget") {
      IamDayWidget.placed(context)
    }

    // "body" picks the body widget, anything else the meds one
    Function("setHealthWidget") { which: String, json: String ->
      val kind = if (which == "body") IamHealthWidget.Which.BODY else IamHealthWidget.Which.MEDS
      IamHealthWidget.setState(context, kind, json)
    }

    Function("hasHealthWidget") { which: String ->
      IamHealthWidget.placed(context,
        if (which == "body") IamHealthWidget.Which.BODY else IamHealthWidget.Which.MEDS)
    }

    Function("setHealthWidgets") { on: Boolean ->
      IamHealthWidget.setEnabled(context, on)
    }

    Function("exactAlarms") { ExactAlarms.state(context) }
    Function("openExactAlarmSettings") { ExactAlarms.openSettings(context) }

    Function("setCallsWatch") { on: Boolean ->
      CallWatch.setOn(context, on)
    }

    Function("takeCalls") {
      CallWatch.take(context)
    }

    Function("widgetRecordings") {
      KeptRecording.toJson(WidgetVoiceService.kept(context))
    }

    Function("dropWidgetRecordings") { ids: List<String> ->
      WidgetVoiceService.drop(context, ids)
    }

    Function("widgetSendLater") { force: Boolean ->
      WidgetSend.later(context, force)
    }

    // Shows the note on the widget and on the capture button.
    Function("widgetNote") { kind: String, text: String? ->
      IamWidget.showNote(context, kind, text)
      CaptureButtonService.instance?.let { service -> service.handler.post { service.noteTile(kind, text) } }
    }

    Function("widgetShow") { frame: String ->
      IamWidget.showFromJs(context, frame)
    }

    Function("widgetClear") {
      IamWidget.clearOverlay(context)
    }

    Function("widgetUndos") {
      UndoRequests.toJson(WidgetVoiceService.undos(context))
    }
    Function("dropWidgetUndos") { ids: List<String> ->
      WidgetVoiceService.dropUndos(context, ids)
    }

    // The sheet's height in dp; true only when a sheet is shown.
    Function("quickLogNote") { height: Double -> QuickLogActivity.shown()?.noteMode(height) != null }

    Function("quickLogClose") { QuickLogActivity.shown()?.close() }

    Function("setSpeakNotice") { on: Boolean, theme: String? ->
      SpeakNotice.setOn(context, on, theme)
    }

    Function("speakNotice") {
      SpeakNotice.isOn(context)
    }

    // both queues in one JSON object
    Function("takeOutsideLogs") {
      "{\"texts\":${OutsideLogs.TEXTS.take(context)},\"undos\":${OutsideLogs.UNDOS.take(context)}}"
    }

    Function("keepCrash") { trace: String, tag: String ->
      CrashKeeper.keep(context, trace, tag)
    }
    Function("keptCrashes") { CrashKeeper.kept(context) }
    Function("dropCrashes") { ids: List<String> ->
      CrashKeeper.drop(context, ids)
    }

    Function("freezeBeat") { screen: String -> FreezeWatch.beat(context, screen) }

    // Coroutine runs this body as a suspend block, so HealthReader.status may suspend here; the
    // two request functions below call it without this wrapper.
    AsyncFunction("healthState") Coroutine { ->
      HealthReader.status(context)
    }
    // resolves false unless the permission screen could be started and the
    // result says it was granted
    AsyncFunction("requestHealth") { promise: Promise ->
      val activity = appContext.currentActivity
      // A request goes ahead only when there is a current activity and the status is exactly
      // "available"; in every other case the promise resolves false at once.
      if (activity != null && HealthReader.status(context) == "available") {
        healthPromise?.resolve(false)
        healthPromise = promise
        try {
          activity.startActivityForResult(HealthReader.requestIntent(context), HealthReader.REQUEST_CODE)
        } catch (e: Exception) {
          // The field is cleared when the launch throws, so a stray result with this code later
          // finds null and does not settle an already resolved promise a second time.
          healthPromise = null
          promise.resolve(false)
        }
      } else {
        promise.resolve(false)
      }
    }
    // resolves a JSON list of the granted kinds, "[]" on every failure
    AsyncFunction("requestBodyHealth") { kinds: List<String>, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity != null && HealthReader.status(context) == "available") {
        // This follows the same pattern as requestHealth, but the failure value is the JSON text
        // "[]" rather than false.
        bodyHealthPromise?.resolve("[]")
        bodyHealthPromise = promise
        try {
          activity.startActivityForResult(HealthReader.bodyRequestIntent(context, kinds), HealthReader.BODY_REQUEST_CODE)
        } catch (e: Exception) {
          bodyHealthPromise = null
          promise.resolve("[]")
        }
      } else {
        promise.resolve("[]")
      }
    }
    AsyncFunction("readBodyHealth") Coroutine { from: Double, to: Double ->
      HealthReader.readBody(context, from.toLong(), to.toLong())
    }
    // null when there is no activity or no hint
    AsyncFunction("phoneNumberHint") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(null)
      } else {
        // Unlike the health requests, PhoneHint.start is not wrapped in try, so an exception from
        // it leaves the new promise stored and propagates.
        phoneHintPromise?.resolve(null)
        phoneHintPromise = promise
        PhoneHint.start(activity, ClearPhoneHintCallback(this@IamNativeModule))
      }
    }
    // request codes: 4221 phone hint, 4131 body health, 4130 health
    OnActivityResult { activity, payload ->
      if (payload.requestCode == PhoneHint.REQUEST_CODE) {
        // The promise is read and the field cleared before resolving, so each stored promise is
        // settled once; a second result with the same code finds null and does nothing.
        val pending = phoneHintPromise
        phoneHintPromise = null
        pending?.resolve(PhoneHint.result(activity, payload.resultCode, payload.data))
      }
      if (payload.requestCode == HealthReader.BODY_REQUEST_CODE) {
        val pending = bodyHealthPromise
        bodyHealthPromise = null
        if (pending != null) {
          val json = try {
            // The parsed grants are wrapped in a JSONArray and serialized; an exception while
            // parsing or wrapping resolves "[]" instead of rejecting.
            JSONArray(HealthReader.parseBodyResult(payload.resultCode, payload.data)).toString()
          } catch (e: Exception) {
            "[]"
          }
          pending.resolve(json)
        }
      }
      if (payload.requestCode == HealthReader.REQUEST_CODE) {
        val pending = healthPromise
        healthPromise = null
        if (pending != null) {
          // An exception while parsing the result counts as not granted.
          val granted = try {
            HealthReader.parseResult(payload.resultCode, payload.data)
          } catch (e: Exception) {
            false
          }
          pending.resolve(granted)
        }
      }
    }
    AsyncFunction("readHealth") Coroutine { from: Double, to: Double ->
      HealthReader.read(context, from.toLong(), to.toLong())
    }
    Function("openHealthConnect") {
      // Any exception from building the intent or starting the activity is reported to JavaScript
      // as false.
      try {
        context.startActivity(HealthReader.openIntent(context))
        true
      } catch (e: Exception) {
        false
      }
    }

    Function("spendsOn") { SpendStore.on(context) }
    Function("setSpendsOn") { on: Boolean -> SpendStore.setOn(context, on) }
    Function("takeSpends") { SpendStore.take(context) }
    Function("notificationAccess") { MediaReader.granted(context) }

    Function("contactsMatching") { fragment: String -> ContactsLookup.matching(context, fragment) }
    Function("contact") { id: String -> ContactsLookup.contact(context, id) }
    Function("copyText") { text: String -> ContactsLookup.copy(context, text) }

    Function("wakeWord") { WakeWord.stateJson(context) }
    Function("setWakeWord") { on: Boolean -> WakeWord.setOn(context, on) }

    Function("captureButton") { CaptureStore.stateJson(context) }
    // Turning on starts the service and rolls the flag back if that fails;
    // returns whether it is running as asked.
    Function("setCaptureButton") { on: Boolean -> CaptureButtonService.setOn(context, on) }
    Function("showCaptureButton") { shown: Boolean ->
      val instance = CaptureButtonService.instance
      // With the service running, the instance applies the change itself; otherwise only the
      // stored flag is written.
      if (instance != null) {
        instance.setShown(shown)
      } else {
        CaptureStore.setShown(context, shown)
      }
    }
    Function("openCaptureSettings") { screen: String -> openSettings(context, screen) }
    Function("setCaptureHideOver") { packages: List<String> ->
      CaptureStore.setHideOver(context, packages)
      // The service is notified after the store write, so it can read the new package list.
      CaptureButtonService.instance?.hideOverChanged()
    }

    Function("setCaptureNeverRead") { packages: List<String> -> CaptureStore.setNeverRead(context, packages) }
    Function("takeCaptures") { CaptureStore.take(context) }

    Function("openCaptured") { package_: String?, action: String ->
      openCapturedItem(context, package_, action)
    }

    Function("captureChatActions") { name: String -> ChatActions.forName(name) }
    Function("openChatAction") { key: String -> ChatActions.send(key) }
    AsyncFunction("openWhatsAppChat") { number: String, text: String, promise: Promise ->
      promise.resolve(WhatsAppContact.open(context, number, text))
    }
    Function("captureNote") { text: String ->
      Handler(Looper.getMainLooper()).post(ShowToastTask(this@IamNativeModule, text))
    }
    Function("setCaptureWords") { on: Boolean ->
      CaptureStore.setWords(context, on)
    }
    Function("setCaptureCopyLink") { on: Boolean ->
      CaptureStore.setCopyLink(context, on)
    }
    Function("takeCapturePictures") { id: String -> CaptureButtonService.takePictures(id) }
    // a running service re-checks itself; otherwise turning on starts it
    Function("setCaptureProbe") { on: Boolean ->
      CaptureStore.setProbe(context, on)
      // The store is written first, so a running service re-checks against the new value and may
      // then stop itself. Without a running service, it is started only when the probe is turned
      // on.
      CaptureButtonService.instance?.let {
        it.probeChanged()
        CaptureButtonService.stopIfUnwanted(context)
      } ?: run { if (on) CaptureButtonService.start(context) }
    }
    // An empty string stands for "no stored probe", so JavaScript always receives a string.
    Function("captureProbe") { CaptureStore.lastProbe(context) ?: "" }
    Function("setCapturePaused") { on: Boolean ->
      CaptureStore.setPaused(context, on)
      CaptureButtonService.instance?.pausedChanged()
    }

    Function("meetingCapture") {
      MeetingStore.stateJson(context)
    }
    Function("setMeetingCapture") { on: Boolean ->
      MeetingStore.setOn(context, on)
      // switching off also stops a running capture, on the main thread
      if (!on) Handler(Looper.getMainLooper()).post(StopMeetingTask)
    }
    Function("takeMeetingReads") {
      MeetingStore.take()
    }

    // The line count goes to the capture code through a task posted to the main thread; this
    // function returns before that task runs.
    Function("setMeetingLines") { id: String, count: Int ->
      Handler(Looper.getMainLooper()).post(LinesChangedTask(id, count))
    }

    Function("inPersonMeetings") {
      InPersonStore.json(context)
    }
    Function("deleteInPersonMeeting") { id: String ->
      InPersonStore.delete(context, id)
    }
    // on/available as one JSON object
    Function("inPersonTranscribe") {
      // Both flags are returned in one JSON string, for example {"on":true,"available":false}.
      JSONObject()
        .put("on", MeetingTranscribe.on(context))
        .put("available", MeetingTranscribe.available(context))
        .toString()
    }
    Function("setInPersonTranscribe") { on: Boolean ->
      MeetingTranscribe.setOn(context, on)
    }
    Function("inPersonShareUri") { id: String ->
      InPersonStore.shareCopy(context, id)
    }

    AsyncFunction("findContactNumber") { name: String, promise: Promise ->
      promise.resolve(ContactLookup.number(context, name))
    }

    // The promise is wrapped and handed to the tile service, so it resolves only when that service
    // invokes the callback.
    AsyncFunction("offerCaptureTile") { promise: Promise ->
      CaptureTileService.offer(context, ResolvePromiseCallback(promise))
    }

    Function("showConnectRequest") { projectId: String -> ConnectNotice.show(context, projectId) }

    // ANSWERS.take is used in the same way as the OutsideLogs queues above.
    Function("takeConnectAnswers") { ConnectNotice.ANSWERS.take(context) }

    Function("connectRequestDone") { projectId: String, pairedWith: String -> ConnectNotice.done(context, projectId, pairedWith) }
    Function("cancelConnectRequest") { projectId: String -> ConnectNotice.cancel(context, projectId) }

    Function("wifiName") {
      WifiName.current(context)
    }
  }
}
