/*
 * Exercises CaptureStore's queue of captures and its settings as JS sees them. put stores a
 * capture, reports onCaptureChanged and starts NowTaskService, whose start runs the captures task;
 * take empties the queue. undo drops a capture still waiting, or queues a deleted copy of one
 * already taken. HostReport records the events, tasks and promises the host emits, so it is
 * cleared before each test, and the host is destroyed after each.
 */
package com.dorridor.iam.device

import android.content.Context
import android.os.Looper
import com.dorridor.iam.MainApplication
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import expo.modules.HostReport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * A fixed capture with one page item; captures built from the same id are equal, so parsed
     * results compare with assertEquals.
     */
    private fun capture(id: String) = Capture(
        id, "com.android.chrome", "Chrome", 1_000L, 2_000L, Follow.SOURCE_BUTTON,
        listOf(CaptureItem("i-$id", "page", "A page", null, "https://a.example", null, null, 1_000L, 2_000L)),
    )

    private val host = (ctx as ReactApplication).reactHost as ExpoHost
    private fun js(fn: String, args: String = "[]") = host.call("IamNative", fn, args)

    @Before fun setUp() { HostReport.clear() }
    @After fun tearDown() { host.destroy() }

    @Test
    fun putCaptureIsTakenOnceAndTellsJs() {
        host.start()
        CaptureStore.put(ctx, capture("c1"), true)
        assertEquals(1, HostReport.entries.count { it.kind == "event" && it.target == "IamNative.onCaptureChanged" })
        // put started a service; building NowTaskService from that intent, running a start command
        // and idling the main looper reports the captures task.
        val started = shadowOf(ctx as MainApplication).nextStartedService
        Robolectric.buildService(NowTaskService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(HostReport.entries.any { it.kind == "task" && NowTaskService.CAPTURES_TASK_KEY in it.target })

        val taken = JSONArray(js("takeCaptures") as String)
        assertEquals(1, taken.length())
        val c = Capture.parse(taken.getJSONObject(0))!!
        assertEquals(capture("c1"), c)
        // A second take is empty, and no pictures are stored under c1.
        assertEquals(listOf("[]", "[]"), listOf(js("takeCaptures"), js("takeCapturePictures", """["c1"]""")))
    }

    @Test
    fun undoDropsAWaitingCaptureButSendsADeletedCopyOfATakenOne() {
        // Undo before any take answers false and leaves the queue empty.
        CaptureStore.put(ctx, capture("c1"), false)
        assertFalse(CaptureStore.undo(ctx, capture("c1")))
        assertEquals("[]", CaptureStore.take(ctx))

        // Once c2 has been taken, undo answers true and queues it again with deleted set, so the
        // next take carries the deletion to JS.
        CaptureStore.put(ctx, capture("c2"), false)
        CaptureStore.take(ctx)
        assertTrue(CaptureStore.undo(ctx, capture("c2")))
        val again = JSONArray(CaptureStore.take(ctx)).getJSONObject(0)
        assertEquals("c2", again.getString("id"))
        assertTrue(again.getBoolean("deleted"))
    }

    @Test
    fun stateCarriesTheSettings() {
        // Defaults: the button is off and shown, and screen reading is off.
        val before = JSONObject(js("captureButton") as String)
        assertFalse(before.getBoolean("on"))
        assertTrue(before.getBoolean("shown"))
        assertFalse(before.getBoolean("screen"))

        CaptureStore.setOn(ctx, true)
        CaptureStore.setPaused(ctx, true)
        // Some settings are set through the store and others through JS; the state object reports
        // all of them, and lists keep the order given.
        js("setCaptureNeverRead", """[["com.bank", "com.mail"]]""")
        CaptureStore.setProbe(ctx, true)
        js("setCaptureHideOver", """[["com.notes"]]""")
        js("setCaptureWords", "[true]")
        js("setCaptureCopyLink", "[true]")
        val s = JSONObject(js("captureButton") as String)
        assertTrue(s.getBoolean("on") && s.getBoolean("paused") && s.getBoolean("probe") && s.getBoolean("words") && s.getBoolean("copyLink"))
        assertEquals("""["com.bank","com.mail"]""", s.getJSONArray("neverRead").toString())
        assertEquals("""["com.notes"]""", s.getJSONArray("hideOver").toString())
    }

    @Test
    fun parsingSkipsItemsWithoutIdKindOrTime() {
        // One added item lacks kind and one lacks id; both are skipped, so the parse equals the
        // original. An empty capture id makes the whole parse null.
        val json = capture("c1").json()
        json.getJSONArray("items").put(JSONObject().put("id", "x").put("at", 5)).put(JSONObject().put("kind", "page").put("at", 5))
        assertEquals(capture("c1"), Capture.parse(json))
        assertNull(Capture.parse(json.put("id", "")))
    }
}
