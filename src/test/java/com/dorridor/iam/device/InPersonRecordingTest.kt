/*
 * Drives CaptureButtonService through an in-person recording. Setup allows overlays and usage
 * stats, switches capture on, starts the service and runs the looper so its floating button is
 * attached. Tests find the button and its cards among the window manager's views by content
 * description, then press and release the button with touch events. They check the results through
 * IamNative bridge calls that list, share and delete meetings and switch transcripts. The
 * recording tests first call recordFromTheHold, which grants the mic, holds the button and picks
 * the record card.
 */
package com.dorridor.iam.device

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.speech.SpeechRecognizer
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/** An in-person meeting recorded on the button, then listed, shared and deleted as JS does. */
@RunWith(RobolectricTestRunner::class)
class InPersonRecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var svc: CaptureButtonService
    private val host get() = (app as ReactApplication).reactHost as ExpoHost

    @Before
    fun setUp() {
        // Both grants are set before the service starts, so it sees them from its first command.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        CaptureStore.setOn(app, true)
        CaptureButtonService.start(app)
        // Builds the service from the intent that start() queued, then runs create and one start
        // command.
        svc = Robolectric.buildService(CaptureButtonService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        // Runs whatever the start posted to the main looper before any test looks at the windows.
        idle()
    }

    /**
     * With the default of 0 this runs only the tasks already due, without moving the clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * single() fails the test unless exactly one button view is attached.
     */
    private fun button() = windows().filterIsInstance<CaptureButtonView>().single()

    /** A tap; the note it leaves is looked at before the looper runs on. */
    private fun tap() {
        val t = SystemClock.uptimeMillis()
        button().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Down and up at the same point, 1 ms apart, stay well under the hold time, so they read
        // as a tap.
        button().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 1, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /**
     * Searches depth-first and returns the first view whose content description matches, or null.
     */
    private fun find(v: View, description: String): View? {
        if (v.contentDescription == description) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), description)?.let { return it }
        return null
    }

    private fun shown(description: String) = windows().firstNotNullOfOrNull { find(it, description) }

    /**
     * Unlike the widget tests, the arguments here are typed Any, so null cannot be passed.
     */
    private fun js(function: String, vararg args: Any) = host.call("IamNative", function, JSONArray(args).toString())

    @Test
    fun aRecordingStoppedByATapIsListedSharedAndDeleted() {
        recordFromTheHold()
        // The recording card's description is the recording word and its notice joined by a space.
        assertNotNull(shown(CaptureWords.RECORDING + " " + CaptureWords.RECORDING_NOTICE))
        idle(1_000)
        // After a second of recording, the button's description turns to stop.
        assertEquals(CaptureWords.X_STOP_RECORDING, button().contentDescription)
        tap()
        assertNull(svc.recording.since)
        assertNotNull(shown(CaptureWords.MEETING_SAVED))

        val list = JSONArray(js("inPersonMeetings") as String)
        assertEquals(1, list.length())
        val m = list.getJSONObject(0)
        assertEquals("stop", m.getString("stoppedBy"))
        // Transcripts are off by default, as the transcript test shows, so no transcript is saved.
        assertTrue(m.isNull("transcript"))
        val file = File(Uri.parse(m.getString("uri")).path!!)
        // The audio file is named after the meeting id with an .m4a extension.
        assertEquals(m.getString("id") + ".m4a", file.name)
        // Gives the file known contents so the shared copy can be compared with it.
        file.writeText("audio")

        // The share URI points to a different file whose name starts with "IAM meeting " and holds
        // the same bytes.
        val share = File(Uri.parse(js("inPersonShareUri", m.getString("id")) as String).path!!)
        assertTrue(share.name.startsWith("IAM meeting "))
        assertEquals("audio", share.readText())

        assertEquals(true, js("deleteInPersonMeeting", m.getString("id")))
        // Deleting removes both the recording and its shared copy, after which the list is empty
        // and no share URI is returned.
        assertFalse(file.exists() || share.exists())
        assertEquals("[]", js("inPersonMeetings"))
        assertNull(js("inPersonShareUri", m.getString("id")))
    }

    @Test
    fun withoutTheMicrophoneGrantNothingRecords() {
        // This test never grants RECORD_AUDIO, so start returns false, shows the mic-failed card
        // and leaves the meetings folder empty.
        assertFalse(svc.recording.start())
        assertNull(svc.recording.since)
        assertNotNull(shown(CaptureWords.MIC_FAILED))
        assertEquals(0, InPersonStore.dir(app).listFiles()!!.size)
        assertEquals("[]", js("inPersonMeetings"))
    }

    @Test
    fun transcriptsAreSwitchedFromJs() {
        assertFalse(JSONObject(js("inPersonTranscribe") as String).getBoolean("on"))
        js("setInPersonTranscribe", true)
        val t = JSONObject(js("inPersonTranscribe") as String)
        assertTrue(t.getBoolean("on"))
    }

    /** Holds the button and picks "Record this meeting" on the card the hold shows. */
    private fun recordFromTheHold() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val t = SystemClock.uptimeMillis()
        button().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Keeps the button down 100 ms past the hold threshold before releasing, so the release
        // counts as a hold.
        idle(CaptureRules.HOLD_MS + 100)
        button().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        // performClick returns true only if the card had a click listener to run.
        assertTrue(shown(CaptureWords.RECORD_MEETING)!!.performClick())
    }

    @Test
    fun withTranscriptsOnTheMeetingKeepsWhatWasSaid() {
        js("setInPersonTranscribe", true)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // A phone's AAC encoder takes input buffers of the size the format asks (8192); Robolectric's default is 512.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        recordFromTheHold()
        // Two segment results are sent; the saved transcript joins them with a single space.
        for (w in listOf("Welcome to the planning meeting", "first item is the budget")) shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnSegmentResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(w)) })
        // Robolectric's mic hands out its samples at once, so the tap comes before the looper runs the take's 2-hour limit.
        tap()
        idle(4_000) // the take destroys its recognizer 4 s after the stop
        val m = JSONArray(js("inPersonMeetings") as String).getJSONObject(0)
        assertEquals("stop", m.getString("stoppedBy"))
        assertEquals("Welcome to the planning meeting first item is the budget", m.getString("transcript"))
    }
}
