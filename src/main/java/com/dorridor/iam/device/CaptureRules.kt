/*
 * Seven compile-time timing values share one object; because they are const, each is inlined
 * wherever it is read.
 */
package com.dorridor.iam.device

/**
 * The capture's timing constants, in milliseconds.
 */
object CaptureRules {
    const val POLL_MS = 1_000L

    const val HOLDING_RING_MS = 150L

    const val GRACE_MS = 30_000L

    const val HOLD_MS = 500L

    const val UNDERSTAND_WAIT_MS = 30_000L

    const val LOG_NOTE_WAIT_MS = 60_000L

    const val NOTIFY_DEBOUNCE_MS = 3_000L
}
