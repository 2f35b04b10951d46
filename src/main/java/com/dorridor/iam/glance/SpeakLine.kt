package com.dorridor.iam.glance

import android.speech.tts.TextToSpeech
import android.content.Context

/**
 * On-device speech for a given line. Speaks the text verbatim; a line asked
 * for before the engine is ready waits and is spoken once it initialises.
 */
object SpeakLine {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var waiting: String? = null

    @Synchronized
    fun say(context: Context, text: String) {
        val inst = tts
        // QUEUE_FLUSH cuts off whatever is still being spoken.
        if (inst != null && ready) { inst.speak(text, TextToSpeech.QUEUE_FLUSH, null, "iam-line"); return }
        // Only the latest pending line is kept. An earlier one waiting for init is replaced.
        // A failed init leaves the engine not ready with no line waiting; a new engine is tried
        // then, since the init may fail inside the constructor, before tts is assigned.
        val retry = inst == null || waiting == null
        waiting = text
        if (retry) {
            inst?.shutdown()
            tts = TextToSpeech(context.applicationContext) { status ->
                synchronized(this) {
                    ready = (status == TextToSpeech.SUCCESS)
                    waiting?.let { w -> waiting = null; if (ready) tts?.speak(w, TextToSpeech.QUEUE_FLUSH, null, "iam-line") }
                }
            }
        }
    }
}
