/*
 * Drives WidgetVoiceService as Android would under Robolectric, with MicShadow supplying the mic
 * level the service reads. Each test grants or denies RECORD_AUDIO, sends RECORD, FINISH or undo
 * intents through send, and moves the paused main looper on with pass so the service's posted work
 * for that span runs. It then checks listening, level, the kept recordings, the outcomes the lock
 * listener got, and what IamNative answers through the host. setUp must call host.start before
 * installing the test's listeners, because start sets its own.
 */
package com.dorridor.iam.device

import expo.modules.ExpoHost
import com.facebook.react.ReactApplication
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import org.json.JSONArray

/** The mic as the service hears it: [amplitude] is what getMaxAmplitude reports. */
@Implements(MediaRecorder::class)
class MicShadow : ShadowMediaRecorder() {
  /**
   * Replaces MediaRecorder.getMaxAmplitude, so the level the service reads is whatever the test
   * last set.
   */
  @Implementation
  protected fun getMaxAmplitude(): Int = amplitude

  companion object {
    /**
     * Shared by every MicShadow and kept across tests; setUp puts it back to 0, which the tests
     * use as silence.
     */
    var amplitude = 0
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicShadow::class])
class WidgetVoiceServiceTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Each (outcome, id) pair the lock listener gets, such as "kept" with the recording's id, or
   * "not_heard" or "card" with null.
   */
  private val outcomes = mutableListOf<Pair<String, String?>>()
  /**
   * Counts onRecordingKept calls; the undo test shows that undos handed to JS raise it too.
   */
  private var told = 0
  private val host = (app as ReactApplication).reactHost as ExpoHost

  @Before
  fun setUp() {
    MicShadow.amplitude = 0
    host.start() // its OnCreate sets the module's listener, which the test's replaces
    WidgetVoiceService.lockListener = { outcome, id -> outcomes += outcome to id }
    WidgetVoiceService.listener = object : WidgetVoiceService.Listener {
      override fun onRecordingKept() { told++ }
    }
  }

  /**
   * The controller of the live service instance, or null when none is running, so that the next
   * send reaches the same instance.
   */
  private var running: ServiceController<WidgetVoiceService>? = null
  /**
   * Gives each start a new start id: 1, 2, 3 and so on.
   */
  private var starts = 0

  /** Starts the service as Android does: one instance until it stops itself. */
  private fun send(intent: Intent): WidgetVoiceService {
    val c = running ?: Robolectric.buildService(WidgetVoiceService::class.java).create()
    val service = c.withIntent(intent).startCommand(0, ++starts).get()
    // Once the service has stopped itself, its controller is destroyed and dropped, so the next
    // send builds a fresh instance.
    running = if (shadowOf(service).isStoppedBySelf) null.also { c.destroy() } else c
    return service
  }

  /**
   * Sends RECORD with a source extra; these tests use "lock", "journal", "widget" and "speak".
   */
  private fun record(source: String) =
    send(Intent(app, WidgetVoiceService::class.java).setAction(WidgetVoiceService.ACTION_RECORD).putExtra("source", source))

  private fun pass(ms: Long) {
    // Advances the paused main looper's clock by ms and runs whatever the service posted within
    // that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // A service that stopped itself during that time is destroyed here, as send does after a
    // start.
    running?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); running = null } }
  }

  @Test
  fun recordFromTheLockCardKeepsWhatWasSaidAndTellsJs() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val service = record("lock")
    assertTrue(WidgetVoiceService.listening)
    MicShadow.amplitude = 8000
    pass(1500)
    // After 1.5 s at amplitude 8000, the reported level is above 0.5.
    assertTrue(WidgetVoiceService.level > 0.5f)
    MicShadow.amplitude = 10
    pass(2500) // the gate's silence stop
    assertFalse(WidgetVoiceService.listening)
    val kept = WidgetVoiceService.kept(app).single()
    assertEquals(listOf("kept" to kept.id), outcomes)
    assertTrue(kept.locked)
    assertEquals(KeptRecording.TARGET_LOG, kept.target)
    // The take spans at least the 1500 ms of loud input before the silence.
    assertTrue(kept.uri.startsWith("file:") && kept.durationMs >= 1000)
    assertEquals(1, told)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun finishAndRecordAgainEndTheRunningTake() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    record("lock")
    MicShadow.amplitude = 8000
    pass(1200)
    // FINISH ends the take and keeps it; the single "kept" outcome shows this.
    send(Intent(app, WidgetVoiceService::class.java).setAction("com.dorridor.iam.widget.FINISH"))
    assertFalse(WidgetVoiceService.listening)
    assertEquals("kept", outcomes.single().first)
    // Done on the widget is RECORD again; a journal take is kept for the journal.
    record("journal")
    pass(1200)
    record("widget")
    assertFalse(WidgetVoiceService.listening)
    assertEquals(KeptRecording.TARGET_JOURNAL, WidgetVoiceService.kept(app).last().target)
    // Two takes are kept: the lock take ended by FINISH, and the journal take.
    assertEquals(2, WidgetVoiceService.kept(app).size)
  }

  @Test
  fun silenceIsNotHeardAndKeepsNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    record("lock")
    // The amplitude stays 0 until just past VoiceGate.NOTHING_HEARD_MS, so the take ends as
    // "not_heard" with a null id.
    pass(VoiceGate.NOTHING_HEARD_MS + 200)
    assertEquals(listOf("not_heard" to null), outcomes)
    assertTrue(WidgetVoiceService.kept(app).isEmpty())
    assertEquals(0, told)
  }

  @Test
  fun withoutTheMicTheCardTakesOver() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertFalse(WidgetVoiceService.micGranted(app))
    // With the mic denied, a lock RECORD does not listen and hands the lock listener "card".
    record("lock")
    assertFalse(WidgetVoiceService.listening)
    assertEquals(listOf("card" to null), outcomes)
    // Anywhere but the lock screen, the Quick Log sheet opens instead.
    record("speak")
    assertEquals(QuickLogActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
  }

  @Test
  fun undoAsksJsUnlessTheRecordingIsStillHere() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    record("widget")
    MicShadow.amplitude = 8000
    pass(1200)
    // A second widget RECORD ends the take and keeps it; told is then 1.
    record("widget")
    val id = WidgetVoiceService.kept(app).single().id
    // The three refs are "log-1", which is not a kept recording, the kept recording's own id, and
    // "LOG-1", which differs from "log-1" only in case.
    for (ref in listOf("log-1", id, "LOG-1")) {
      WidgetVoiceService.undoPending(app, 19, ref).send()
      // Sending the PendingIntent makes Robolectric queue a service start, which is then delivered
      // through send.
      send(shadowOf(app).nextStartedService)
    }
    // The recording JS had not taken is simply gone; the undo for JS is listed once.
    assertTrue(WidgetVoiceService.kept(app).isEmpty())
    // Both "log-1" and "LOG-1" ended up in a single entry, so undo refs match regardless of case.
    assertEquals("""["log-1"]""", host.call("IamNative", "widgetUndos"))
    assertEquals(3, told) // the kept take, then each undo for JS
    // Dropping "LOG-1" also removes the stored "log-1" entry.
    host.call("IamNative", "dropWidgetUndos", """[["LOG-1"]]""")
    assertTrue(WidgetVoiceService.undos(app).isEmpty())
  }

  @Test
  fun aSpokenNoteGetsItsReceiptAndJsListsAndDropsTheTakes() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    SpeakNotice.setOn(app, true, null)
    // Each round starts with RECORD, gives 1.2 s of loud input, then sends RECORD again to end and
    // keep the take.
    repeat(2) {
      record("speak")
      MicShadow.amplitude = 8000
      pass(1200)
      record("speak")
    }
    // Two spoken takes still leave exactly one notification, titled "Saved.".
    val receipt = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Saved.", receipt.extras.getString(Notification.EXTRA_TITLE))
    val (first, second) = WidgetVoiceService.kept(app)
    val listed = JSONArray(host.call("IamNative", "widgetRecordings") as String)
    // widgetRecordings lists the takes in the same order as kept, which is oldest first.
    assertEquals(listOf(first.id, second.id), (0 until listed.length()).map { listed.getJSONObject(it).getString("id") })
    // The first id, upper-cased, still drops the first take, so recording ids match regardless of
    // case.
    host.call("IamNative", "dropWidgetRecordings", "[[\"${first.id.uppercase()}\"]]")
    assertEquals(listOf(second), WidgetVoiceService.kept(app))
  }

  @Test
  fun journalButtonStartsTheServiceInTheForeground() {
    // The shadow of the PendingIntent shows that it starts the service in the foreground with the
    // RECORD action.
    val record = shadowOf(WidgetVoiceService.journalPending(app, 16))
    assertTrue(record.isForegroundService)
    assertEquals("com.dorridor.iam.widget.RECORD", record.savedIntent.action)
  }
}
