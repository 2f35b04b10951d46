package com.dorridor.iam.device

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * [SpeakNotice] keeps a one-tap Speak waiting in your notification shade — optional, and off
 * until you turn it on.
 *
 * It has two moments:
 *
 *  - Before: a quiet resting line with a Speak button.
 *  - After: the receipt for what was just said, with Undo beside it when there is a line to
 *    take back, returning to the resting line after a short while.
 *
 * It never rings, buzzes or badges the icon; it changes in place under one notification id.
 */
object SpeakNotice {

    const val CHANNEL_ID = "speak"
    const val ACTION_UNDO = "com.dorridor.iam.speak.UNDO"
    const val ACTION_REST = "com.dorridor.iam.speak.REST"
    const val EXTRA_REF = "ref"

    private const val PREFS = "iam_speak"
    private const val KEY_ON = "on"
    private const val KEY_WORDS = "words"
    /**
     * Every state is posted under this id, so each one replaces the last instead of stacking.
     */
    private const val NOTIFICATION_ID = 4220

    /** Distinct request codes: three pendings, and reusing one would make Android merge them away. */
    private const val SPEAK_REQUEST = 51
    private const val UNDO_REQUEST = 52
    private const val REST_REQUEST = 53

    /** How long a receipt stays up before the row goes back to resting. */
    private const val NOTE_MS = 10_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Off by default. */
    fun isOn(context: Context): Boolean = prefs(context).getBoolean(KEY_ON, false)

    private fun words(context: Context): Words =
        Words.parse(prefs(context).getString(KEY_WORDS, null))

    /**
     * Turn Speak on or off.
     *
     * The switch itself is written with `commit`, and the result is whether the line actually
     * reached the shade: if this returns false the caller should drop the switch. `on` is reset
     * when posting fails, so a failure never leaves the preference claiming Speak is on while
     * the shade stays empty.
     */
    fun setOn(context: Context, on: Boolean, wordsJson: String?): Boolean {
        // Turning off always reports success: the flag is cleared and the line removed whether or
        // not it was ever posted.
        if (!on) {
            prefs(context).edit().putBoolean(KEY_ON, false).commit()
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            return true
        }
        // apply is enough here because it updates the in-memory preferences at once, so rest below
        // already reads the new wording.
        if (wordsJson != null) {
            // The app's own wording, stored before the switch flips below.
            prefs(context).edit().putString(KEY_WORDS, wordsJson).apply()
        }
        prefs(context).edit().putBoolean(KEY_ON, true).commit()
        if (!rest(context)) {
            prefs(context).edit().putBoolean(KEY_ON, false).commit()
            return false
        }
        return true
    }

    /** Puts the resting line back. Does nothing when it's off. */
    fun restore(context: Context) {
        if (isOn(context)) rest(context)
    }

