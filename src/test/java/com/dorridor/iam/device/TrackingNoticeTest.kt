/*
 * Tests the tracking notice from the JS call to the service, notification, button press and
 * headless task. showNow either starts BlockTrackingService, which posts a foreground chronometer
 * notification, or posts a plain one. Pause, Resume and Stop presses reach NowActionReceiver,
 * which stores one pending action and reports an event. When the app is off screen, or no listener
 * is set, it also starts NowTaskService to run a JS task. HostReport records events and tasks;
 * setUp starts the host, clears reports and marks the app off screen, since that flag is static.
 */
package com.dorridor.iam.device

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingNoticeTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * startedAt becomes the notification's when; blockId is what press events carry.
   */
  private val json = """{"name":"Deep work","line":"Writing","startedAt":1700000000000,"blockId":"b1"}"""
  private val host = (app as ReactApplication).reactHost as ExpoHost
  private fun call(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())
  /** The tracking events the module sent, as "name blockId at". */
  private fun heard() = HostReport.entries.filter { it.kind == "event" }.map { e ->
    val d = JSONObject(e.detail)
    // For example target IamNative.onTrackingStop with detail {"blockId":"b1","at":5} gives
    // "onTrackingStop b1 5"; a missing blockId or at is left out.
    listOfNotNull(e.target.substringAfter('.'), d.optString("blockId", null), if (d.has("at")) d.getLong("at") else null).joinToString(" ")
  }

  @Before fun setUp() {
    host.start()
    HostReport.clear()
    NowTaskService.onScreen = false
  }

  /** showNow(json, true): the service posts the chronometer notice with Pause and Stop, and ticks. */
  @Test fun showNowRunsTheTrackingNotice() {
    assertEquals(true, call("showNow", json, true))
    val started = shadowOf(app).nextStartedService
    // Builds the service from the queued intent and runs onStartCommand, which goes to the
    // foreground.
    val controller = Robolectric.buildService(BlockTrackingService::class.java, started).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertEquals(RunningNotice.SERVICE_NOTIFICATION_ID, service.lastForegroundNotificationId)
    val n = service.lastForegroundNotification
    assertEquals("tracking", n.channelId)
    assertEquals(1700000000000L, n.`when`)
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    assertEquals(listOf("Pause tracking", "Stop"), n.actions.map { it.title.toString() })
    assertEquals(true, call("isBlockTrackingRunning"))

    // 61 seconds bring exactly one tick event, which carries neither blockId nor at.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertEquals(listOf("onTrackingTick"), heard())

    // Destroying the service must stop the ticks: five more minutes add no event.
    controller.destroy()
    assertEquals(false, call("isBlockTrackingRunning"))
    assertTrue(service.isForegroundStopped)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    assertEquals(1, heard().size)
  }

  /** Bad JSON gives false for both forms; the plain form gives false while notifications are off. */
  @Test fun badJsonOrNotificationsOffAnswerFalse() {
    assertEquals(false, call("showNow", "{not json", true))
    // Valid JSON missing fields is refused as well, and no service starts.
    assertEquals(false, call("showNow", """{"name":"x"}""", true))
    assertNull(shadowOf(app).nextStartedService)

    val manager = app.getSystemService(NotificationManager::class.java)
    shadowOf(manager).setNotificationsEnabled(false)
    // The plain form is refused while notifications are off.
    assertEquals(false, call("showNow", json, false))
    shadowOf(manager).setNotificationsEnabled(true)
    assertEquals(true, call("showNow", json, false))
    assertEquals("Deep work", shadowOf(manager).getNotification(RunningNotice.PLAIN_NOTIFICATION_ID)
      .extras.getString(Notification.EXTRA_TITLE))
  }

  /** hideNow removes the plain notice. */
  @Test fun hideNowRemovesThePlainNotice() {
    call("showNow", json, false)
    call("hideNow")
    assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(RunningNotice.PLAIN_NOTIFICATION_ID))
  }

  /** A Stop press on the notice keeps {action, blockId, at} once, tells the listener and starts the task. */
  @Test fun stopPressIsKeptToldAndHandedToTheTask() {
    RunningNotice.showPlain(app, NowModel.parse(json)!!)
    // The Stop button is the second action of the built notification.
    val stop = RunningNotice.build(app, NowModel.parse(json)!!).actions[1].actionIntent
    stop.send()
    // send() hands the intent to the receiver through the looper, so idle runs it.
    shadowOf(Looper.getMainLooper()).idle()

    // takeNowAction hands the kept action out once; the second call gives null.
    val kept = JSONObject(call("takeNowAction") as String)
    assertEquals("stop", kept.getString("action"))
    assertEquals("b1", kept.getString("blockId"))
    // The event's time matches the kept one.
    assertEquals(listOf("onTrackingStop b1 ${kept.getLong("at")}"), heard())
    assertNull(call("takeNowAction"))
    // Stop also removes the plain notice.
    assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(RunningNotice.PLAIN_NOTIFICATION_ID))
    val task = shadowOf(app).nextStartedService
    assertEquals(NowTaskService::class.java.name, task.component!!.className)
    Robolectric.buildService(NowTaskService::class.java, task).create().startCommand(0, 1)
    shadowOf(Looper.getMainLooper()).idle()
    // The task gets the queued intent and runs IamNowAction with empty arguments.
    assertEquals(listOf("task IamNowAction {}"), HostReport.entries.filter { it.kind == "task" }.map { it.toString() })
  }

  /** Resume keeps an empty block id; on screen a told listener is enough, without one the task runs. */
  @Test fun resumeAndTheOnScreenShortCut() {
    NowTaskService.onScreen = true
    // The intent carries b1, yet the kept resume has an empty block id.
    NowActionReceiver().onReceive(app, Intent(RunningNotice.ACTION_RESUME).putExtra("blockId", "b1"))
    assertEquals("", JSONObject(RunningNotice.takePending(app)!!).getString("blockId"))
    assertTrue(heard().single().startsWith("onTrackingResume "))
    // On screen with a listener set, the event is enough and no task starts.
    assertNull(shadowOf(app).nextStartedService)

    BlockTrackingService.listener = null
    // With no listener, pause starts the task even on screen.
    NowActionReceiver().onReceive(app, Intent(RunningNotice.ACTION_PAUSE))
    assertEquals("", JSONObject(RunningNotice.takePending(app)!!).getString("blockId"))
    assertEquals(NowTaskService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    // An unknown action keeps nothing.
    NowActionReceiver().onReceive(app, Intent("com.dorridor.iam.now.OTHER"))
    assertNull(RunningNotice.takePending(app))
  }

  /** NowTaskService runs the listed keys, the notice's own when none is named, and nothing else. */
  @Test fun headlessTaskKeys() {
    // A known key runs, no key runs IamNowAction, and an unknown key runs nothing.
    for (task in listOf("IamBand", null, "IamUnknown")) {
      val intent = Intent(app, NowTaskService::class.java).apply { task?.let { putExtra("task", it) } }
      Robolectric.buildService(NowTaskService::class.java, intent).create().startCommand(0, 1)
    }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("IamBand", "IamNowAction"), HostReport.entries.filter { it.kind == "task" }.map { it.target })
  }
}
