package com.dorridor.iam.device

/** Runnable that stops the live meeting session, if any. */
internal object StopMeetingTask : Runnable {
    override fun run() {
        // Does nothing when there is no service instance or no meeting.
        CaptureButtonService.instance?.meeting?.stop(true)
    }
}
