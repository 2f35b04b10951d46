package com.dorridor.iam.device

import android.content.Context
import android.content.Intent
import android.os.Build

/** "Hey IAM" as a setting the user turns on and off. Turning it on starts the
 *  listening service as a foreground service; turning it off stops it. */
object WakeWord {
    private const val PREFS = "iam.wakeword"
    private const val ON = "on"

    fun on(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ON, false)

    /**
     * Turn it on or off, returning the resulting state. Asking for "on" with no
     * engine available is "unavailable", not "on", and changes nothing.
     */
    fun setOn(context: Context, on: Boolean): String {
        // This is checked before the write, so a missing engine leaves the stored state as it was.
        if (on && !WakeWordEngines.available(context)) return "unavailable"
        // commit writes synchronously, so the service reads the new value when it starts.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ON, on).commit()
        val intent = Intent(context, WakeWordService::class.java)
        if (on) {
            // From O a service started this way must call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        } else {
            context.stopService(intent)
        }
        return if (on) "on" else "off"
    }

    fun stateJson(context: Context): String {
        val available = WakeWordEngines.available(context)
        // A stored "on" is reported as off when no engine exists.
        val on = on(context) && available
        return """{"available":$available,"on":$on}"""
    }
}