    private fun ensureChannel(context: Context, w: Words) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The channel is created on every post. An existing channel keeps its sound and vibration
        // settings, and only its name and description follow the current wording.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Default importance, but no sound, no vibration and no badge on the channel; each posted
        // notification is also marked silent below.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, w.channel, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = w.channelDescription
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }

    /** Tapping the notification itself, or its Speak button, starts listening. */
    private fun speakPending(context: Context): PendingIntent =
        WidgetVoiceService.speakPending(context, SPEAK_REQUEST)

    /** Ongoing, silent and public, with no timestamp. */
    private fun builder(context: Context, w: Words, title: String, text: String?): NotificationCompat.Builder {
        ensureChannel(context, w)
        val b = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(AppResources.notificationIcon(context))
            .setContentTitle(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true) // no sound/vibration regardless of the channel
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(speakPending(context))
        // A null or blank text leaves the row with just a title, as the failed and undo receipts
        // are.
        if (text != null && text.isNotBlank()) b.setContentText(text)
        AppResources.notificationColor(context)?.let { b.setColor(it) }
        return b
    }

    /** The notification's wording; any key missing or blank in the stored JSON keeps its default. */
    data class Words(
        val title: String = "Speak to IAM",
        val text: String = "Tap Speak to log. What you say is saved, never shown here.",
        val speak: String = "Speak",
        val saved: String = "Saved.",
        val savedText: String = "Unlock to see it.",
        val undo: String = "Undo",
        val undone: String = "Undone.",
        val undoing: String = "Taking it back…",
        val notHeard: String = "Didn't catch that.",
        val notHeardText: String = "Nothing was saved.",
        val failed: String = "The microphone didn't start.",
        val channel: String = "Speak to IAM",
        val channelDescription: String = "The one-tap Speak you turned on in IAM. Silent.",
    ) {
        companion object {
            fun parse(raw: String?): Words {
                val d = Words()
                if (raw.isNullOrBlank()) return d
                return try {
                    val o = JSONObject(raw)
                    // optString returns fb for a missing key, and ifBlank also replaces an empty
                    // or all-space value, so {"title":""} still gives "Speak to IAM". Non-string
                    // values come back as their text.
                    fun s(key: String, fb: String): String = o.optString(key, fb).ifBlank { fb }
                    Words(
                        s("title", d.title), s("text", d.text), s("speak", d.speak),
                        s("saved", d.saved), s("savedText", d.savedText),
                        s("undo", d.undo), s("undone", d.undone), s("undoing", d.undoing),
                        s("notHeard", d.notHeard), s("notHeardText", d.notHeardText),
                        s("failed", d.failed), s("channel", d.channel), s("channelDescription", d.channelDescription),
                    )
                } catch (_: Exception) {
                    // Malformed JSON gives every default, never a partial mix.
                    d
                }
            }
        }
    }

    /**
     * The resting line with a Speak button. Returns whether the shade actually took it.
     */
    private fun rest(context: Context): Boolean {
        val w = words(context)
        val note = builder(context, w, w.title, w.text)
            .addAction(0, w.speak, speakPending(context))
            .build()
        return post(context, note)
    }

    /**
     * The receipt, in place, from what the widget just did.
     *
     * `id` is what Undo must take back; without it the receipt has no Undo button.
     */
    fun after(context: Context, outcome: String, id: String?) {
        // While Speak is off, nothing is posted and no alarm is set, so the shade stays empty.
        if (!isOn(context)) return
        val w = words(context)
        // The elvis applies to the whole when. Only "card" gives null, which reposts the resting
        // line without scheduling the alarm. Any unrecognised outcome falls to the failed receipt.
        val last = when (outcome) {
            "kept" -> builder(context, w, w.saved, w.savedText)
                .apply { if (id != null) addAction(0, w.undo, undoPending(context, id)) }
                .addAction(0, w.speak, speakPending(context))
            "not_heard" ->
                builder(context, w, w.notHeard, w.notHeardText).addAction(0, w.speak, speakPending(context))
            // A card outcome shows no receipt; the row goes straight back to resting.
            "card" -> null
            else -> builder(context, w, w.failed, null).addAction(0, w.speak, speakPending(context))
        } ?: run {
            rest(context)
            return
        }
        post(context, last.build())
        restLater(context)
    }

    /**
     * Take back the line. The title says Undone only if the undo actually went through.
     */
    fun undone(context: Context, ref: String) {
        val w = words(context)
        val done = OutsideLogs.undo(context, ref)
        // If the undo didn't go through, the title says it is still being taken back rather than
        // claiming it is done.
        val undoNote = builder(context, w, if (done) w.undone else w.undoing, null)
            .addAction(0, w.speak, speakPending(context))
            .build()
        post(context, undoNote)
        restLater(context)
    }

    /**
     * Every Undo shares one request code, and FLAG_UPDATE_CURRENT swaps in the newest ref, so the
     * button always takes back the line from the latest receipt.
     */
    private fun undoPending(context: Context, ref: String): PendingIntent = PendingIntent.getBroadcast(
        context, UNDO_REQUEST,
        Intent(context, SpeakReceiver::class.java)
            .setAction(ACTION_UNDO)
            .putExtra(EXTRA_REF, ref),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Returns the row to its resting line [NOTE_MS] after a receipt, so an Undo doesn't stay
     * up indefinitely.
     */
    private fun restLater(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The request code and intent are the same every time, so a new receipt replaces any
        // pending alarm and the ten seconds restart from the latest one. set is inexact and
        // ELAPSED_REALTIME doesn't wake the device, so the row may return to rest later than that.
        alarms.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + NOTE_MS,
            PendingIntent.getBroadcast(
                context, REST_REQUEST,
                Intent(context, SpeakReceiver::class.java).setAction(ACTION_REST),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /**
     * Posts it, and reports whether the shade took it.
     *
     * Only answers false when notifications are blocked for the app or `notify` itself throws.
     */
    private fun post(context: Context, n: Notification): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // This is checked first because notify gives no sign of failure when the app's
        // notifications are blocked.
        if (!manager.areNotificationsEnabled()) return false
        return try {
            manager.notify(NOTIFICATION_ID, n)
            true
        } catch (_: SecurityException) {
            // Treated as a failure to report, not a crash.
            false
        }
    }
}
