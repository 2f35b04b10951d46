package com.dorridor.iam.device

/** Runnable that calls `followLookNow` on the given service. */
internal class FollowLookNowTask(
    private val svc: CaptureButtonService,
) : Runnable {
    /**
     * Any exception thrown by followLookNow propagates to whoever runs this task.
     */
    override fun run() = svc.followLookNow()
}
