package com.dorridor.iam.device

/**
 * Watches a call app that is open with nothing capturing, and decides when its captions control
 * is pressed on: once a call, only while it shows captions off, and only if AUTO_TURN_ON. Pure.
 */
class AutoCaptions {
    /** The call app being watched; null when none. */
    var app: String? = null
        private set
    /** True while a call shows in [app]: its captions control was seen. */
    var inCall = false
        private set
    /** True after a press, until the next look tells whether it took. */
    var waiting = false
        private set
    /** This call's captions were found on, or pressed on once: nothing more to do. */
    private var settled = false
    private var aliveAt = 0L

    /** The call in [pkg] is still there. */
    fun alive(pkg: String, now: Long) {
        if (pkg == app && inCall) aliveAt = now
    }

    /** The beat; false once the call has not been seen for CALL_GAP_MS, and it is forgotten. */
    fun tick(now: Long): Boolean {
        if (app == null || !inCall) return false
        if (now - aliveAt < MeetingRules.CALL_GAP_MS) return true
        app = null; inCall = false; waiting = false; settled = false
        return false
    }

    /** Whether a look at [pkg]'s captions is wanted now. */
    fun wants(pkg: String, now: Long): Boolean =
        pkg != app || !inCall || !settled || waiting || now - aliveAt >= MeetingRules.CALL_GAP_MS

    /** What a look at [pkg] found; true = press its captions control now. */
    fun see(pkg: String, signal: CaptionsLook, now: Long): Boolean {
        waiting = false
        if (signal == CaptionsLook.NONE) return false
        // A control in another app, or after a gap, is a new call.
        if (pkg != app || !inCall || now - aliveAt >= MeetingRules.CALL_GAP_MS) {
            app = pkg; inCall = true; settled = false
        }
        aliveAt = now
        if (settled) return false
        settled = true
        if (signal == CaptionsLook.ON || !MeetingRules.AUTO_TURN_ON) return false
        waiting = true
        return true
    }
}
