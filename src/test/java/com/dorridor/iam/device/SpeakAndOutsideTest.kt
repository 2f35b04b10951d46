/*
 * Exercises the speak notice and the outside-log path. IamNative calls switch the notice on or
 * off; SpeakReceiver handles boot, undo and rest intents; OutsideLogs keeps texts and recordings
 * until JS takes them. The notice is posted under id 4220, and title() reads its current title.
 * HostReport records what the host was told, and told() counts reports to IamNative.onOutsideLogs.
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeakAndOutsideTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)
  /**
   * Null when nothing is posted under that id.
   */
  private fun title() = shadowOf(manager).getNotification(4220)?.extras?.getString(Notification.EXTRA_TITLE)
  private val host = (app as ReactApplication).reactHost as ExpoHost
  private fun call(fn: String, vararg args: Any?) = host.call("IamNative", fn, JSONArray(args.toList()).toString())
  private fun told() = HostReport.entries.count { it.target == "IamNative.onOutsideLogs" }

  /**
   * Clears earlier reports so told() counts only this test's.
   */
  @Before fun setUp() { host.start(); HostReport.clear() }

  /** setSpeakNotice: the resting row whose Speak starts a speak take; off removes it; boot restores it. */
  @Test fun speakNoticeOnOffAndBoot() {
    // The second argument is a JSON string with the title and the Speak label.
    assertEquals(true, call("setSpeakNotice", true, """{"title":"Say it","speak":"Go"}"""))
    val row = shadowOf(manager).getNotification(4220)
    assertEquals("speak", row.channelId)
    assertEquals(listOf("Go"), row.actions.map { it.title.toString() })
    // The Speak button must carry the record action with source "speak".
    val speak = shadowOf(row.actions[0].actionIntent).savedIntent
    assertEquals("com.dorridor.iam.widget.RECORD" to "speak", speak.action to speak.getStringExtra("source"))

    assertEquals(true, call("setSpeakNotice", false, null))
    assertNull(title())
    assertEquals(false, call("speakNotice"))
    // Boot with the notice off restores nothing.
    SpeakReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertNull(title())
    app.getSharedPreferences("iam_speak", 0).edit().putBoolean("on", true).commit()
    // With the on flag written to iam_speak, boot posts the notice with the title set earlier, so
    // that title outlives switching off.
    SpeakReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertEquals("Say it", title())
  }

  @Test fun speakNoticeOffWhenNotificationsAreOff() {
    shadowOf(manager).setNotificationsEnabled(false)
    // With notifications disabled the call fails and the notice reads as off.
    assertEquals(false, call("setSpeakNotice", true, null))
    assertEquals(false, call("speakNotice"))
  }

  /** Undo from the shade: a text still held goes; anything else becomes an undo for JS, with its task. */
  @Test fun undoFromTheShadeAndTakeOutsideLogs() {
    SpeakNotice.setOn(app, true, null)
    OutsideLogs.keepText(app, "T1", "milk", 5L)
    // Keeping a text tells JS once.
    assertEquals(1, told())
    // The ref "t1" undoes the text kept as T1, so afterwards there is nothing to take.
    SpeakReceiver().onReceive(app, Intent(SpeakNotice.ACTION_UNDO).putExtra(SpeakNotice.EXTRA_REF, "t1"))
    assertEquals("Undone.", title())
    assertEquals("""{"texts":[],"undos":[]}""", call("takeOutsideLogs"))
    // The undo leaves an alarm scheduled.
    assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm() != null)

    app.getSharedPreferences("iam_widget_voice", 0).edit()
      .putString("kept", KeptRecording.toJson(listOf(KeptRecording("V1", "file:///x.m4a", 1L, 2L)))).commit()
    // Likewise "v1" removes the recording kept as V1.
    assertTrue(OutsideLogs.undo(app, "v1"))
    assertTrue(WidgetVoiceService.kept(app).isEmpty())

    // Cleared so nextStartedService below is the task just started.
    shadowOf(app).clearStartedServices()
    // A ref matching nothing held becomes an undo queued for JS, a second report, and a start of
    // the IamOutsideLogs task.
    SpeakReceiver().onReceive(app, Intent(SpeakNotice.ACTION_UNDO).putExtra(SpeakNotice.EXTRA_REF, "gone"))
    assertEquals("Taking it back…", title())
    assertEquals("gone", JSONObject(call("takeOutsideLogs") as String).getJSONArray("undos").getJSONObject(0).getString("ref"))
    assertEquals(2, told())
    assertEquals("IamOutsideLogs", shadowOf(app).nextStartedService.getStringExtra("task"))

    SpeakReceiver().onReceive(app, Intent(SpeakNotice.ACTION_REST))
    // The rest intent's effect is posted, so the looper runs before the title is checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("Speak to IAM", title())
  }
}
