package com.dorridor.iam.device

import kotlin.math.log10
import kotlin.ranges.coerceIn

/**
 * Decides when a hands-free recording should stop, purely from the amplitude the
 * recorder already samples, and whether a finished take is kept.
 */
class VoiceGate(
    private val speechDb: Double = SPEECH_DB,
    private val silenceStopMs: Long = SILENCE_STOP_MS,
    private val nothingHeardMs: Long = NOTHING_HEARD_MS,
    private val maxMs: Long = MAX_MS,
    private val minMs: Long = MIN_MS,
) {

    enum class Verdict {
        GO_ON,
        SILENCE,
        NOTHING_HEARD,
        MAX,
    }

    /**
     * Nothing resets heard or silentSince, so each take needs a fresh VoiceGate.
     */
    var heard = false
        private set
    private var silentSince: Long? = null

    /**
     * Feed one amplitude sample and get the verdict. Speech resets the silence
     * watch; the length ceiling is checked first, then silence after speech,
     * then nothing heard.
     */
    fun sample(elapsedMs: Long, amplitude: Int): Verdict {
        // Worked numbers: amplitude 185 gives about -44.97 dBFS and counts as speech; 184 gives
        // about -45.01 and does not.
        if (dbfs(amplitude) > speechDb) {
            heard = true
            silentSince = null
        } else if (heard && silentSince == null) {
            // Only silence AFTER speech ends the take; a leading pause does not.
            silentSince = elapsedMs
        }
        val since = silentSince
        return when {
            // The ceiling wins even when the silence stop is also due.
            elapsedMs >= maxMs -> Verdict.MAX
            // Example: the first quiet sample after speech comes at 3100 ms, so SILENCE is
            // returned from 5100 ms on; speech in between clears the watch.
            since != null && elapsedMs - since >= silenceStopMs -> Verdict.SILENCE
            // Only a take with no speech at all ends this way.
            !heard && elapsedMs >= nothingHeardMs -> Verdict.NOTHING_HEARD
            else -> Verdict.GO_ON
        }
    }

    /** A finished take is kept only if anything was heard and it is long enough. */
    fun keeps(durationMs: Long): Boolean = heard && durationMs >= minMs

    companion object {
        // Correctness comes from `heard` gating the silence watch, not from this
        // threshold.
        const val SPEECH_DB = -45.0

        /** Stop this long after speech ends. */
        const val SILENCE_STOP_MS = 2000L

        /** Stop a recording that never heard speech. */
        const val NOTHING_HEARD_MS = 5000L

        /** Hard ceiling, so a forgotten recording cannot run forever. */
        const val MAX_MS = 60_000L

        /** Shorter than this is not kept. */
        const val MIN_MS = 1_000L

        /** Silence stop for journal mode. */
        const val JOURNAL_SILENCE_STOP_MS = 6000L

        /**
         * Map PCM amplitude (0–32767) to dBFS. A non-positive amplitude maps to
         * a -160 floor.
         */
        fun dbfs(amplitude: Int): Double =
            if (amplitude <= 0) -160.0 else 20.0 * log10(amplitude / 32767.0)

        /** Clamp an elapsed time to 1 ms .. MAX_MS. */
        fun duration(elapsedMs: Long): Long = elapsedMs.coerceIn(1L, MAX_MS)
    }
}
