package com.dorridor.iam.device

import java.io.File

/** One audio take of a meeting: [RecorderTake], or [TranscribingTake] when a transcript is kept. */
interface MeetingTake {
    /** Starts writing to [out]; [onLimit] runs when the take reaches its length limit. */
    fun start(out: File, onLimit: () -> Unit): Boolean

    /** Stops the take; [atLimit] tells whether it stopped on its limit. Returns whether audio was kept. */
    fun stop(atLimit: Boolean): Boolean

    /** The words heard, for takes that listen; null otherwise. */
    fun transcript(): String? = null
}
