package com.dorridor.iam.device

/** Runnable that logs a note with the given title and line on the service. */
internal class LogNoteTask(
    private val svc: CaptureButtonService,
    private val title: String,
    private val line: String,
) : Runnable {
    /**
     * Title and line are fixed at construction and reused on every run.
     */
    override fun run() = svc.logNote(title, line)
}
