package com.dorridor.iam.device

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectAndCrashTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)
  private val request = """{"linkId":"L1","title":"Ana wants to connect","text":"From the band",
    "accept":"Accept","ignore":"Ignore","publicTitle":"A request","working":"Connecting…"}"""

  @Before fun setUp() { NowTaskService.onScreen = true }

  private fun row() = shadowOf(manager).allNotifications.single()

  /** showConnectRequest, an Accept press, connectRequestDone and cancelConnectRequest. */
  @Test fun connectRequestIsAnsweredAndClosed() {
    var told = 0
    ConnectNotice.listener = { told++ }
    assertTrue(ConnectNotice.show(app, request))
    assertEquals(listOf("Accept", "Ignore"), row().actions.map { it.title.toString() })
    assertEquals("L1", shadowOf(manager).activeNotifications.single().tag)

    row().actions[0].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
    val answers = JSONArray(ConnectNotice.ANSWERS.take(app))
    assertEquals("accept", answers.getJSONObject(0).getString("action"))
    assertEquals("L1", answers.getJSONObject(0).getString("linkId"))
    assertEquals(1, told)
    assertNull(shadowOf(app).nextStartedService)
    assertNull(row().actions)
    assertEquals("Connecting…", row().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    ConnectNotice.done(app, "L1", "Connected")
    assertEquals("Connected", row().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    ConnectNotice.cancel(app, "L1")
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  @Test fun connectRequestRefusedForBadJsonOrNotificationsOff() {
    assertFalse(ConnectNotice.show(app, """{"linkId":" ","title":"t"}"""))
    shadowOf(manager).setNotificationsEnabled(false)
    assertFalse(ConnectNotice.show(app, request))
    assertTrue(shadowOf(manager).allNotifications.isEmpty())
  }

  /** expireNotification waits for the tagged row, then gives it the time left as its timeout. */
  @Test fun expireNotificationCountsTheWait() {
    NotificationExpiry.expire(app, "L1", 5_000L)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    ConnectNotice.show(app, request)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    assertEquals(4_250L, row().timeoutAfter)
  }

  /** keepCrash, keptCrashes and dropCrashes; a repeat counts up. */
  @Test fun crashIsKeptListedAndDropped() {
    assertTrue(CrashKeeper.keep(app, "js:error", "Home"))
    assertTrue(CrashKeeper.keep(app, "js:error", "Home"))
    assertTrue(CrashKeeper.keep(app, "js:error", "Settings"))
    val kept = JSONArray(CrashKeeper.kept(app))
    assertEquals(2, kept.length())
    assertEquals(2, kept.getJSONObject(0).getInt("count"))
    CrashKeeper.drop(app, listOf(kept.getJSONObject(0).getString("key")))
    assertEquals("Settings", JSONArray(CrashKeeper.kept(app)).getJSONObject(0).getString("where"))
  }

  /** The app's start installs the crash keeper ahead of the handler it had. */
  @Test fun appStartInstallsTheCrashKeeper() {
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashKeeper::class.java.name))
  }
}
