package com.dorridor.iam.device

/** Runnable that calls `followLookNow` on the given service. */
internal class FollowLookNowAltTask(
    private val svc: CaptureButtonService,
) : Runnable {
    /**
     * Same call as FollowLookNowTask: followLookNow with no arguments.
     */
    override fun run() = svc.followLookNow()
}
