/*
 * Covers how shared text becomes a capture. CaptureShare.save cuts a link out of text and stores a
 * new capture, or attaches the link to a running Follow and stores that follow at once. The
 * share-target activity and the CopyLink clipboard round trip lead into the same flow. Results are
 * read back through CaptureStore.take or IamNative.takeCaptures and parsed with Capture.parse, so
 * the checks run against the stored JSON.
 */
package com.dorridor.iam.device

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureShareTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val host = (ctx as ReactApplication).reactHost as ExpoHost

    @Test
    fun aSharedLinkBecomesACaptureOfItsOwn() {
        // The link is cut from the surrounding words and brackets, and the subject is trimmed to
        // become the item's title; now fixes the capture's time.
        val saved = CaptureShare.save(ctx, "Look: https://news.example/a?b=1 (via app)", " A story ",
            "com.news", "News", null, now = 1_000L)!!
        val c = Capture.parse(JSONArray(CaptureStore.take(ctx)).getJSONObject(0))!!
        assertEquals(saved.capture, c)
        assertEquals(Follow.SOURCE_SHARE, c.source)
        assertEquals("com.news", c.app)
        val item = c.items.single()
        assertEquals(listOf("page", "A story", "https://news.example/a?b=1"), listOf(item.kind, item.title, item.url))

        // Text with no link stores nothing and save returns null, so the following take is an
        // empty array.
        assertNull(CaptureShare.save(ctx, "no link here", null, "", "", null))
        assertEquals("[]", CaptureStore.take(ctx))
    }

    @Test
    fun aSharedLinkAttachesToTheRunningFollowWhichIsSavedAtOnce() {
        var n = 0
        // The id supplier counts up from id0, so ids stay predictable; see records a screen
        // reading at 2_000 before the share arrives.
        val follow = Follow("f1", "com.reader", "Reader", 1_000L) { "id${n++}" }
        follow.see(Follow.Track.SCREEN, ScreenReading("page", "An article", null).seen(), 2_000L)
        // With a follow running, the link joins it, and the stored capture carries the follow's id
        // f1 with a page item for the link.
        val saved = CaptureShare.save(ctx, "https://x.example/p", null, "", "", follow, now = 3_000L)!!
        assertNotNull(saved.attached)
        val c = Capture.parse(JSONArray(CaptureStore.take(ctx)).getJSONObject(0))!!
        assertEquals("f1", c.id)
        assertEquals("https://x.example/p", c.items.single { it.kind == "page" }.url)
    }

    @Test
    fun theShareTargetSavesASharedLinkAndCloses() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look: https://news.example/a")
        // setup runs the activity through its lifecycle with a text/plain ACTION_SEND, after which
        // the capture is readable from JS and the activity is finishing.
        val activity = Robolectric.buildActivity(CaptureShareActivity::class.java, send).setup().get()
        val c = Capture.parse(JSONArray(host.call("IamNative", "takeCaptures") as String).getJSONObject(0))!!
        assertEquals("https://news.example/a", c.items.single().url)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun copyLinkAnswersWithTheCopiedLinkOnceItsActivityHasFocus() {
        val cm = ctx.getSystemService(ClipboardManager::class.java)!!
        cm.setPrimaryClip(ClipData.newPlainText("t", "read this https://z.example/r now"))
        // Starts as a marker so that a null delivered by the callback can be told apart from no
        // call.
        var got: String? = "none"
        // ask starts CopyLinkActivity, and the callback receives the clipboard's link once that
        // activity gains window focus.
        CopyLink.ask(ctx) { got = it }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CopyLinkActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(CopyLinkActivity::class.java, started).setup().windowFocusChanged(true)
        assertEquals("https://z.example/r", got)

        // No focus in time: the ask is answered with null.
        got = "none"
        CopyLink.ask(ctx) { got = it }
        // This activity is paused without ever gaining focus, and the pending ask is answered with
        // null.
        Robolectric.buildActivity(CopyLinkActivity::class.java).create().start().resume().pause()
        assertNull(got)
    }

    @Test
    fun jsOpensACapturedLinkOrNothing() {
        // openCaptured with a link starts ACTION_VIEW for it; a null link with an empty package
        // answers false.
        assertEquals(true, host.call("IamNative", "openCaptured", """["https://news.example/a", "com.news"]"""))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://news.example/a"), listOf(opened.action, opened.dataString))
        assertEquals(false, host.call("IamNative", "openCaptured", """[null, ""]"""))
    }
}
