package com.dorridor.iam.device

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer

/** The in-person transcript switch, and whether this phone can transcribe on the device. */
object MeetingTranscribe {
    private const val PREFS = "iam_in_person"
    private const val KEY_ON = "transcribe"

    fun on(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, false)

    fun setOn(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply()
    }

    /** TranscribingTake needs API 33 (segmented sessions, a piped audio source) and an on-device recognizer. */
    fun available(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
}
