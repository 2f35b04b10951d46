package com.dorridor.iam.device

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captured spends — the deliberately *tiny* store.
 *
 * Used as a capture buffer: the phone parses, dedupes and buffers spends, and [take] hands
 * them off to the chat. Each kept spend is `{ id, at, amount, payee, app }`.
 */
object SpendStore {
    private const val PREFS = "iam.spends"
    private const val RECENT = "recent"

    private val kept = KeptList(PREFS, "kept", 100)

    // The live notification listener, kept so [setOn] can unbind it.
    @Volatile
    var listener: NotificationListenerService? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the *spends* purpose wants the bridge. Default OFF. */
    private const val ON = "on"
    fun on(context: Context): Boolean = prefs(context).getBoolean(ON, false)

    /** Set by the spends toggle. Turning it ON rebinds the listener; turning it OFF disconnects
     *  the listener unless chat actions still want it. */
    fun setOn(context: Context, on: Boolean) {
        // commit writes synchronously, so the flag is stored before the listener is rebound or
        // unbound.
        prefs(context).edit().putBoolean(ON, on).commit()
        if (on) rebind(context)
        else {
            try {
                // Chat actions share this listener, so it stays bound while they want it. A
                // failure is swallowed so pending spends below are still discarded.
                if (!ChatActions.wanted(context)) listener?.requestUnbind()
            } catch (_: Exception) {}
            kept.take(context) // flip off discards anything still pending
        }
    }

    /** Ask the system to reconnect the listener. */
    fun rebind(context: Context) {
        try {
            NotificationListenerService.requestRebind(
                ComponentName(context, CaptureMediaListener::class.java)
            )
        } catch (_: Exception) {}
    }

    /** Drain every spend captured since the last drain — handed off to the chat. */
    fun take(context: Context): String? = kept.take(context)

    /** Buffer one notification if the toggle is ON, it looks like a debit, and it isn't a dup. */
    fun consider(context: Context, sbn: StatusBarNotification) {
        if (!on(context)) return // default deny
        val app = PaymentApps.nameOf(sbn.packageName) ?: return
        val notif = sbn.notification ?: return
        val extras = notif.extras ?: return

        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val body = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()
        val spend = SpendParser.parse(title, body, app) ?: return

        // The notification's own post time drives the window, the stored time and the id, so a
        // notification handled late keeps its real time.
        val firedAt = sbn.postTime
        // Only entries from the last hour take part in the duplicate check.
        val recent = recent(context).filter { firedAt - it.second <= 3_600_000L }
        if (SpendDedupe.seen(recent, spend.amount, firedAt)) return

        // The filtered list is written back, which prunes entries over an hour old.
        writeRecent(context, recent + (spend.amount to firedAt))

        // JSONObject.NULL keeps the "payee" key with a null value; a plain null would drop the
        // key.
        val out = JSONObject()
            .put("id", Uuid7.next(firedAt))
            .put("at", firedAt)
            .put("amount", spend.amount)
            .put("payee", spend.payee ?: JSONObject.NULL)
            .put("app", spend.app)
        kept.add(context, out)
    }

    // Short rolling window of (amount, postTime) used to suppress the same payment being
    // captured twice. Kept out of the pending queue.
    private fun recent(context: Context): List<Pair<Double, Long>> =
        KeptList.parse(prefs(context).getString(RECENT, null)).map {
            // A malformed entry reads as NaN and 0; a time of 0 falls outside the hour window and
            // is dropped.
            it.optDouble("a") to it.optLong("t")
        }

    private fun writeRecent(context: Context, entries: List<Pair<Double, Long>>) {
        // Only the latest 20 are kept, so a burst can push entries out before their hour is up.
        val arr = JSONArray(entries.takeLast(20).map {
            JSONObject().put("a", it.first).put("t", it.second)
        })
        prefs(context).edit().putString(RECENT, arr.toString()).commit()
    }

    /** True on Android 14 (API 34) and later, where the listener isn't counted on to rebind
     *  by itself. */
    val autobindOff: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
}
