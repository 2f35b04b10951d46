/*
 * Exercises the floating capture button under Robolectric: JS calls go through the Expo host into
 * IamNative, the service is built from the intent they start, and the button, its cards and the
 * notices are read back from the shadowed window and notification managers. The app in front is
 * faked with UsageStatsManager events, and the main looper is idled for whole seconds so grace,
 * hold and listening timers fire. Saved follows come from CaptureStore.take and pictures from
 * takeCapturePictures, both drained on reading. grant() sets up the permissions for every test,
 * and stop() destroys the service so its static instance does not reach the next test.
 * RendererBitmap lets the screen picture test produce a file.
 */
package com.dorridor.iam.device

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The renderer's part, which Robolectric cannot do: its screenshot is a 1×1 buffer without
 * USAGE_GPU_SAMPLED_IMAGE, which Bitmap.wrapHardwareBuffer refuses; here it gives a plain bitmap of
 * the buffer's size, as a phone's renderer gives a hardware one. Graphics stay Robolectric's (legacy).
 */
@Implements(Bitmap::class)
class RendererBitmap : ShadowLegacyBitmap() {
    companion object {
        /**
         * Robolectric matches a shadowed static method with a static on the shadow class, hence
         * companion, JvmStatic and Implementation.
         */
        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, space: ColorSpace?): Bitmap =
            Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}

