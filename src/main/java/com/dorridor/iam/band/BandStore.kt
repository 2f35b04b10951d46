package com.dorridor.iam.band

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/** User side state of the band, kept in its own preference store. */
object BandStore {
    private const val PREFS = "iam_band"
    private const val ON = "on"
    private const val ADDRESS = "address"
    private const val ASSOCIATION = "association"
    private const val NAME = "name"
    private const val LAST_CONNECTED = "last_connected"
    private const val READINGS = "readings"

    private const val LIVE_MS = 5_000L

    /**
     * A separate file from the app's other preferences.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun on(context: Context): Boolean = prefs(context).getBoolean(ON, false)
    fun setOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(ON, on).apply()
    }

    // Whether IAm records the band's readings. Off by default.
    fun readings(context: Context): Boolean = prefs(context).getBoolean(READINGS, false)
    fun setReadings(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(READINGS, on).apply()
    }

    // Last pulse report, trusted only for LIVE_MS after it arrived.
    @Volatile private var finger = false
    @Volatile private var bpm = 0
    @Volatile private var pulseAt = 0L

    fun pulse(fingerNow: Boolean, bpmNow: Int) {
        // A worn/steady flip reaches the listener at once.
        val flipped = fingerNow != finger || (bpmNow > 0) != (bpm > 0)
        // Otherwise the listener is only told once the last report has gone stale.
        val rewrite = flipped || System.currentTimeMillis() - pulseAt > LIVE_MS
        // Same-state reports every second never notify, but after a gap over 5 s the next one
        // does. pulseAt is 0 after a disconnect, so the first report on a new link always
        // notifies.
        pulseAt = System.currentTimeMillis()
        finger = fingerNow
        bpm = bpmNow
        if (rewrite) listener?.invoke()
    }

    /**
     * Nothing fires when a report expires; status() works it out on each read.
     */
    private val live
        get() = connected && pulseAt > 0 && System.currentTimeMillis() - pulseAt <= LIVE_MS

    // Whether the band link is currently up, as set by the service.
    @Volatile var connected = false
        private set

    // Told when the link or the pulse state changes.
    @Volatile var listener: (() -> Unit)? = null

    fun address(context: Context): String? = prefs(context).getString(ADDRESS, null)

    /**
     * Reads -1 when no band is chosen.
     */
    fun association(context: Context): Int = prefs(context).getInt(ASSOCIATION, -1)

    /**
     * A null name removes the stored one, which status() reports as JSON null.
     */
    fun chosen(context: Context, address: String, association: Int, name: String?) {
        prefs(context).edit()
            .putString(ADDRESS, address)
            .putInt(ASSOCIATION, association)
            .putString(NAME, name)
            .apply()
    }

    /**
     * Leaves the on and readings switches as they are.
     */
    fun forget(context: Context) {
        prefs(context).edit()
            .remove(ADDRESS)
            .remove(ASSOCIATION)
            .remove(NAME)
            .remove(LAST_CONNECTED)
            .apply()
    }

    fun setConnected(context: Context, now: Boolean) {
        // Stamped on every true call, even when already connected.
        if (now) prefs(context).edit().putLong(LAST_CONNECTED, System.currentTimeMillis()).apply()
        // Clearing pulseAt makes worn and steady false at once.
        if (!now) pulseAt = 0
        if (connected != now) {
            connected = now
            listener?.invoke()
        }
    }

    /**
     * The band's state as a JSON string. The worn and steady fields come from
     * pulse reports held only in this process.
     */
    fun status(context: Context): String {
        val store = prefs(context)
        return JSONObject()
            .put("on", store.getBoolean(ON, false))
            .put("chosen", store.getString(ADDRESS, null) != null)
            .put("name", store.getString(NAME, null) ?: JSONObject.NULL)
            .put("connected", connected)
            .put(
                "lastConnectedAt",
                if (store.contains(LAST_CONNECTED)) {
                    store.getLong(LAST_CONNECTED, 0)
                } else {
                    JSONObject.NULL
                },
            )
            .put("readings", store.getBoolean(READINGS, false))
            .put("worn", live && finger)
            .put("steady", live && finger && bpm > 0)
            .toString()
    }
}
