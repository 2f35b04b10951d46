package com.dorridor.iam.device

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Records an in-person meeting from the capture button: a [RecorderTake], or a [TranscribingTake]
 * when transcripts are on and this phone can make them. A kept take goes to [InPersonStore].
 * Runs on the main thread (the recognizer is main-only).
 */
class InPersonRecording(private val svc: CaptureButtonService) {

    private val handler = Handler(Looper.getMainLooper())
    private var take: MeetingTake? = null
    private var file: File? = null
    /** When the recording started; null while none runs. */
    var since: Long? = null
        private set

    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (since == null) return
            svc.recordingTick()
            handler.postDelayed(this, 1_000L)
        }
    }

    /** Starts a recording; false (with a note) when the microphone did not start. */
    fun start(): Boolean {
        if (since != null) return false
        val now = System.currentTimeMillis()
        // Files no meeting refers to (a take cut off by a crash) go first.
        InPersonStore.prune(svc)
        val t = if (MeetingTranscribe.on(svc) && MeetingTranscribe.available(svc)) TranscribingTake(svc, handler)
            else RecorderTake(svc, handler)
        val out = File(InPersonStore.dir(svc), Uuid7.next(now) + ".m4a")
        val granted = ContextCompat.checkSelfPermission(svc, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted || !svc.micForeground(true) || !t.start(out) { stop(atLimit = true) }) {
            if (granted) svc.micForeground(false)
            out.delete()
            svc.showNote(CaptureWords.MIC_FAILED, emptyList(), emptyList(), NOTE_MS)
            return false
        }
        take = t; file = out; since = now
        svc.showNote(CaptureWords.RECORDING, listOf(CaptureWords.RECORDING_NOTICE),
            listOf(CaptureCards.Action(CaptureWords.STOP_SAVE, true) { stop(atLimit = false) }), NOTE_MS)
        handler.postDelayed(tick, 1_000L)
        svc.refresh()
        return true
    }

    /** Stops and keeps the recording; [atLimit] when it reached its two hours. */
    fun stop(atLimit: Boolean) {
        val t = take ?: return
        val out = file ?: return
        val started = since ?: return
        take = null; file = null; since = null
        handler.removeCallbacks(tick)
        val now = System.currentTimeMillis()
        val kept = t.stop(atLimit)
        // Added on this same turn, so a transcript's late words find the entry.
        if (kept) InPersonStore.add(svc, InPersonMeeting(
            id = out.nameWithoutExtension,
            uri = Uri.fromFile(out).toString(),
            startedAt = started,
            durationMs = (now - started).coerceAtMost(InPersonStore.MAX_MS),
            stoppedBy = if (atLimit) "limit" else "stop",
            transcript = t.transcript(),
        )) else out.delete()
        svc.micForeground(false)
        svc.showNote(when {
            !kept -> CaptureWords.MEETING_EMPTY
            atLimit -> CaptureWords.MEETING_LIMIT
            else -> CaptureWords.MEETING_SAVED
        }, emptyList(), emptyList(), NOTE_MS)
        svc.refresh()
    }

    private companion object {
        const val NOTE_MS = 4_000L
    }
}