// The service's own clock is Robolectric's, so the 30 s grace can pass in the test.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dorridor.iam.device"])
class CaptureButtonServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Made the app in front by grant(), so the first tap has something to follow.
     */
    private val notes = "com.example.notes"
    /**
     * Set by turnOn or by the probe test; stop() touches it only when an instance exists, so tests
     * that never start the service never read it unset.
     */
    private lateinit var controller: ServiceController<CaptureButtonService>
    private val host get() = (app as ReactApplication).reactHost as ExpoHost

    /** IamNative.[fn] from JS, [args] a JSON array. */
    private fun js(fn: String, args: String = "[]") = host.call("IamNative", fn, args)

    @Before
    fun grant() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        resumed(notes)
        // Reduced motion: no endless animations to drive the clock.
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    // The module talks to CaptureButtonService.instance, so none may outlive its test.
    @After
    fun stop() {
        if (CaptureButtonService.instance != null) controller.destroy()
    }

    /**
     * Zero seconds runs only what is due now; a count moves Robolectric's clock on that far.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    /**
     * Event type 1 is UsageEvents.Event.ACTIVITY_RESUMED, which makes pkg the newest app in front.
     */
    private fun resumed(pkg: String) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, ShadowSystem.currentTimeMillis(), 1)

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Null when no button is shown, and also when more than one is.
     */
    private fun button() = windows().filterIsInstance<CaptureButtonView>().singleOrNull()

    /** What the cards beside the button say. */
    private fun cards() = windows().filterIsInstance<CaptureCards.HoldFrame>()
        .map { (it.getChildAt(0) as ViewGroup).contentDescription.toString() }

    /** JS's setCaptureButton(true), then the service the system starts from it. */
    private fun turnOn(): CaptureButtonService {
        assertEquals(true, js("setCaptureButton", "[true]"))
        // The service is built from the intent setCaptureButton asked the system to start.
        controller = Robolectric.buildService(CaptureButtonService::class.java, shadowOf(app).nextStartedService)
        controller.create().startCommand(0, 1)
        idle()
        // The first-run card, once.
        val ok = ArrayList<View>().also { windows().last().findViewsWithText(it, "Got it", View.FIND_VIEWS_WITH_TEXT) }
        // single() fails unless exactly one "Got it" shows; clicking it gets past the first-run
        // card.
        ok.single().performClick()
        return CaptureButtonService.instance!!
    }

    /**
     * All events of one press share its down time; the event time is the current uptime.
     */
    private fun touch(action: Int, x: Float, y: Float, down: Long) =
        button()!!.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))

    private fun press(holdMs: Long = 0L, dx: Float = 0f, dy: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f, t)
        // Advancing the clock with the finger down lets the hold timer fire before the up.
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        if (dx != 0f || dy != 0f) touch(MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy, t)
        // The up lands where the move ended, which is where a drag is dropped.
        touch(MotionEvent.ACTION_UP, 10f + dx, 10f + dy, t)
        idle()
    }

    private fun taken() = JSONArray(CaptureStore.take(app))

    @Test
    fun onShowsTheButtonOverOtherAppsAndShowHideMovesIt() {
        val svc = turnOn()
        assertNotNull(button())
        assertEquals(CaptureWords.NOTICE_ON, shadowOf(svc).lastForegroundNotification.extras.getString("android.title"))
        // showCaptureButton runs on the JS thread: the service posts it to its handler.
        Thread { js("showCaptureButton", "[false]") }.apply { start(); join() }
        idle()
        assertNull(button())
        assertFalse(CaptureStore.shown(app))
        js("showCaptureButton", "[true]")
        assertNotNull(button())
    }

    @Test
    fun withoutTheOverlayGrantStartFailsAndTheFlagRollsBack() {
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, js("setCaptureButton", "[true]"))
        assertFalse(CaptureStore.on(app))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aTapFollowsTheAppInFrontAndLeavingPastTheGraceSavesIt() {
        val svc = turnOn()
        press()
        assertEquals(notes, svc.follow!!.app)
        assertTrue(cards().contains(CaptureWords.following(notes) + " " + CaptureWords.NO_MEDIA + " " + CaptureWords.NO_SCREEN))
        // Away and back within the grace keeps the follow.
        resumed("com.example.other"); idle(2)
        // Leaving sets leftAt, and coming back within the grace clears it with nothing saved.
        assertNotNull(svc.follow!!.leftAt)
        resumed(notes); idle(2)
        assertNull(svc.follow!!.leftAt)
        assertEquals("[]", CaptureStore.take(app))
        // Two whole seconds past the grace, so the follow ends and is saved.
        resumed("com.example.other"); idle(CaptureRules.GRACE_MS / 1000 + 2)
        assertNull(svc.follow)
        val saved = taken()
        assertEquals(1, saved.length())
        assertEquals(notes, saved.getJSONObject(0).getString("app"))
        assertEquals("app", saved.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("kind"))
    }

    @Test
    fun aTapWhileFollowingMarksAMomentAndTheNoticeStopSavesIt() {
        val svc = turnOn()
        press()
        press()
        assertEquals(1, svc.follow!!.marks)
        idle(4)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        val stop = notice.actions.first { it.title == CaptureWords.ACTION_STOP }
        // The stop action's saved intent is handed straight to onStartCommand, as the system would
        // deliver it, with startId 2.
        svc.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        idle()
        val items = taken().getJSONObject(0).getJSONArray("items")
        assertEquals(listOf("app", "moment"), (0 until items.length()).map { items.getJSONObject(it).getString("kind") })
        // Undo on the saved note, after JS took it, hands JS a deleted copy.
        val note = windows().filterIsInstance<CaptureCards.HoldFrame>().last()
        // The Undo button is found by its content description, not its text.
        val undo = ArrayList<View>().also { note.findViewsWithText(it, CaptureWords.UNDO, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        undo.single().performClick()
        // The note was already taken, so the next take holds a copy marked deleted.
        assertTrue(taken().getJSONObject(0).getBoolean("deleted"))
    }

    @Test
    fun aHoldListensAndOnlyTheNoteItAskedForShows() {
        val svc = turnOn()
        js("widgetNote", "[\"Logged\", \"Coffee\"]"); idle()
        // A note nobody asked for through a hold is not shown.
        assertFalse(cards().contains("Logged Coffee"))
        press(holdMs = CaptureRules.HOLD_MS + 100)
        // A press longer than HOLD_MS starts the recording service.
        assertEquals("com.dorridor.iam.widget.RECORD", shadowOf(app).nextStartedService.action)
        assertTrue(cards().any { it.startsWith("Listening") })
        js("widgetNote", "[\"Logged\", \"Coffee\"]"); idle()
        // The note asked for replaces the Listening card and is the only card left.
        assertEquals(listOf("Logged Coffee"), cards())
    }

    @Test
    fun withWordsOnWhatIsSaidInAHoldDuringAFollowIsItsWords() {
        val svc = turnOn()
        /** The words of each item a follow with a hold saves. */
        fun holdDuringAFollow(): List<Any?> {
            press()
            press(holdMs = CaptureRules.HOLD_MS + 100)
            js("widgetNote", "[\"Logged\", \"Reading: Meeting notes\"]"); idle()
            svc.onStartCommand(Intent(app, CaptureButtonService::class.java).setAction(CaptureButtonService.ACTION_STOP), 0, 2)
            val items = taken().getJSONObject(0).getJSONArray("items")
            // opt gives null for a missing key and JSONObject.NULL for a JSON null; both become
            // null here.
            return (0 until items.length()).map { items.getJSONObject(it).opt("words").takeIf { w -> w != JSONObject.NULL } }
        }
        // With words off the hold adds no item: only the follow's app item, without words.
        assertEquals(listOf(null), holdDuringAFollow())
        js("setCaptureWords", "[true]")
        // With words on the hold adds a second item carrying what was said.
        assertEquals(listOf(null, "Reading: Meeting notes"), holdDuringAFollow())
    }

    @Test
    fun aHoldThatHearsNothingSaysSo() {
        turnOn()
        press(holdMs = CaptureRules.HOLD_MS + 100)
        // Waits three seconds past the understanding wait, whole seconds, so the hold gives up.
        idle(CaptureRules.UNDERSTAND_WAIT_MS / 1000 + 3)
        assertEquals(listOf(CaptureWords.NOT_HEARD), cards())
    }

    @Test
    @Config(shadows = [RendererBitmap::class])
    fun eachMarkTakesAPictureOfTheScreenThatJsTakesOnce() {
        val screen = Robolectric.buildService(CaptureScreenService::class.java).create()
        // The screen service is made the instance by hand, as the capture path reaches it through
        // instance.
        CaptureScreenService.instance = screen.get()
        val svc = turnOn()
        press()
        val id = svc.follow!!.id
        // The first press started the follow; these two marks each take a picture.
        press(); press()
        val pictures = JSONArray(js("takeCapturePictures", "[\"$id\"]") as String)
        assertEquals(2, pictures.length())
        assertTrue(java.io.File(android.net.Uri.parse(pictures.getString(1)).path!!).length() > 0)
        // The take drained this follow's pictures, and an unknown id gives an empty array too.
        assertEquals("[]", js("takeCapturePictures", "[\"$id\"]"))
        assertEquals("[]", js("takeCapturePictures", "[\"unknown\"]"))
        screen.destroy()
    }

    @Test
    fun pausedTheButtonSavesNothing() {
        val svc = turnOn()
        js("setCapturePaused", "[true]")
        assertEquals(CaptureButtonView.Face.PAUSE, button()!!.currentFace())
        press()
        assertNull(svc.follow)
        assertTrue(cards().contains(CaptureWords.PAUSED_TAP))
    }

    @Test
    fun theTestButtonStoresWhatItCouldReadAndSavesNothing() {
        // setCaptureProbe(true) with no service running starts it.
        js("setCaptureProbe", "[true]")
        // The !! fails at once if the probe did not start the service.
        controller = Robolectric.buildService(CaptureButtonService::class.java, shadowOf(app).nextStartedService!!).create().startCommand(0, 1)
        idle()
        assertEquals(CaptureButtonView.Face.TEST, button()!!.currentFace())
        press()
        assertEquals(notes, JSONObject(js("captureProbe") as String).getString("app"))
        assertNull(CaptureButtonService.instance!!.follow)
        // A probe tap follows nothing and saves nothing.
        assertEquals("[]", CaptureStore.take(app))
    }

    @Test
    fun theButtonHidesOverTheAppsJsNames() {
        turnOn()
        // The one argument is a list of packages; notes is in front, so the button hides.
        js("setCaptureHideOver", "[[\"$notes\"]]")
        assertNull(button())
        resumed("com.example.other"); idle(2)
        assertNotNull(button())
    }

    @Test
    fun dropOnTheTargetHidesTheButtonElseItSnapsToTheNearerEdge() {
        turnOn()
        val w = app.resources.displayMetrics.widthPixels
        // Dragging half the width plus 40 px to the left from x 10 crosses the left edge; the drop
        // snaps to x 0.
        press(dx = -(w / 2f + 40f))
        val lp = button()!!.layoutParams as android.view.WindowManager.LayoutParams
        assertEquals(0, lp.x)
        assertTrue(CaptureStore.shown(app))
        // The target sits at the foot, in the middle.
        val h = app.resources.displayMetrics.heightPixels
        val box = dpi(app, CaptureButtonView.BOX_DP)
        // These offsets move the touch point from the button onto the target's position, measured
        // from the button's present y.
        press(dx = w / 2f - box / 2f, dy = h - dp(app, 102f) - box / 2f - lp.y)
        assertNull(button())
        assertFalse(CaptureStore.shown(app))
    }

    @Test
    fun setThemeAndSetLookRestyleTheButton() {
        turnOn()
        // The module posts refresh to the service's handler.
        js("setTheme", JSONArray(listOf("night", 360, 1080, java.util.TimeZone.getDefault().id)).toString())
        idle()
        assertEquals("aura:night", button()!!.palette.key)
        js("setLook", JSONArray(listOf(WidgetLook.CLASSIC)).toString())
        idle()
        assertTrue(button()!!.palette.key.startsWith("classic:"))
    }

    @Test
    fun offStopsTheServiceUnlessTheTestButtonWantsIt() {
        turnOn()
        js("setCaptureProbe", "[true]")
        // The switch reports true, yet no stop is asked while the probe still wants the service.
        assertEquals(true, js("setCaptureButton", "[false]"))
        assertNull(shadowOf(app).nextStoppedService)
        js("setCaptureProbe", "[false]")
        assertEquals(CaptureButtonService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertNull(CaptureButtonService.instance)
        // Destroying the service removes every overlay window it added.
        assertTrue(windows().isEmpty())
    }

    @Test
    fun captureNoteShowsAToast() {
        js("captureNote", "[\"Saved\"]"); idle()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }
}
