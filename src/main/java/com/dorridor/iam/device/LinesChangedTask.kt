package com.dorridor.iam.device

/** Runnable that relays a line-count update to the live meeting session. */
internal class LinesChangedTask(
    private val id: String,
    private val lines: Int,
) : Runnable {
    override fun run() {
        // The update is dropped when the service or its meeting is absent.
        CaptureButtonService.instance?.meeting?.linesChanged(id, lines)
    }
}
