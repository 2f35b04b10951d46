package com.dorridor.iam.device

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import java.io.File

/** The default take: the device microphone through [MediaRecorder]. */
class RecorderTake(
    private val context: Context,
    private val handler: Handler,
) : MeetingTake {
    private var recorder: MediaRecorder? = null

    @Suppress("DEPRECATION") // the single-arg constructor is the <31 path only
    override fun start(out: File, onLimit: () -> Unit): Boolean {
        // MediaRecorder(Context) exists only from API 31.
        val recorder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }
        return try {
            recorder.apply {
                // The order is source, then format, then encoder and its settings, then output,
                // then prepare, then start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // Speech needs little: 16 kHz mono at 32 kbps is small and legible.
                setAudioSamplingRate(16_000)
                setAudioChannels(1)
                setAudioEncodingBitRate(32_000)
                // Two hours, then the recorder stops itself; the limit arrives
                // as the platform's own info and is handed to the handler.
                setMaxDuration(7_200_000)
                setOutputFile(out.absolutePath)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // onLimit is posted, so it runs on the handler's thread and not inside the
                        // listener.
                        handler.post { onLimit() }
                    }
                }
                prepare()
                start()
            }
            // The recorder is stored only after start succeeds, so stop() on a failed take returns
            // false.
            this.recorder = recorder
            true
        } catch (e: Exception) {
            // A take the mic refused is reported as a failed start.
            try {
                recorder.release()
            } catch (_: Exception) {
            }
            false
        }
    }

    override fun stop(atLimit: Boolean): Boolean {
        val recorder = recorder ?: return false
        // The field is cleared first, so a second stop() returns false.
        this.recorder = null
        // `stop()` throws when nothing usable was recorded; then the result
        // falls back to `atLimit`.
        val exit =
            try {
                recorder.stop()
                true
            } catch (_: Exception) {
                atLimit
            }
        try {
            // Release failures are ignored so that the stop result is still returned.
            recorder.release()
        } catch (_: Exception) {
        }
        return exit
    }
}
