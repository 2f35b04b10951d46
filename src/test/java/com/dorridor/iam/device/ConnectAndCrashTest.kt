/*
 * Tests two IamNative areas: the connect-request notification with its Accept and Ignore actions,
 * and the crash keeper. Requests are JSON whose linkId becomes the notification tag. Answers are
 * queued for takeConnectAnswers and reported to JS as onConnectAnswer, and later calls retitle,
 * expire or cancel the row. The crash keeper stores JS errors and main-thread stalls by key with a
 * repeat count. Each test starts the host, clears HostReport and sets NowTaskService.onScreen.
 */
package com.dorridor.iam.device

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectAndCrashTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)
  /**
   * A complete request: linkId tags the row, accept and ignore label the buttons, and working
   * replaces the text once an answer is given.
   */
  private val request = """{"linkId":"L1","title":"Ana wants to connect","text":"From the band",
    "accept":"Accept","ignore":"Ignore","publicTitle":"A request","working":"Connecting…"}"""

  private val host = (app as ReactApplication).reactHost as ExpoHost
  /**
   * Arguments are packed into a JSON array, so numbers, strings and lists reach the bridge as JSON
   * values.
   */
  private fun call(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())

  /**
   * With onScreen set true, the Accept press below starts no service, as the test asserts.
   */
  @Before fun setUp() { host.start(); HostReport.clear(); NowTaskService.onScreen = true }

  /**
   * Each check expects exactly one notification; single throws if there are none or several.
   */
  private fun row() = shadowOf(manager).allNotifications.single()

  /** showConnectRequest, an Accept press, connectRequestDone and cancelConnectRequest. */
  @Test fun connectRequestIsAnsweredAndClosed() {
    assertEquals(true, call("showConnectRequest", request))
    assertEquals(listOf("Accept", "Ignore"), row().actions.map { it.title.toString() })
    assertEquals("L1", shadowOf(manager).activeNotifications.single().tag)

    // Sending the Accept pending intent and idling the main looper delivers the answer.
    row().actions[0].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    val answers = JSONArray(call("takeConnectAnswers") as String)
    assertEquals("accept", answers.getJSONObject(0).getString("action"))
    assertEquals("L1", answers.getJSONObject(0).getString("linkId"))
    assertEquals(1, HostReport.entries.count { it.target == "IamNative.onConnectAnswer" })
    assertNull(shadowOf(app).nextStartedService)
    // After the answer, the row drops its buttons and shows the request's working text.
    assertNull(row().actions)
    assertEquals("Connecting…", row().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    call("connectRequestDone", "L1", "Connected")
    assertEquals("Connected", row().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    call("cancelConnectRequest", "L1")
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  @Test fun connectRequestRefusedForBadJsonOrNotificationsOff() {
    // A blank linkId is refused, and so is any request while notifications are disabled; nothing
    // is posted either way.
    assertEquals(false, call("showConnectRequest", """{"linkId":" ","title":"t"}"""))
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, call("showConnectRequest", request))
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  /** expireNotification waits for the tagged row, then gives it the time left as its timeout. */
  @Test fun expireNotificationCountsTheWait() {
    call("expireNotification", "L1", 5_000)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    ConnectNotice.show(app, request)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    // 4_250 is 5_000 less 750 ms, so the time left was counted at 750 ms of the 850 ms that passed
    // after the call.
    assertEquals(4_250L, row().timeoutAfter)
  }

  /** keepCrash, keptCrashes and dropCrashes; a repeat counts up. */
  @Test fun crashIsKeptListedAndDropped() {
    // The same code and place twice make one entry with count 2; Settings makes a second entry.
    for (where in listOf("Home", "Home", "Settings")) assertEquals(true, call("keepCrash", "js:error", where))
    val kept = JSONArray(call("keptCrashes") as String)
    assertEquals(2, kept.length())
    assertEquals(2, kept.getJSONObject(0).getInt("count"))
    // Dropping by key removes the Home entry, leaving Settings as the first entry.
    call("dropCrashes", listOf(kept.getJSONObject(0).getString("key")))
    assertEquals("Settings", JSONArray(call("keptCrashes") as String).getJSONObject(0).getString("where"))
  }

  /** freezeBeat: a beat, silence past the stall mark, and the next beat keeps the stall. */
  @Test fun aStallIsKeptAtTheNextBeat() {
    call("freezeBeat", "Home")
    // The watch runs on its own looper thread, iam-freeze-watch, so its clock is advanced apart
    // from the main looper.
    val watch = shadowOf(ShadowLooper.getAllLoopers().single { it.thread.name == "iam-freeze-watch" })
    watch.idleFor(Duration.ofMillis(3_000))
    call("freezeBeat", "Home")
    watch.idle()
    val kept = JSONArray(call("keptCrashes") as String).getJSONObject(0)
    // The stall is kept with the code app:stalled, the place of the beat and the 3_000 ms of
    // silence.
    assertEquals(listOf("app:stalled", "Home", 3_000L), listOf(kept.getString("code"), kept.getString("where"), kept.getLong("ms")))
    host.destroy()
  }

  /** The app's start installs the crash keeper ahead of the handler it had. */
  @Test fun appStartInstallsTheCrashKeeper() {
    // The default handler's class name begins with CrashKeeper's, which also accepts a nested or
    // generated class of it.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashKeeper::class.java.name))
  }
}
