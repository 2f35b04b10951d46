/*
 * Feeds hand-built notifications and a media session into CaptureMediaListener and reads the
 * results back through the host's IamNative calls, so each check sees only what the native side
 * hands to JS. Payment texts must become spends, with repeats dropped inside SpendDedupe's window.
 * Chat notifications must list openable chat actions once capture is wanted. Media sessions must
 * be readable once notification-listener access is granted. ChatActions is cleared before each
 * test, because actions kept by one test would otherwise appear in the next.
 */
package com.dorridor.iam.device

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import java.time.Duration
import org.json.JSONArray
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

@RunWith(RobolectricTestRunner::class)
class CaptureMediaListenerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * One listener is built and created for each test instance, and its onNotificationPosted is
     * called directly rather than through the platform's binding.
     */
    private val listener = Robolectric.buildService(CaptureMediaListener::class.java).create().get()
    private val host = (ctx as ReactApplication).reactHost as ExpoHost
    /**
     * Calls an IamNative function with its arguments as a JSON array string; lists come back as
     * JSON strings and switches as Booleans.
     */
    private fun js(fn: String, args: String = "[]") = host.call("IamNative", fn, args)

    @Before fun setUp() { ChatActions.clear() }

    /**
     * Wraps a notification as posted by pkg at post time `at` in epoch ms, using pkg as both
     * package and op package, with id 1 and no tag.
     */
    private fun sbn(pkg: String, n: Notification, at: Long) =
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, at)

    private fun text(title: String, body: String) = Notification.Builder(ctx, "c")
        .setContentTitle(title).setContentText(body).build()

    @Test
    fun aBankNotificationBecomesOneSpendAndARepeatWithinTheWindowDoesNot() {
        js("setSpendsOn", "[true]")
        // A fixed epoch-ms base; the later posts are offsets from it: 300_000 is five minutes and
        // 1_200_000 is twenty minutes.
        val t = 1_700_000_000_000L
        listener.onNotificationPosted(sbn("com.google.android.apps.messaging",
            text("HDFC Bank", "Rs. 1,450.50 debited from a/c XX12 to SWIGGY on 01-01."), t))
        // The UPI app's own notice of the same payment, five minutes later.
        listener.onNotificationPosted(sbn("com.phonepe.app", text("Paid", "₹1450.50 paid to Swiggy"), t + 300_000))
        // Only one spend is kept: the bank text is kept, and the payment app's same amount five
        // minutes later counts as the same payment.
        val s = JSONArray(js("takeSpends") as String).let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(1450.5, s.getDouble("amount"), 0.0)
        // The bank text came through the messaging app yet is labelled Bank SMS, and its time is
        // the post time t, not the date written in the text.
        assertEquals("Bank SMS", s.getString("app"))
        assertEquals(t, s.getLong("at"))

        // The same amount past the window is another payment.
        listener.onNotificationPosted(sbn("com.phonepe.app", text("Paid", "₹1450.50 paid to Swiggy"), t + 1_200_000))
        // takeSpends hands over only what arrived since the previous take, so this single entry is
        // the twenty-minute post, which lies outside the window.
        assertEquals(1, JSONArray(js("takeSpends") as String).length())

        // With spends switched off, a new payment notification is not kept and the next take is an
        // empty JSON array.
        js("setSpendsOn", "[false]")
        assertEquals(false, js("spendsOn"))
        listener.onNotificationPosted(sbn("com.phonepe.app", text("Paid", "₹99 paid to Swiggy"), t + 9_000_000))
        assertEquals("[]", js("takeSpends"))
    }

    @Test
    fun dedupeMatchesToThePaisaBothWaysInTime() {
        // The NaN entry can never match, not even a NaN query, since NaN compares unequal to every
        // number.
        val recent = listOf(100.0 to 1_000_000L, Double.NaN to 1_000_000L)
        // 100.001 matches 100.0 at the paisa, and a query a minute before the recorded time still
        // counts, so the window reaches backwards as well as forwards.
        assertTrue(SpendDedupe.seen(recent, 100.001, 1_000_000L - 60_000))
        assertFalse(SpendDedupe.seen(recent, 100.01, 1_000_000L))
        assertFalse(SpendDedupe.seen(recent, Double.NaN, 1_000_000L))
        // 100.01 is a different paisa amount, and WINDOW_MS + 1 after the recorded time falls just
        // outside the window.
        assertFalse(SpendDedupe.seen(recent, 100.0, 1_000_000L + SpendDedupe.WINDOW_MS + 1))
    }

    /**
     * Builds a chat notification with a shortcut id and a content intent whose creator package is
     * set on the shadow, so the intent's maker can differ from the poster; the shortcut's hashCode
     * keeps request codes apart.
     */
    private fun chat(title: String, shortcut: String, creator: String = "com.whatsapp"): Notification {
        val action = PendingIntent.getActivity(ctx, shortcut.hashCode(), Intent("chat.$shortcut"), PendingIntent.FLAG_IMMUTABLE)
        shadowOf(action).setCreatorPackage(creator)
        return Notification.Builder(ctx, "c").setContentTitle(title).setContentText("hi")
            .setShortcutId(shortcut).setContentIntent(action).build()
    }

    @Test
    fun aChatNotificationListsItsActionOnceChatsAreWanted() {
        // Before capture is on and the screen service is listed, a chat notification yields no
        // actions for that name.
        listener.onNotificationPosted(sbn("com.whatsapp", chat("Alex", "a1"), 5_000))
        assertEquals("[]", js("captureChatActions", """["Alex"]"""))

        // This test turns on both the capture switch and the accessibility entry for the screen
        // service before posting again.
        CaptureStore.setOn(ctx, true)
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.dorridor.iam/.device.CaptureScreenService")
        // The title carries a new-message count, yet it still matches the plain name Alex in the
        // query below.
        listener.onNotificationPosted(sbn("com.whatsapp", chat("Alex (3 new messages)", "a1"), 6_000))
        listener.onNotificationPosted(sbn("com.whatsapp", chat("Alex", "a2"), 7_000))
        // Not created by the chat app: never kept.
        listener.onNotificationPosted(sbn("com.whatsapp", chat("Alex", "a3", creator = "com.other"), 8_000))
        // The query has spaces around the name and still matches; the first entry is the 6_000
        // post from the chat app.
        val found = JSONArray(js("captureChatActions", """[" Alex "]""") as String)
        assertEquals(2, found.length())
        assertEquals("com.whatsapp", found.getJSONObject(0).getString("app"))
        assertEquals(6_000L, found.getJSONObject(0).getLong("at"))

        // openChatAction takes a listed action's key and starts its content intent, here the a2
        // one; an unknown key answers false.
        assertEquals(true, js("openChatAction", JSONArray().put(found.getJSONObject(1).getString("key")).toString()))
        assertEquals("chat.a2", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        assertEquals(false, js("openChatAction", """["c999"]"""))
    }

    @Test
    fun mediaSessionsReadThroughTheListenerGrant() {
        // A controller for a session reported under a music app's package, with trimmed-looking
        // metadata and a playing state at 10_000 ms of playback.
        val controller = MediaController(ctx, MediaSession(ctx, "t").sessionToken).also { shadowOf(it).setPackageName("com.spotify.music") }
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, " A song ")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "A band")
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "spotify:track:0123456789abcdefABCDEF")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 10_000, 1f, SystemClock.elapsedRealtime()).build())
        // One second passes after the state's update time, so at speed 1 the position read later
        // is 10_000 + 1_000 = 11_000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).addController(controller)
        // Without notification-listener access the reader finds no session for the package, and JS
        // reports no access.
        assertEquals(listOf(null, false), listOf(MediaReader.now(ctx, "com.spotify.music"), js("notificationAccess")))

        // Access is granted by listing the listener's component in the secure setting
        // enabled_notification_listeners.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            MediaReader.component(ctx).flattenToString())
        assertEquals(true, js("notificationAccess"))
        // The title is trimmed, the track media id becomes a web track link while the raw id is
        // kept, and the last field is the 11_000 ms position.
        val seen = MediaReader.now(ctx, "com.spotify.music")!!.seen()
        assertEquals(Seen("media", "A song", "A band", "https://open.spotify.com/track/0123456789abcdefABCDEF",
            "spotify:track:0123456789abcdefABCDEF", 11_000L), seen)
    }
}
