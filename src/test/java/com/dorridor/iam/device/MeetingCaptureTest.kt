/*
 * Runs meeting capture end to end: a faked accessibility tree for a call app, a tap on the
 * floating capture button, polling by the screen service, and reads queued for JS and drained
 * through the IamNative bridge. setUp grants overlay, usage and accessibility access, installs the
 * screen service as the static instance, drains the meeting store, switches both stores on and
 * then starts the button service, so its window exists before any tap. Time moves only when the
 * main looper is idled. The tests idle by the rule constants (poll, grace, look, settle) to step a
 * session through its states and check the reads each step queues.
 */
package com.dorridor.iam.device

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.facebook.react.ReactApplication
import expo.modules.ExpoHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** A call's captions captured from a tap on the button, read through the screen service. */
@RunWith(RobolectricTestRunner::class)
class MeetingCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Package the fake tree and usage events claim.
     */
    private val zoom = "us.zoom.videomeetings"
    private lateinit var screen: CaptureScreenService
    private val host get() = (app as ReactApplication).reactHost as ExpoHost

    @Before
    fun setUp() {
        // Overlay permission, so the button service can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Lists the screen service as an enabled accessibility service.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, CaptureScreenService::class.java).flattenToString())
        // Built and created directly, then set as the static instance, which the capture code
        // reads.
        screen = Robolectric.buildService(CaptureScreenService::class.java).create().get()
        CaptureScreenService.instance = screen
        // Drains the store so each test starts with no queued reads.
        MeetingStore.take()
        MeetingStore.setOn(app, true)
        CaptureStore.setOn(app, true)
        CaptureButtonService.start(app)
        // start() only queues the start intent; this builds the service from it and runs
        // onStartCommand, which adds the button window.
        Robolectric.buildService(CaptureButtonService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
    }

    /**
     * Advances the main looper by ms; with 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * An accessibility node with package, view id and text, with the given kids attached through
     * its shadow.
     */
    private fun node(pkg: String, id: String? = null, text: String? = null, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg; viewIdResourceName = id; this.text = text
            kids.forEach { shadowOf(this).addChild(it) }
        }

    /** Zoom in front, its caption region holding the given lines. */
    private fun call(vararg lines: String) {
        // Each caption row holds a speaker-name node and a words node.
        val rows = lines.map { node(zoom, null, null, node(zoom, text = "Ana"), node(zoom, text = it)) }
        // The rows sit under a node whose view id is the app's captions_list id.
        val region = node(zoom, "$zoom:id/captions_list", null, *rows.toTypedArray())
        shadowOf(screen).setRootInActiveWindow(node(zoom, null, null, region))
        // A usage event of type 1 for the package at the current time, so the package reads as
        // recently used.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(zoom, System.currentTimeMillis(), 1)
    }

    /**
     * Every view added through the window manager, read from its Robolectric shadow.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun tap() {
        // single() fails if the button window is missing or was added twice.
        val b = windows().filterIsInstance<CaptureButtonView>().single()
        val t = SystemClock.uptimeMillis()
        // Down and up 50 ms apart at one spot make a tap rather than a drag.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    /**
     * Depth-first; returns the first view whose content description matches.
     */
    private fun find(v: View, description: String): View? {
        if (v.contentDescription == description) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), description)?.let { return it }
        return null
    }

    /**
     * takeMeetingReads answers a JSON array string; each call drains the queue, as the empty
     * second take shows.
     */
    private fun reads(): List<JSONObject> = JSONArray(host.call("IamNative", "takeMeetingReads") as String).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The capture state; its "live" field is null once no session runs.
     */
    private fun state() = JSONObject(host.call("IamNative", "meetingCapture") as String)

    @Test
    fun captionsReadThroughTheScreenServiceAreQueuedAndTakenOnce() {
        call("Hello all.")
        tap()
        val meeting = CaptureButtonService.instance!!.meeting!!
        assertTrue(meeting.active)
        call("Hello all.", "Shall we start?")
        // One poll after the second line appears: expected are start, the first snapshot, then a
        // snapshot of both lines, whose entry 1 is the new one.
        idle(MeetingRules.POLL_MS)
        // Quiet ticks come with the real clock's seconds; the rest is exact.
        val r = reads().filter { it.getString("type") != "tick" }
        assertEquals(listOf("start", "lines", "lines"), r.map { it.getString("type") })
        assertEquals(zoom, r[0].getString("app"))
        val last = r[2].getJSONArray("entries").getJSONObject(1)
        assertEquals("Ana", last.getString("name"))
        assertEquals("Shall we start?", last.getString("words"))
        assertTrue(reads().isEmpty())
        // JS's line count reaches the live session, and its record.
        host.call("IamNative", "setMeetingLines", """["${r[0].getString("session")}", 2]""")
        idle()
        assertEquals(2, meeting.session!!.lines)
        assertEquals(2, state().getJSONObject("live").getInt("lines"))
        // Switching capture off stops it; the end is still queued.
        host.call("IamNative", "setMeetingCapture", "[false]")
        idle()
        assertFalse(meeting.active)
        // Switching off ends the meeting but still queues an end read.
        assertEquals("end", reads().last().getString("type"))
        assertTrue(state().isNull("live"))
    }

    @Test
    fun aMarkFromTheTrayAddsAnExactEvent() {
        call("Hello all.")
        tap()
        // Drains the start and first snapshot so only later reads are checked.
        reads()
        tap()
        // After the second tap some window holds a view described by
        // MeetingMarks.name("decision").
        val tray = windows().firstNotNullOf { find(it, MeetingMarks.name("decision")) }
        tray.performClick()
        idle()
        // single() requires exactly one mark among the reads.
        val mark = reads().single { it.getString("type") == "mark" }
        assertEquals("decision", mark.getString("kind"))
        assertTrue(mark.getString("mark").isNotEmpty())
        // Many snapshots later the mark is still there: snapshots go first.
        repeat(MeetingRules.QUEUE_MAX + 5) { MeetingStore.push(app, JSONObject().put("type", "lines"), exact = false) }
        assertEquals(MeetingRules.QUEUE_MAX, reads().size)
    }

    /** The app's classes are instrumented here, so their wall clock follows the looper's. */
    @Test
    @Config(instrumentedPackages = ["com.dorridor.iam"])
    fun theAwayGraceEndsTheSessionAtTheMomentTheCallWasLeft() {
        call("Hello all.")
        val meeting = CaptureButtonService.instance!!.meeting!!
        // Starts the meeting directly rather than through the button; answers true.
        assertTrue(meeting.tap(zoom))
        // Another app's tree in front, so the call counts as left.
        shadowOf(screen).setRootInActiveWindow(node("com.example.notes"))
        idle(MeetingRules.POLL_MS)
        // The time the session went away; the end read must carry this, not the time the grace ran
        // out.
        val leftAt = meeting.session!!.awayAt!!
        // Ten polls later the session is AWAY but still active.
        idle(10 * MeetingRules.POLL_MS)
        assertTrue(meeting.active)
        assertEquals(MeetingSession.State.AWAY, meeting.session!!.state())
        idle(MeetingRules.AWAY_GRACE_MS)
        assertFalse(meeting.active)
        val end = reads().last()
        assertEquals("end", end.getString("type"))
        // Exact only because the app's instrumented clock follows the looper.
        assertEquals(leftAt, end.getLong("at"))
    }

    @Test
    fun aCallAlreadyOpenGetsItsCaptionsTurnedOn() {
        // A clickable node carrying the captions button text, with no caption region.
        val cc = node(zoom, text = "Turn on captions").apply { isClickable = true }
        shadowOf(screen).setRootInActiveWindow(node(zoom, null, null, cc))
        // A window change from the call app sets off a delayed look for that button.
        screen.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = zoom })
        idle(MeetingRules.AUTO_LOOK_MS)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(cc).performedActions)
        // Once a call: a later look presses nothing more.
        screen.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = zoom })
        // Past settle plus another look, the button is still pressed only once.
        idle(MeetingRules.AUTO_SETTLE_MS + MeetingRules.AUTO_LOOK_MS)
        assertEquals(1, shadowOf(cc).performedActions.size)
    }
}
